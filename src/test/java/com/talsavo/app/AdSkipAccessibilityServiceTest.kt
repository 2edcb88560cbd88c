package com.talsavo.app

import android.accessibilityservice.AccessibilityService
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.startup.InitializationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdSkipAccessibilityServiceTest {
    private lateinit var service: AdSkipAccessibilityService
    private lateinit var repository: PreferencesRepository

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talsavo.app.androidx-startup")
        service = Robolectric.setupService(AdSkipAccessibilityService::class.java)
        repository = PreferencesRepository(service)
    }

    @After
    fun tearDown() {
        PreferencesRepository.clearRuntimeCache()
        ScreenCaptureBridge.setActive(false)
    }

    /** A window of [pkg] with clickable buttons holding the texts [labels]; returns the buttons. */
    private fun showWindows(pkg: String, vararg labels: String, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED): List<AccessibilityNodeInfo> {
        val root = AccessibilityNodeInfo.obtain()
        val buttons = labels.map { label ->
            AccessibilityNodeInfo.obtain().apply { isClickable = true }.also { button ->
                shadowOf(button).addChild(AccessibilityNodeInfo.obtain().apply { text = label })
                shadowOf(root).addChild(button)
            }
        }
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(type).apply { packageName = pkg })
        return buttons
    }

    private fun showWindow(pkg: String, label: String, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) =
        showWindows(pkg, label, type = type).single()

    private fun clicks(node: AccessibilityNodeInfo) = shadowOf(node).performedActions.count { it == AccessibilityNodeInfo.ACTION_CLICK }

    @Test
    fun skipNodeOfAnotherAppIsClickedAndRecordedOnce() {
        val button = showWindow("com.example.video", "跳过 3")
        showWindow("com.example.video", "跳过 2", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)

        assertEquals(1, clicks(button))
        val snapshot = repository.load()
        assertEquals(listOf("com.example.video" to "跳过"), snapshot.logs.map { it.packageName to it.keyword })
        assertEquals(1 to 1, snapshot.monthlySkips to snapshot.totalSkips)
        assertEquals(AccessKind.TRIAL_ACTIVE, snapshot.accessStatus.kind)
        val pending = PreferencesRepository.devicePreferences(service).getString("pending_skips", "")!!
        assertTrue(pending, pending.contains(snapshot.logs.single().clientEventId))
        assertTrue(snapshot.lastDiagnostic!!.snapshot, snapshot.lastDiagnostic!!.snapshot.contains("clicked clickable parent"))
    }

    // Rule: exact text first.
    @Test
    fun exactSkipTextIsPreferred() {
        val (partial, exact) = showWindows("com.example.video", "跳过广告 5", "跳过")
        assertEquals(0 to 1, clicks(partial) to clicks(exact))
    }

    // Rules and the trial: whitelisted apps, the time after the scan window and an expired trial are left alone.
    @Test
    fun leavesAloneWhitelistedLateAndExpired() {
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_NO_ACCESSIBILITY_ACCESS)
        repository.setAppWhitelisted("com.example.mail", true)
        assertEquals(0, clicks(showWindow("com.example.mail", "跳过")))

        repository.setScanDurationSeconds(2)
        showWindow("com.example.news", "欢迎")
        Thread.sleep(2_050)
        assertEquals(0, clicks(showWindow("com.example.news", "跳过", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)))
        assertEquals(0, repository.load().logs.size)

        assertEquals(1, clicks(showWindow("com.example.video", "跳过")))
        // Three days later: the trial that the first skip started has ended.
        val prefs = PreferencesRepository.devicePreferences(service)
        prefs.edit().putLong(LicenseManager.KEY_TRIAL_STARTED_AT, prefs.getLong(LicenseManager.KEY_TRIAL_STARTED_AT, 0) - LicenseManager.TRIAL_DURATION_MS)
            .putLong("trial_ends_at", prefs.getLong("trial_ends_at", 0) - LicenseManager.TRIAL_DURATION_MS).commit()
        assertFalse(repository.canAutomate())
        assertEquals(0, clicks(showWindow("com.example.shop", "跳过")))
        assertEquals(1, repository.load().logs.size)
    }

    // Text recognition fallback: no node, no screenshot capability: the capture frame's text is recognised and tapped.
    @Test
    fun splashImageFromCaptureFrameIsTappedAtSkipText() {
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_NO_ACCESSIBILITY_ACCESS)
        ScreenCaptureBridge.setActive(true)
        showWindow("com.example.video", "精彩广告")
        ScreenCaptureBridge.updateFrame(BitmapFactory.decodeStream(javaClass.getResourceAsStream("/ocr-sample-splash.png")))

        val gestures = shadowOf(service).gesturesDispatched
        repeat(300) { if (gestures.isEmpty()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        val gesture = gestures.single()
        val at = RectF().also { gesture.description().getStroke(0).path.computeBounds(it, true) }
        // "跳过 3" is drawn in the 360x640 image's corner button at x 262..345, y 30..62.
        assertTrue(at.toString(), at.centerX() in 262f..345f && at.centerY() in 30f..62f)
        assertEquals(0, repository.load().logs.size)

        gesture.callback().onCompleted(gesture.description())
        val snapshot = repository.load()
        assertEquals(listOf("跳过"), snapshot.logs.map { it.keyword })
        val trace = snapshot.lastDiagnostic!!.snapshot
        assertTrue(trace, trace.contains("OCR") && trace.contains("skip recorded"))
        assertFalse(trace, trace.contains("限时") || trace.contains("优惠"))
    }
}
