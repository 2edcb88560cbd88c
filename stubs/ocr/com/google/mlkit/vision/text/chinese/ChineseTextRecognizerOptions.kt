// Stand-in for ML Kit's com.google.mlkit:text-recognition-chinese (not served by the registries here):
// only the options the service builds. See TextRecognition.kt.
package com.google.mlkit.vision.text.chinese

/** Options of the on-device Chinese (and Latin) text recogniser. */
class ChineseTextRecognizerOptions private constructor() {
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
