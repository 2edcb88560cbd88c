/*
 * Hosts the app's Compose UI and wires its callbacks to system settings, account management and
 * screen-capture consent. It also sends signed-out users to sign-in. A granted capture consent is
 * forwarded, with its result code and intent, to ScreenCaptureService as a foreground service
 * start. Each resume launches one coroutine that waits for the stored auth session and, if none
 * exists, opens AuthActivity and finishes this activity.
 */
package com.talsavo.app

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Set before the session-check coroutine starts and cleared when it ends, so resumes during a
     * pending check don't launch a second one.
     */
    private var authCheckInFlight = false
    private lateinit var repository: PreferencesRepository
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started.
     */
    private val screenCaptureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // A dismissed consent dialog or a missing result intent starts no service.
            if (result.resultCode != Activity.RESULT_OK || data == null) {
                return@registerForActivityResult
            }
            ContextCompat.startForegroundService(
                this,
                Intent(this, ScreenCaptureService::class.java).apply {
                    action = "com.talsavo.app.SCREEN_CAPTURE_START"
                    putExtra("result_code", result.resultCode)
                    putExtra("result_data", data)
                },
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = PreferencesRepository(this)

        enableEdgeToEdge()
        setContent {
            TalsavoTheme {
                TalsavoRoot(
                    repository = repository,
                    onOpenAccessibility = { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                    onOpenBatterySettings = { DeviceBackgroundSettings.openBatterySettings(this) },
                    onOpenAutoStartSettings = { DeviceBackgroundSettings.openAutoStartSettings(this) },
                    onRequestScreenCapture = {
                        val manager = getSystemService(MediaProjectionManager::class.java)
                        screenCaptureLauncher.launch(manager.createScreenCaptureIntent())
                    },
                    onOpenAccountManagement = {
                        startActivity(
                            Intent(this, AuthActivity::class.java)
                                .putExtra(AuthActivity.EXTRA_MANAGE_ACCOUNT, true),
                        )
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (authCheckInFlight) return
        // Without a configured client the auth check is skipped and the flag stays false.
        val client = SupabaseProvider.clientOrNull() ?: return
        authCheckInFlight = true
        lifecycleScope.launch {
            // Wait for the stored session to load; on failure fall through to the session check.
            runCatching { client.auth.awaitInitialization() }
            // The activity may have been closed while awaiting initialization, so navigation only
            // happens if it is still alive.
            if (!isFinishing && !isDestroyed && client.auth.currentSessionOrNull() == null) {
                startActivity(Intent(this@MainActivity, AuthActivity::class.java))
                // Finishing removes this activity, so going back from sign-in doesn't return to a
                // signed-out main screen.
                finish()
            }
            authCheckInFlight = false
        }
    }
}
