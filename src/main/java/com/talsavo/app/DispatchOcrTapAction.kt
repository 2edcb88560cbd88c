/*
 * A function object that, when invoked, records an OCR-driven tap on the service using the
 * session, match, start time and reason captured at construction.
 */
package com.talsavo.app

import com.talsavo.app.AdSkipAccessibilityService.AppSession
import com.talsavo.app.AdSkipAccessibilityService.OcrMatch

class DispatchOcrTapAction(
    private val service: AdSkipAccessibilityService,
    private val session: AppSession,
    private val match: OcrMatch,
    private val startedAt: Long,
    private val reason: String,
) : () -> Unit {
    override fun invoke() {
        service.recordOcrTap(session, match, startedAt, reason)
    }
}
