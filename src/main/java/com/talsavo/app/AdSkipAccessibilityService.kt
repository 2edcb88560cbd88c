package com.talsavo.app

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.view.accessibility.AccessibilityEvent

// SKELETON: replaced by the skip-service work.
class AdSkipAccessibilityService : AccessibilityService() {
    class AppSession(val token: Long, val packageName: String) {
        var screenshotRequestInFlight = false
        var ocrAttempts = 0
        var ocrInFlight = false
    }

    class OcrMatch(val keyword: String, val exact: Boolean, val relY: Float)

    fun activeSession(token: Long): AppSession? = TODO()
    fun analyzeBitmap(session: AppSession, bitmap: Bitmap, startedAt: Long, reason: String) { TODO() }
    fun useProjectionFrame(session: AppSession, reason: String) { TODO() }
    fun trace(session: AppSession, message: String) { TODO() }
    fun dispatchOcrTapAndRecordLambda(session: AppSession, match: OcrMatch, startedAt: Long, text: String) { TODO() }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}
}
