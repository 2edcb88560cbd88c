/*
 * Gesture result callback: a completed gesture runs the supplied onFinished action, while a
 * cancelled one is only logged.
 */
package com.talsavo.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.util.Log

class DispatchTapCallback(
    private val onFinished: () -> Unit,
) : AccessibilityService.GestureResultCallback() {
    override fun onCompleted(gestureDescription: GestureDescription?) {
        onFinished()
    }

    /**
     * onFinished is not called here, so any work tied to completion is skipped.
     */
    override fun onCancelled(gestureDescription: GestureDescription?) {
        Log.w("TalsavoAccessibility", "Tap gesture cancelled")
    }
}
