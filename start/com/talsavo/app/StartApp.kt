package com.talsavo.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import com.talsavo.stub.AccountServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start: Robolectric plays Android. With the account server stand-in running, it launches
 * MainActivity as the launcher does, follows the activities the app starts (AuthActivity while no
 * one is signed in), and writes what the screen shows to target/screen.png.
 * Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talsavo.app.androidx-startup")
        val server = AccountServer().start()
        try {
            var activity: Activity = Robolectric.buildActivity(
                MainActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ).setup().get()
            while (true) {
                val next = waitForStartedActivity(activity) ?: break
                println("start: ${activity.javaClass.simpleName} -> ${next.component?.shortClassName}")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, next).setup().get()
            }
            repeat(20) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("start: ${activity.javaClass.simpleName} shown, picture in ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }

    /** Lets the app's start-up work run (about 3 s at most) and returns the next activity it starts. */
    private fun waitForStartedActivity(activity: Activity): Intent? {
        repeat(30) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        return null
    }
}
