package com.talsavo.app

import com.talsavo.app.AdSkipAccessibilityService.OcrMatch

class ExactTextFirstComparator<T>(private val rules: MatchRules) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val aPriority = if (rules.exactTextFirst && (a as OcrMatch).exact) 0 else 1
        val bPriority = if (rules.exactTextFirst && (b as OcrMatch).exact) 0 else 1
        return compareValues(aPriority, bPriority)
    }
}
