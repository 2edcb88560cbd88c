package com.talsavo.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.talsavo.stub.AccountServer
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private const val EMAIL = "ann@mail.test"
private const val PASSWORD = "first-pass-1"
private const val NEW_PASSWORD = "second-pass-2"

private val app: Application get() = ApplicationProvider.getApplicationContext()
private val auth get() = SupabaseProvider.clientOrNull()!!.auth

private fun launchAuth(manage: Boolean = false): ActivityScenario<AuthActivity> =
    ActivityScenario.launch(Intent(app, AuthActivity::class.java).putExtra(AuthActivity.EXTRA_MANAGE_ACCOUNT, manage))

private fun ComposeTestRule.type(label: String, text: String) =
    onNode(hasSetTextAction() and hasContentDescription(label)).performTextInput(text)

private fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

private fun ComposeTestRule.await(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits until AuthActivity hands off to MainActivity. */
private fun ComposeTestRule.awaitMain() {
    waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
}

/** The account jobs (login to membership), driven through AuthActivity against the account server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class AuthJobsTest {
    @get:Rule(order = 0) val server = AccountServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun signedUpThenOut(): String = runBlocking { server.signUp(EMAIL, PASSWORD).also { auth.signOut() } }

    private fun ComposeTestRule.login(password: String, email: String? = EMAIL) {
        email?.let { type("邮箱", it) }
        type("密码", password)
        click("登录")
        awaitMain()
    }

    @Test
    fun loginOpensMainAsActiveUser() {
        val id = signedUpThenOut()
        launchAuth()
        compose.click("已有账号，去登录")
        compose.login(PASSWORD)
        assertEquals(id, AccountEntitlementStore.activeUserId(app))
    }

    @Test
    fun registrationWithMailedCodeLandsInMainWithOnboardingPending() {
        launchAuth()
        compose.click("注册新账号")
        compose.type("邮箱", EMAIL)
        compose.click("获取验证码")
        compose.waitUntil(10_000) { server.outbox.isNotEmpty() }
        compose.type("验证码", server.outbox.last().code!!)
        compose.type("密码", PASSWORD)
        compose.type("确认密码", PASSWORD)
        compose.click("注册并登录")
        compose.awaitMain()
        assertTrue(NewUserOnboardingStore.isPending(app, auth.currentUserOrNull()!!.id))
    }

    @Test
    fun passwordResetThroughMailedLinkThenLoginWithNewPassword() {
        signedUpThenOut()
        val scenario = launchAuth()
        compose.click("已有账号，去登录")
        compose.type("邮箱", EMAIL)
        compose.click("忘记密码？")
        compose.await("重置邮件已发送")
        compose.click("知道了")
        val link = server.outbox.last { it.kind == "recovery" }.link!!
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        compose.await("设置新密码")
        compose.type("新密码", NEW_PASSWORD)
        compose.type("确认新密码", NEW_PASSWORD)
        compose.click("保存新密码")
        compose.await("密码已更新。")
        assertNull(auth.currentSessionOrNull())
        compose.login(NEW_PASSWORD, email = null)
    }

    @Test
    fun firstRunLandingShowsOnceDismissalPersisted() {
        launchAuth().use {
            compose.onNodeWithText("开屏广告，轻轻跳过").assertIsDisplayed()
            compose.click("已有账号，去登录")
            compose.onNodeWithText("登录轻跳").assertIsDisplayed()
        }
        launchAuth()
        compose.onNodeWithText("登录轻跳").assertIsDisplayed()
        compose.onAllNodesWithText("开屏广告，轻轻跳过").assertCountEquals(0)
    }

    @Test
    fun changePasswordThenSignOutShowsSignedOutCard() {
        runBlocking { server.signUp(EMAIL, PASSWORD) }
        launchAuth(manage = true)
        compose.await(EMAIL)
        compose.click("修改密码")
        compose.type("新密码", NEW_PASSWORD)
        compose.type("确认新密码", NEW_PASSWORD)
        compose.click("保存新密码")
        compose.await("密码已更新。")
        compose.click("退出登录")
        compose.await("登录轻跳")
        assertNull(auth.currentSessionOrNull())
        compose.login(NEW_PASSWORD)
    }

    @Test
    fun mockPurchaseAnsweredUnpaidShowsErrorAndKeepsEntitlement() {
        val id = runBlocking { server.signUp(EMAIL, PASSWORD) }
        launchAuth(manage = true)
        compose.await("月度会员")
        compose.click("月度会员")
        compose.await("确认支付")
        compose.click("确认支付")
        compose.await("模拟支付尚未在服务端开启，请先启用测试开关。")
        assertFalse(AccountEntitlementStore.read(app, id).hasPaidEntitlement)
        compose.onNodeWithText("免费版").assertIsDisplayed()
    }
}

/** The membership purchase with billing switched to paid (test code only): the purchase reaches SUCCESS. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class PaidMembershipTest {
    @get:Rule(order = 0) val server = AccountServerRule { port ->
        object : AccountServer(port) {
            override val mockPaymentsEnabled = true
        }
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun lifetimePurchaseReachesSuccess() {
        val id = runBlocking { server.signUp(EMAIL, PASSWORD) }
        launchAuth(manage = true)
        compose.await("终身会员")
        compose.click("终身会员")
        compose.await("确认支付")
        compose.click("确认支付")
        compose.await("开通成功：终身会员")
        assertTrue(AccountEntitlementStore.read(app, id).hasLifetime)
    }
}

/** The field checks and the error paths the account jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class AuthChecksTest {
    @get:Rule(order = 0) val server = AccountServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun registrationChecksEveryFieldBeforeHandingOn() {
        val email = mutableStateOf(" ann@mail ")
        val sentFor = mutableStateOf("")
        val code = mutableStateOf("")
        val password = mutableStateOf("short")
        val confirm = mutableStateOf("other")
        val errors = List(4) { mutableStateOf<String?>(null) }
        val shakes = List(4) { mutableIntStateOf(0) }
        val calls = mutableListOf<List<String?>>()
        val register = SignedOutRegisterAction(
            { mail, otp, pass, done -> calls += listOf(mail, otp, pass); done() },
            email, errors[0], shakes[0], sentFor, errors[1], shakes[1], code,
            password, errors[2], shakes[2], confirm, errors[3], shakes[3], mutableStateOf(false), mutableStateOf(null),
        )
        register()
        assertEquals(listOf("邮箱格式不正确", "请先获取发送到该邮箱的验证码", "密码至少需要 8 位", "两次输入的密码不一致"), errors.map { it.value })
        assertEquals(listOf(1, 1, 1, 1), shakes.map { it.intValue })

        email.value = " ann@mail.test "
        sentFor.value = "bob@mail.test"
        code.value = "123456"
        password.value = "long-enough"
        confirm.value = "long-enough"
        register()
        assertEquals(listOf(null, "请先获取发送到该邮箱的验证码", null, null), errors.map { it.value })
        sentFor.value = "ann@mail.test"
        code.value = " "
        register()
        assertEquals("请输入验证码", errors[1].value)
        assertTrue(calls.isEmpty())

        code.value = "123456"
        register()
        assertEquals(listOf(listOf("ann@mail.test", "123456", "long-enough")), calls)
        assertEquals(listOf(1, 3, 1, 1), shakes.map { it.intValue })
    }

    @Test
    fun emailChecksStopLoginCodeMailAndResetMail() {
        launchAuth()
        compose.click("已有账号，去登录")
        compose.click("登录")
        compose.onNodeWithText("请输入邮箱").assertIsDisplayed()
        compose.onNodeWithText("请输入密码").assertIsDisplayed()
        compose.type("邮箱", "ann@")
        compose.click("忘记密码？")
        compose.onNodeWithText("请先填写注册邮箱，再重置密码。").assertIsDisplayed()
        compose.click("邮箱注册")
        compose.click("获取验证码")
        compose.onNodeWithText("邮箱格式不正确").assertIsDisplayed()
        assertTrue(server.outbox.isEmpty())
    }

    @Test
    fun wrongPasswordAndWrongCodeKeepUserOut() {
        runBlocking { server.signUp(EMAIL, PASSWORD).also { auth.signOut() } }
        launchAuth()
        compose.click("已有账号，去登录")
        compose.type("邮箱", EMAIL)
        compose.type("密码", "wrong-pass-1")
        compose.click("登录")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("正在登录…").fetchSemanticsNodes().isEmpty() }

        compose.click("邮箱注册")
        compose.click("获取验证码")
        compose.waitUntil(10_000) { server.outbox.size == 2 }
        compose.type("验证码", "%06d".format((server.outbox.last().code!!.toInt() + 1) % 1_000_000))
        compose.type("确认密码", "wrong-pass-1") // the password field keeps what login had
        compose.click("注册并登录")
        compose.await("验证码无效或已过期，请重新发送。")
        assertNull(auth.currentSessionOrNull())
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun withoutClientScreenSaysSoAndOffersBack() {
        var back = false
        launchAuth().onActivity {
            it.setContent { AuthScreen(null, false, true, {}, { back = true }, {}) }
        }
        compose.onNodeWithText("账号服务未配置").assertIsDisplayed()
        compose.click("返回")
        assertTrue(back)
    }
}
