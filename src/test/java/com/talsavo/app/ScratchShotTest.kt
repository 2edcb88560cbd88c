package com.talsavo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h800dp")
class ScratchShotTest {
    val compose = createAndroidComposeRule<AuthActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.talsavo.app.androidx-startup") }
    }).around(compose)

    fun shot(name: String) {
        compose.waitForIdle()
        val v = compose.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("/tmp/shots").mkdirs()
        File("/tmp/shots/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun look() {
        shot("1-landing")
        compose.onNodeWithText("注册新账号").performClick()
        shot("2-register")
        compose.onNodeWithText("注册并登录").performScrollTo().performClick()
        shot("3-register-errors")
        compose.onNode(hasSetTextAction() and hasContentDescription("邮箱")).performTextInput("bad@")
        compose.onNode(hasSetTextAction() and hasContentDescription("密码")).performTextInput("short")
        compose.onNodeWithText("注册并登录").performScrollTo().performClick()
        shot("4-register-errors2")
        compose.onNodeWithText("登录").performClick()
        compose.onNodeWithText("忘记密码？").performClick()
        shot("5-login")
    }
}
