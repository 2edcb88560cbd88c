package com.talsavo.app

import com.talsavo.app.AdSkipAccessibilityService.OcrMatch

class CenterBandComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // Matches near the top or bottom edge sort before those in the vertical middle band.
        val aCenter = if (!((a as OcrMatch).relY <= 0.35f) && !(a.relY >= 0.65f)) 1 else 0
        val bCenter = if (!((b as OcrMatch).relY <= 0.35f) && !(b.relY >= 0.65f)) 1 else 0
        return compareValues(aCenter, bCenter)
    }
}
