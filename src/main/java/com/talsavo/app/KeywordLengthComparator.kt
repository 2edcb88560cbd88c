package com.talsavo.app

import com.talsavo.app.AdSkipAccessibilityService.OcrMatch

/**
 * Chains onto a previous comparator and breaks its ties by putting the longer keyword first; for
 * example, 7 against 4 characters gives compareValues(4, 7) < 0.
 */
class KeywordLengthComparator(private val previous: Comparator<OcrMatch>) : Comparator<OcrMatch> {
    override fun compare(a: OcrMatch, b: OcrMatch): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        val aLength = a.keyword.length
        val bLength = b.keyword.length
        return compareValues(bLength, aLength)
    }
}
