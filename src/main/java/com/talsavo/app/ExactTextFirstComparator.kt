/*
 * Orders OCR matches so exact ones come first when the rules enable it; with the flag off, every
 * pair compares equal.
 */
package com.talsavo.app

import com.talsavo.app.AdSkipAccessibilityService.OcrMatch

class ExactTextFirstComparator(private val rules: MatchRules) : Comparator<OcrMatch> {
    override fun compare(a: OcrMatch, b: OcrMatch): Int {
        val aPriority = if (rules.exactTextFirst && a.exact) 0 else 1
        val bPriority = if (rules.exactTextFirst && b.exact) 0 else 1
        return compareValues(aPriority, bPriority)
    }
}
