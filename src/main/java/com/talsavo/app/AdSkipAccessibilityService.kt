/*
 * Drives one ad-skip session at a time. A window change in another app opens a session, and each
 * event from that app runs scan. scan taps a node whose text holds a keyword; failing that it
 * starts OCR, by takeScreenshot on Android R and later or by a ScreenCaptureBridge frame on older
 * releases. analyzeBitmap either taps the best-ranked recognised line or posts another scan.
 * Because the single session field can be replaced at any time, every deferred step re-checks it
 * with activeSession(token). finish records the skip and clears the field.
 */
package com.talsavo.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

/**
 * Taps the skip button of another app's splash ad: a window of another app coming to the front opens a
 * session of repository.scanWindowMs(); within it a keyword is looked for in the window's nodes, else in
 * the recognised text of a screenshot or of the screen-capture frame. The trace keeps steps, node texts and
 * counts only, never the screen image or recognised text.
 */
class AdSkipAccessibilityService : AccessibilityService() {
    /**
     * State for one foreground app. token tells sessions apart, so late callbacks from a replaced
     * session are ignored. The flags keep at most one screenshot or OCR pass in flight, and scan
     * compares ocrAttempts with MAX_OCR_ATTEMPTS.
     */
    class AppSession(val token: Long, val packageName: String, val startedAt: Long, val endsAt: Long) {
        var screenshotRequestInFlight = false
        var ocrAttempts = 0
        var ocrInFlight = false
        /**
         * Set before a tap is sent, so activeSession stops returning this session and no second
         * tap starts while the gesture runs.
         */
        var tapped = false
        val steps = mutableListOf<String>()
    }

    /** A recognised line holding [keyword]; ([x], [y]) is its centre on screen, [relY] its height share. */
    class OcrMatch(val keyword: String, val exact: Boolean, val relY: Float, val x: Float, val y: Float)

