package com.talsavo.app

import android.app.Application
import android.content.Intent
import android.net.Uri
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

internal val app: Application get() = ApplicationProvider.getApplicationContext()
internal val auth get() = SupabaseProvider.clientOrNull()!!.auth

internal fun launchAuth(manage: Boolean = false): ActivityScenario<AuthActivity> =
    ActivityScenario.launch(Intent(app, AuthActivity::class.java).putExtra(AuthActivity.EXTRA_MANAGE_ACCOUNT, manage))

internal fun ComposeTestRule.type(label: String, text: String) =
    onNode(hasSetTextAction() and hasContentDescription(label)).performTextInput(text)

internal fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

internal fun ComposeTestRule.await(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits until AuthActivity hands off to MainActivity. */
internal fun ComposeTestRule.awaitMain() {
    waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
}

/** The account jobs J2..J7, driven through AuthActivity against the account server stand-in. */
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
    fun j2_loginOpensMainAsActiveUser() {
        val id = signedUpThenOut()
        launchAuth()
        compose.click("已有账号，去登录")
        compose.login(PASSWORD)
        assertEquals(id, AccountEntitlementStore.activeUserId(app))
    }

    @Test
    fun j3_registrationWithMailedCodeLandsInMainWithOnboardingPending() {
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
    fun j4_passwordResetThroughMailedLinkThenLoginWithNewPassword() {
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
    fun j5_firstRunLandingShowsOnceDismissalPersisted() {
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
    fun j6_changePasswordThenSignOutShowsSignedOutCard() {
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
    fun j7_mockPurchaseAnsweredUnpaidShowsErrorAndKeepsEntitlement() {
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

/** J7 with billing switched to paid (test code only): the purchase reaches SUCCESS. */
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
