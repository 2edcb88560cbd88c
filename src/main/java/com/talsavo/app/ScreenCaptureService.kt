/*
 * Mirrors the device screen into an ImageReader from a foreground service once capture consent
 * arrives, and passes each frame to ScreenCaptureBridge as a Bitmap. onStartCommand builds the
 * notification, goes foreground, obtains the projection, then wires the reader and a virtual
 * display on a private handler thread. onDestroy runs after stopSelf, whether that comes from a
 * failed start or the projection's onStop. It marks the bridge inactive and releases everything
 * that was set up.
 */
package com.talsavo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder

/**
 * Foreground service started by MainActivity with the screen-capture consent: mirrors the screen into an
 * ImageReader and hands each frame to ScreenCaptureBridge, the accessibility service's fallback source.
 */
class ScreenCaptureService : Service() {
    /**
     * Non-null from a successful start until the service is destroyed. It also marks the service
     * as started, so a repeated start command is ignored.
     */
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * Image and projection callbacks run on this thread, off the main thread.
     */
    private val thread = HandlerThread("screen-capture")

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val data = intent?.getParcelableExtra<Intent>("result_data")
        // A different action, a missing consent intent or an already running projection ends the
        // call here without starting anything.
        if (intent?.action != ACTION_START || data == null || projection != null) return START_NOT_STICKY
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, "屏幕识别", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tabler_ad_circle_slash)
            .setContentTitle("轻跳正在识别屏幕")
            .setContentText("用于在无障碍截图不可用时查找「跳过」按钮")
            .build()
        // On Android 10 and later the media projection foreground type is passed explicitly. The
        // projection is requested only after the service is in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        val projection = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(intent.getIntExtra("result_code", 0), data)
        // A null projection stops the service before the thread starts or any reader or display is
        // created.
        if (projection == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        this.projection = projection
        thread.start()
        val handler = Handler(thread.looper)
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // Frames use the full display size. Allowing two images lets one be read while the next is
        // filled.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).also { reader = it }
        reader.setOnImageAvailableListener({ source ->
            source.acquireNextImage()?.use { image ->
                val plane = image.planes[0]
                // Rows may be padded: the buffer is rowStride / pixelStride pixels wide.
                val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
                // The buffer is copied as a whole, so the bitmap must match its padded row width
                // rather than the screen width.
                padded.copyPixelsFromBuffer(plane.buffer)
                // With width 1080, rowStride 4352 and pixelStride 4, the bitmap is 1088 pixels
                // wide. It is cropped back to 1080 and the padded copy is recycled.
                ScreenCaptureBridge.updateFrame(
                    if (padded.width == width) padded else Bitmap.createBitmap(padded, 0, 0, width, height).also { padded.recycle() },
                )
            }
        }, handler)
        // Android 14 wants a callback before capture starts; the system stops the projection on revoke.
        projection.registerCallback(object : MediaProjection.Callback() {
            // Revoking capture stops the whole service, which then cleans up in onDestroy.
            override fun onStop() = stopSelf()
        }, handler)
        display = projection.createVirtualDisplay(
            "talsavo-capture", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler,
        )
        // Set only after the virtual display exists, so the bridge reports active only once frames
        // can arrive.
        ScreenCaptureBridge.setActive(true)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Marked inactive first. The display is released before the reader closes the surface it
        // renders into.
        ScreenCaptureBridge.setActive(false)
        display?.release()
        reader?.close()
        projection?.stop()
        thread.quitSafely()
        super.onDestroy()
    }

    private companion object {
        const val ACTION_START = "com.talsavo.app.SCREEN_CAPTURE_START"
        const val CHANNEL_ID = "screen_capture"
        /**
         * startForeground rejects an id of zero.
         */
        const val NOTIFICATION_ID = 1
    }
}