    private val repository by lazy { PreferencesRepository(this) }
    private val recognizer by lazy { TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build()) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only one session exists at a time: a new window event replaces it, and finish clears it only
     * if it is still the same object.
     */
    private var session: AppSession? = null
    /**
     * Incremented for each new session, so every session gets a distinct token.
     */
    private var lastToken = 0L

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val pkg = event?.packageName?.toString() ?: return
        // Only window-state changes start a session; other events from the same app just scan the
        // current one again.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // No session is made for this app itself, for whitelisted apps, or when canAutomate is
            // false. The function returns outright, so the previous session is neither replaced
            // nor scanned.
            if (pkg == packageName || repository.isAppWhitelisted(pkg) || !repository.canAutomate()) return
            val now = System.currentTimeMillis()
            // For example, a scanWindowMs() of 3000 at now = 10_000 gives endsAt 13_000; after
            // that, activeSession returns null for this session.
            session = AppSession(++lastToken, pkg, now, now + repository.scanWindowMs()).also {
                trace(it, "session start, window ${it.endsAt - now} ms")
            }
        }
        // Events from any package other than the session's are ignored; they do not end the
        // session.
        val current = session?.takeIf { it.packageName == pkg } ?: return
        activeSession(current.token)?.let { scan(it, "event") }
    }

    override fun onInterrupt() {}

    /**
     * The gate every deferred callback passes. It returns the session only if it is still the
     * current one (same token), not yet tapped and not past endsAt. For example, a retry posted
     * 400 ms after a tap finds null and does nothing.
     */
    fun activeSession(token: Long): AppSession? =
        session?.takeIf { it.token == token && !it.tapped && System.currentTimeMillis() <= it.endsAt }

    private fun scan(session: AppSession, reason: String) {
        // Keywords and rules are read on every scan, so edits apply to a session that is already
        // running.
        val keywords = repository.serviceKeywords()
        val rules = repository.serviceRules()
        val nodes = mutableListOf<AccessibilityNodeInfo>()
        collect(rootInActiveWindow, nodes)
        // Used only in the trace line below.
        val texts = nodes.mapNotNull { (it.text ?: it.contentDescription)?.toString()?.takeIf(String::isNotBlank) }
        // For each node, finds the first keyword in list order that its text (or its content
        // description) contains; rules.ignoreCase decides case handling.
        val hit = nodes.mapNotNull { node ->
            val text = (node.text ?: node.contentDescription)?.toString() ?: return@mapNotNull null
            keywords.firstOrNull { text.contains(it, rules.ignoreCase) }?.let { Triple(node, it, text) }
        }.minByOrNull { if (rules.exactTextFirst && repository.isKeywordActive(it.third.trim())) 0 else 1 }
        if (hit != null) {
            val (node, keyword, text) = hit
            session.tapped = true
            trace(session, "node match \"$text\" keyword=$keyword (nodes ${nodes.size})")
            // Walks up from the matched node, the node itself included, to the first clickable
            // one.
            val target = generateSequence(node) { it.parent }.firstOrNull { it.isClickable }
            if (target?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true) {
                trace(session, if (target == node) "clicked node" else "clicked clickable parent")
                finish(session, keyword)
            } else {
                val bounds = Rect().also(node::getBoundsInScreen)
                trace(session, "tap gesture at (${bounds.centerX()}, ${bounds.centerY()})")
                tap(bounds.exactCenterX(), bounds.exactCenterY()) { finish(session, keyword) }
            }
            return
        }
        // No OCR fallback while a screenshot or OCR pass is pending, or once MAX_OCR_ATTEMPTS (3)
        // is reached; later events then only retry the node search.
        if (session.screenshotRequestInFlight || session.ocrInFlight || session.ocrAttempts >= MAX_OCR_ATTEMPTS) return
        trace(session, "no node match (nodes ${nodes.size}, texts ${texts.take(20)})")
        // takeScreenshot needs API 30 (R); older releases use the capture frame instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            session.screenshotRequestInFlight = true
            trace(session, "screenshot requested ($reason)")
            takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, ScreenshotCallback(session, this, System.currentTimeMillis(), reason))
        } else {
            useProjectionFrame(session, reason)
        }
    }

    /**
     * Depth-first, parent before children, skipping null children; every node collected is held in
     * out for the rest of the scan.
     */
    private fun collect(node: AccessibilityNodeInfo?, out: MutableList<AccessibilityNodeInfo>) {
        node ?: return
        out += node
        for (i in 0 until node.childCount) collect(node.getChild(i), out)
    }

    /** OCR of the latest screen-capture frame taken since the session began, when capture runs. */
    fun useProjectionFrame(session: AppSession, reason: String) {
        // The session may have ended while the caller waited; in that case no attempt is counted.
        if (activeSession(session.token) == null) return
        // Counted even when no frame comes back, so while capture is off the attempts still run
        // out.
        session.ocrAttempts += 1
        val frame = ScreenCaptureBridge.snapshotSince(session.startedAt)
        if (frame == null) {
            trace(session, "no capture frame ($reason, capture ${if (ScreenCaptureBridge.isActive()) "on" else "off"})")
            return
        }
        trace(session, "capture frame ${frame.width}x${frame.height} ($reason)")
        // Cleared again in analyzeBitmap's completion listener.
        session.ocrInFlight = true
        analyzeBitmap(session, frame, System.currentTimeMillis(), "$reason-capture")
    }

    fun analyzeBitmap(session: AppSession, bitmap: Bitmap, startedAt: Long, reason: String) {
        recognizer.process(bitmap, 0).addOnCompleteListener { task ->
            session.ocrInFlight = false
            // The height is read before recycle, because the bitmap may not be used after it.
            val height = bitmap.height.toFloat()
            bitmap.recycle()
            // A result for an ended or replaced session is dropped only after its bitmap has been
            // freed.
            if (activeSession(session.token) == null) return@addOnCompleteListener
            // A failed recognition counts as no lines and falls through to the retry below.
            val lines = if (task.isSuccessful) task.result.textBlocks.flatMap { it.lines } else emptyList()
            val keywords = repository.serviceKeywords()
            val rules = repository.serviceRules()
            val matches = lines.mapNotNull { line ->
                val box = line.boundingBox ?: return@mapNotNull null
                val keyword = keywords.firstOrNull { line.text.contains(it, rules.ignoreCase) } ?: return@mapNotNull null
                // relY is the line centre's share of the image height; for example, a centre at y
                // 600 in a 2400-pixel-high image gives 0.25.
                OcrMatch(keyword, repository.isKeywordActive(line.text.trim()), box.exactCenterY() / height, box.exactCenterX(), box.exactCenterY())
            }.sortedWith(KeywordLengthComparator(CenterBandComparator(ExactTextFirstComparator(rules))))
            trace(
                session,
                "OCR ($reason) ${if (task.isSuccessful) "lines ${lines.size}" else "failed"}, matches ${matches.size}, " +
                    "${System.currentTimeMillis() - startedAt} ms",
            )
            val match = matches.firstOrNull()
            if (match == null) {
                // With no match, another scan is posted OCR_RETRY_MS (400 ms) later, and it runs
                // only if the session is still active then. It can still find a node, or start
                // another OCR pass while under the cap.
                handler.postDelayed({ activeSession(session.token)?.let { scan(it, "retry") } }, OCR_RETRY_MS)
                return@addOnCompleteListener
            }
            // Set before the gesture is dispatched, so no second tap starts while it runs.
            session.tapped = true
            trace(session, "tap gesture keyword=${match.keyword} exact=${match.exact} at (${match.x.toInt()}, ${match.y.toInt()})")
            tap(match.x, match.y, DispatchOcrTapAction(this, session, match, startedAt, reason))
        }
    }

    fun recordOcrTap(session: AppSession, match: OcrMatch, startedAt: Long, reason: String) {
        // Measures from the start of the OCR pass until the tap completes.
        trace(session, "OCR tap done ($reason), ${System.currentTimeMillis() - startedAt} ms")
        finish(session, match.keyword)
    }

    private fun tap(x: Float, y: Float, onFinished: () -> Unit) {
        // One point stroke starting at once and lasting TAP_MS (60 ms); with no path movement it
        // acts as a tap.
        val stroke = GestureDescription.StrokeDescription(Path().apply { moveTo(x, y) }, 0, TAP_MS)
        dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), DispatchTapCallback(onFinished), null)
    }

    /** Records the session's one skip and ends it. */
    private fun finish(session: AppSession, keyword: String) {
        repository.recordSkip(session.packageName, keyword)
        trace(session, "skip recorded keyword=$keyword")
        // Identity check: a newer session created while the tap ran is kept.
        if (this.session === session) this.session = null
    }

    /** Adds a step to the session's trace and stores the trace as the diagnostic. */
    fun trace(session: AppSession, message: String) {
        // Each step is stamped with the milliseconds since the session began, e.g. "+850 ms
        // clicked node".
        session.steps += "+${System.currentTimeMillis() - session.startedAt} ms $message"
        // The whole trace so far is saved again on every step.
        repository.saveDiagnostic(session.packageName, session.steps.joinToString("\n"))
    }

    private companion object {
        const val MAX_OCR_ATTEMPTS = 3
        const val OCR_RETRY_MS = 400L
        const val TAP_MS = 60L
    }
}
