/*
 * Handles the result of an accessibility screenshot request, either sending the captured image to
 * OCR or falling back to a projection frame. Both outcomes clear the session's
 * screenshotRequestInFlight flag first. On capture failure, or when no bitmap results or the
 * session is no longer active, useProjectionFrame runs with a reason suffix naming that path.
 */
package com.talsavo.app

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.util.Log
import com.talsavo.app.AdSkipAccessibilityService.AppSession

class ScreenshotCallback(
    private val session: AppSession,
    private val service: AdSkipAccessibilityService,
    private val startedAt: Long,
    private val reason: String,
) : AccessibilityService.TakeScreenshotCallback {
    override fun onSuccess(result: AccessibilityService.ScreenshotResult) {
        session.screenshotRequestInFlight = false
        val buffer = result.hardwareBuffer
        // A software copy is taken before the finally block closes the hardware buffer; a null
        // wrap or an exception leaves bitmap null.
        val bitmap = try {
            Bitmap.wrapHardwareBuffer(buffer, result.colorSpace)
                ?.copy(Bitmap.Config.ARGB_8888, false)
        } catch (e: Exception) {
            Log.w("TalsavoAccessibility", "Accessibility screenshot conversion failed", e)
            null
        } finally {
            buffer.close()
        }
        if (bitmap != null && service.activeSession(session.token) != null) {
            session.ocrAttempts += 1
            session.ocrInFlight = true
            service.analyzeBitmap(session, bitmap, startedAt, reason)
        } else {
            bitmap?.recycle()
            service.useProjectionFrame(session, "$reason-after-screenshot")
        }
    }

    override fun onFailure(errorCode: Int) {
        session.screenshotRequestInFlight = false
        Log.w("TalsavoAccessibility", "Accessibility screenshot failed package=${session.packageName} code=$errorCode")
        service.trace(session, "screenshot FAILED code=$errorCode")
        service.useProjectionFrame(session, "$reason-after-screenshot-failure")
    }
}
