package com.talsavo.app

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureServiceTest {
    // Started with the consent result as MainActivity starts it, the capture runs in the foreground
    // and marks the bridge active until it stops. The frames are the device's part.
    @Test
    fun runsInForegroundWhileCapturing() {
        // The system's side of the consent: a projection token in the result data.
        val token = Binder()
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        } as IMediaProjection
        token.attachInterface(projection, "android.media.projection.IMediaProjection")
        val data = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
        val intent = Intent(RuntimeEnvironment.getApplication(), ScreenCaptureService::class.java).apply {
            action = "com.talsavo.app.SCREEN_CAPTURE_START"
            putExtra("result_code", Activity.RESULT_OK)
            putExtra("result_data", data)
        }
        val controller = Robolectric.buildService(ScreenCaptureService::class.java, intent).create().startCommand(0, 1)
        assertTrue(ScreenCaptureBridge.isActive())
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

        controller.destroy()
        assertFalse(ScreenCaptureBridge.isActive())
    }
}
