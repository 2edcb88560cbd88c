package com.talsavo.app

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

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
        runBlocking { server.signUp("ann@mail.test", "first-pass-1").also { auth.signOut() } }
        launchAuth()
        compose.click("已有账号，去登录")
        compose.type("邮箱", "ann@mail.test")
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
