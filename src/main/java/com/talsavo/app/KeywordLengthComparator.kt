package com.talsavo.app

import com.talsavo.app.AdSkipAccessibilityService.OcrMatch

class KeywordLengthComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        val aLength = (a as OcrMatch).keyword.length
        val bLength = (b as OcrMatch).keyword.length
        return compareValues(bLength, aLength)
    }
}
