// Stand-in for ML Kit's on-device Chinese text recogniser (com.google.mlkit:text-recognition-chinese),
// which the registries here do not serve. Same package and names, only the members the app's service calls;
// the recognition itself is done by Debian's tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim).
// Unlike ML Kit, process() takes the Bitmap and its rotation directly instead of an InputImage:
// ML Kit's InputImage (vision-common) needs an initialised MlKitContext, which brings firebase-components,
// transport and ML Kit common along.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors

object TextRecognition {
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer()
}

/** Recognised text: blocks of lines, each line with its box in the image's pixels. */
class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor() {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }

    /** Recognises [bitmap] turned upright by [rotationDegrees]; the task completes on the main thread. */
    fun process(bitmap: Bitmap, rotationDegrees: Int): Task<Text> {
        val upright = if (rotationDegrees == 0) bitmap else Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true,
        )
        return Tasks.call(executor) { recognise(upright) }
    }

    private fun recognise(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "-", "-l", "chi_sim+eng", "--psm", "11", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = process.inputStream.bufferedReader().readLines()
            check(process.waitFor() == 0) { "tesseract failed" }
            // TSV columns: level page block par line word left top width height conf text; level 5 = word.
            val words = rows.drop(1).map { it.split('\t') }.filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
            val blocks = words.groupBy { it[2] }.values.map { blockWords ->
                Text.TextBlock(
                    blockWords.groupBy { it[3] + "." + it[4] }.values.map { lineWords ->
                        val box = Rect()
                        lineWords.forEach {
                            val (l, t, w, h) = it.subList(6, 10).map(String::toInt)
                            box.union(l, t, l + w, t + h)
                        }
                        Text.Line(joinWords(lineWords.map { it[11] }), box)
                    },
                )
            }
            return Text(blocks)
        } finally {
            png.delete()
        }
    }

    /** Chinese words join without spaces, Latin words and numbers with one. */
    private fun joinWords(words: List<String>) = words.reduce { line, word ->
        if (line.last().code < 0x80 && word.first().code < 0x80) "$line $word" else line + word
    }
}
