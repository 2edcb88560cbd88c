package com.talsavo.app

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talsavo.stub.AccountServer
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main app's jobs, driven through MainActivity against the account server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainAppTest {
    @get:Rule val server = AccountServerRule { port -> object : AccountServer(port) { override val mockPaymentsEnabled = true } }
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = PreferencesRepository(app)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    private fun signUp(): String = runBlocking { server.signUp("user@example.com", "password-123") }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun resume() {
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }

    /** Lets the app's frames, delays and background work run until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            compose.mainClock.advanceTimeBy(50)
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            Thread.sleep(10)
        }
    }

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun toggle(index: Int) = compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    private fun startedIntent(): Intent {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    private fun rpc(function: String, parameters: String = "{}") =
        JSONObject(runBlocking { SupabaseProvider.clientOrNull()!!.rpcJsonWithFallback(function, parameters) })

    private fun cloudSettings() = rpc("get_my_account_state").getJSONObject("settings")

    @Test
    fun withoutSessionHandsOffToAuthAndFinishes() {
        // A client made by an earlier test class may still await the process start that loads its
        // stored session (Robolectric gives each test a new Application); settle it as signed out.
        runBlocking { SupabaseProvider.clientOrNull()!!.auth.clearSession() }
        launch()
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        waitFor { activity.isFinishing }
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun pendingNewUserSeesOnboardingAndFinishingCompletesIt() {
        val userId = signUp()
        NewUserOnboardingStore.markPending(app, userId)
        launch()
        waitForText("开屏广告，轻轻跳过")
        repeat(3) { compose.onNodeWithContentDescription("下一页").performClick() }
        click("起跳！")
        waitForText("HOME / 首页")
        assertFalse(NewUserOnboardingStore.isPending(app, userId))
    }

    @Test
    fun homeShowsStateCountersAndLogAndClearsIt() {
        signUp()
        repository.recordSkip("com.example.video", "跳过")
        repository.markLogsSeen(repository.load().logs.first().id)
        Thread.sleep(2)
        repository.recordSkip("com.example.news", "跳过")
        launch()
        waitForText("News")
        compose.onNodeWithText("未开启").assertExists()
        compose.onNodeWithText("免费体验中").assertExists()
        compose.onNodeWithText("剩余 2天 23小时 59分").assertExists()
        // This month, total and this week.
        assertEquals(3, compose.onAllNodesWithText("2").fetchSemanticsNodes().size)
        compose.onNodeWithText("Video").assertExists()
        assertEquals(1, compose.onAllNodesWithText("新").fetchSemanticsNodes().size)
        click("清空记录")
        waitForText("已清空本机与云端的跳过记录")
        compose.onNodeWithText("还没有跳过记录").assertExists()
        assertTrue(repository.load().logs.isEmpty())
    }

    @Test
    fun customKeywordsLockedUntilProThenAddToggleDelete() {
        val userId = signUp()
        launch()
        click("关键词")
        waitForText("Pro 授权后解锁")
        runBlocking {
            val billing = AccountEntitlementRepository(app, SupabaseProvider.clientOrNull()!!)
            billing.completeMockPayment(billing.createMockOrder(AccountEntitlementRepository.PRODUCT_MONTHLY).orderId, userId)
        }
        resume()
        waitForText("还没有自定义关键词")
        fun add(text: String) {
            click("＋ 添加关键词")
            if (text.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(text)
            click("添加关键词")
        }
        add("")
        waitForText("请输入一个识别关键词")
        click("取消")
        add("关闭")
        add("Skip")
        add("跳过")
        waitForText("这个关键词已经存在")
        click("取消")
        waitForText("2 个")
        toggle(0)
        waitForText("已停用")
        compose.onAllNodesWithText("×")[1].performClick()
        waitFor { repository.load().customKeywords.map { it.text to it.enabled } == listOf("关闭" to false) }
    }

    @Test
    fun settingsAreStoredAndReachTheServer() {
        listOf("com.example.video" to "视频", "com.example.news" to "新闻").forEach { (pkg, label) ->
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply {
                    nonLocalizedLabel = label
                    activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
                },
            )
        }
        signUp()
        launch()
        click("设置")
        toggle(1)
        waitForText("视频")
        toggle(2)
        click("5 秒")
        waitForText("检测时长已设为 5 秒")
        waitFor { cloudSettings().let { it.optInt("scan_window_seconds") == 5 && !it.getBoolean("ignore_case") } }
        assertEquals(setOf("com.example.news"), repository.appWhitelist())
        waitFor { compose.onAllNodesWithText("检测时长已设为 5 秒").fetchSemanticsNodes().isEmpty() }
        click("恢复默认设置")
        click("恢复")
        waitFor { cloudSettings().let { it.optInt("scan_window_seconds") == 3 && it.getBoolean("ignore_case") } }
        assertEquals(MatchRules(), repository.load().rules)
        assertTrue(repository.appWhitelist().isEmpty())
    }

    @Test
    fun guideOpensFromHomeConfirmsAutoStartAndClosesBack() {
        signUp()
        launch()
        click("查看设置指引")
        waitForText("按顺序完成这4步")
        click("已经开启？标记为已完成")
        waitForText("再次打开自启动设置")
        assertTrue(repository.load().autoStartConfirmed)
        compose.onNodeWithContentDescription("关闭").performScrollTo().performClick()
        waitForText("HOME / 首页")
    }

    @Test
    fun resumeSyncsAccountStatePendingSkipsAndDirtySettings() {
        signUp()
        repository.recordSkip("com.example.video", "跳过")
        repository.setScanDurationSeconds(4)
        launch()
        waitFor { repository.pendingSkipEvents().isEmpty() && !repository.settingsDirty() }
        assertEquals(1, rpc("get_my_account_state").getInt("total_skips"))
        assertEquals(4, cloudSettings().getInt("scan_window_seconds"))
        // A skip recorded on another device reaches the home screen at the next resume.
        rpc("record_my_skip_v2", JSONObject().put("p_client_event_id", "other").put("p_occurred_at", "2026-01-01T00:00:00Z").toString())
        resume()
        waitFor { compose.onAllNodesWithText("2").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun batteryAndAutoStartOpenSystemSettings() {
        signUp()
        launch()
        click("设置")
        click("打开电池设置")
        startedIntent().let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals("package:com.talsavo.app", it.dataString)
        }
        click("打开自启动设置")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedIntent().action)
    }

    @Test
    fun serviceSwitchLeadsIntoGuideWhileOffAndToSystemSettingsWhileOn() {
        signUp()
        launch()
        toggle(0)
        waitForText("按顺序完成这4步")
        compose.onNodeWithContentDescription("关闭").performClick()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.talsavo.app/.AdSkipAccessibilityService")
        resume()
        waitForText("已开启")
        toggle(0)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, startedIntent().action)
        waitForText("在「无障碍 → 已下载的应用」中找到轻跳，切换它的开关")
    }

    @Test
    fun clearingLogsWithServerDownStillClearsLocallyAndSaysSo() {
        signUp()
        repository.recordSkip("com.example.video", "跳过")
        launch()
        waitForText("Video")
        server.server.stop()
        click("清空记录")
        waitForText("本机记录已清空，云端记录清除失败，请稍后重试")
        assertTrue(repository.load().logs.isEmpty())
    }

    @Test
    fun expiredTrialStopsAutomationAndOffersPro() {
        signUp()
        PreferencesRepository.accountPreferences(app)!!.edit()
            .putLong(PreferencesRepository.KEY_TRIAL_STARTED_AT, System.currentTimeMillis() - 4 * 86_400_000L).commit()
        launch()
        waitForText("体验已结束")
        compose.onNodeWithText("已停止").assertExists()
        click("开通 Pro")
        assertTrue(startedIntent().getBooleanExtra(AuthActivity.EXTRA_MANAGE_ACCOUNT, false))
    }

    @Test
    fun resetWithServerDownKeepsTheExpiredTrialAndUnsentSkips() {
        signUp()
        PreferencesRepository.accountPreferences(app)!!.edit()
            .putLong(PreferencesRepository.KEY_TRIAL_STARTED_AT, System.currentTimeMillis() - 5 * 86_400_000L).commit()
        repository.recordSkip("com.example.video", "跳过")
        server.server.stop()
        launch()
        click("设置")
        click("恢复默认设置")
        click("恢复")
        waitForText("已恢复默认设置")
        assertFalse(repository.canAutomate())
        assertEquals(1, repository.pendingSkipEvents().size)
    }

    @Test
    @Config(qualifiers = "w720dp-h1000dp")
    fun wideGuideReturnsToKeywordsOnBack() {
        signUp()
        launch()
        click("关键词")
        click("查看设置指引")
        waitForText("按顺序完成这4步")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("识别关键词")
    }
}
