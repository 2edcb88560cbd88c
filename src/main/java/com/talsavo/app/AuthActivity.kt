package com.talsavo.app

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.handleDeeplinks

/**
 * Registration and login screen.
 *
 * Incoming auth deep links are forwarded to the Supabase SDK in [onCreate] and [onNewIntent].
 */
class AuthActivity : ComponentActivity() {
    private var manageMode = false
    private var navigatedToMain = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        manageMode = intent.getBooleanExtra(EXTRA_MANAGE_ACCOUNT, false)
        // Null when no client is available; deep links are then not handled and AuthScreen
        // receives null.
        val client = SupabaseProvider.clientOrNull()
        if (client != null) {
            client.handleDeeplinks(intent)
        }

        val authUiPrefs = getSharedPreferences(AUTH_UI_PREFS, MODE_PRIVATE)
        // The landing shows until it is first dismissed; that flag then persists across launches.
        val showFirstRegistrationLanding =
            !authUiPrefs.getBoolean(KEY_REGISTRATION_LANDING_SEEN, false)

        setContent {
            TalsavoTheme {
                AuthScreen(
                    client = client,
                    manageMode = manageMode,
                    showFirstRegistrationLanding = showFirstRegistrationLanding,
                    onFirstRegistrationLandingDismissed = {
                        authUiPrefs.edit()
                            .putBoolean(KEY_REGISTRATION_LANDING_SEEN, true)
                            .apply()
                    },
                    onBack = { finish() },
                    onAuthenticated = ::openMain,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this deep link, not the one that
        // created the activity.
        setIntent(intent)
        val client = SupabaseProvider.clientOrNull()
        if (client != null) {
            client.handleDeeplinks(intent)
        }
    }

    private fun openMain() {
        // Guards against a second call to onAuthenticated, which would otherwise start
        // MainActivity twice and call finish again.
        if (navigatedToMain) return
        navigatedToMain = true
        val userId = SupabaseProvider.clientOrNull()?.auth?.currentUserOrNull()?.id
        val pendingOnboarding = NewUserOnboardingStore.isPending(this, userId)
        val intent = Intent(this, MainActivity::class.java)
        // Users with pending onboarding get no transition; everyone else gets the splash-to-home
        // animation.
        if (pendingOnboarding) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        } else {
            val options = ActivityOptions.makeCustomAnimation(
                this,
                R.anim.splash_to_home_enter,
                R.anim.splash_to_home_exit,
            ).toBundle()
            startActivity(intent, options)
        }
        finish()
    }

    companion object {
        const val EXTRA_MANAGE_ACCOUNT = "extra_manage_account"

        private const val AUTH_UI_PREFS = "auth_ui_prefs"
        private const val KEY_REGISTRATION_LANDING_SEEN = "registration_landing_seen_v1"
    }
}
