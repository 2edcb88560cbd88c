package com.talsavo.app

import com.talsavo.app.AdSkipAccessibilityService.OcrMatch

class CenterBandComparator(private val previous: Comparator<OcrMatch>) : Comparator<OcrMatch> {
    override fun compare(a: OcrMatch, b: OcrMatch): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // Matches near the top or bottom edge sort before those in the vertical middle band.
        val aCenter = if (!(a.relY <= 0.35f) && !(a.relY >= 0.65f)) 1 else 0
        val bCenter = if (!(b.relY <= 0.35f) && !(b.relY >= 0.65f)) 1 else 0
        return compareValues(aCenter, bCenter)
    }
}
