package com.talsavo.app

import android.app.Service
import android.content.Intent
import android.os.IBinder

// SKELETON: replaced by the skip-service work.
class ScreenCaptureService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
