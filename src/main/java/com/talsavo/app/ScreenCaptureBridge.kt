package com.talsavo.app

import android.graphics.Bitmap

/**
 * 截屏帧的进程内共享缓存：采集方写入最新一帧，使用方取其副本。
 */
object ScreenCaptureBridge {
    private val lock = Any()

    /**
     * Read without the lock from any thread, so it is volatile for visibility.
     */
    @Volatile
    private var active: Boolean = false

    private var latestBitmap: Bitmap? = null
    private var latestAt: Long = 0L

    fun isActive(): Boolean = active

    fun setActive(value: Boolean) {
        active = value
        // Turning capture off also drops the held frame, so no stale image outlives the session.
        if (!value) clearFrame()
    }

    fun updateFrame(bitmap: Bitmap) {
        synchronized(lock) {
            // Frees the replaced frame. Callers only ever receive copies, so nothing outside still
            // holds this bitmap.
            latestBitmap?.recycle()
            latestBitmap = bitmap
            latestAt = System.currentTimeMillis()
        }
    }

    /** 返回最新一帧的可独立持有副本；过旧（>1.5s）或不存在则 null。调用方用毕 recycle。 */
    fun snapshot(): Bitmap? = synchronized(lock) {
        // After clearFrame latestAt is 0, so the age check fails and this returns null.
        if (System.currentTimeMillis() - latestAt <= FRAME_MAX_AGE_MS) {
            latestBitmap?.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            null
        }
    }

    /** 只接受 notBefore 之后采集且不超过 maxAgeMs 的一帧副本，否则返回 null。 */
    fun snapshotSince(notBefore: Long, maxAgeMs: Long = FRAME_MAX_AGE_MS): Bitmap? = synchronized(lock) {
        val now = System.currentTimeMillis()
        // For example, with notBefore=1000, a frame at 1200 and now=2500, the age is 1300 ms,
        // which is within 1500, so a copy is returned.
        if (latestAt >= notBefore && now - latestAt <= maxAgeMs) {
            latestBitmap?.copy(Bitmap.Config.ARGB_8888, false)
        } else null
    }

    fun clearFrame() = synchronized(lock) {
        latestBitmap?.recycle()
        latestBitmap = null
        latestAt = 0L
    }

    private const val FRAME_MAX_AGE_MS = 1_500L
}
