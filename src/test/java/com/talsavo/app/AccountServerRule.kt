package com.talsavo.app

import androidx.startup.InitializationProvider
import com.talsavo.stub.AccountServer
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import java.net.URI

/**
 * Runs the androidx.startup initializers and a fresh [AccountServer] on SupabaseProvider's port for
 * each test; afterwards clears the app client's session and the repository cache and stops it.
 * A test that needs paid billing passes a factory making an AccountServer subclass.
 */
class AccountServerRule(
    private val factory: (Int) -> AccountServer = { AccountServer(it) },
) : ExternalResource() {
    lateinit var server: AccountServer
        private set

    val outbox: List<AccountServer.Mail> get() = server.outbox

    private val auth get() = SupabaseProvider.clientOrNull()!!.auth

    override fun before() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talsavo.app.androidx-startup")
        server = factory(URI(SupabaseProvider.SERVER_URL).port).start()
    }

    override fun after() {
        runBlocking { auth.clearSession() }
        PreferencesRepository.clearRuntimeCache()
        server.stop()
    }

    /** Registers [email] as the app does and leaves the user signed in; returns the user id. */
    suspend fun signUp(email: String, password: String): String {
        sendEmailOtp(email)
        val code = outbox.last { it.kind == "otp" && it.to.equals(email.trim(), ignoreCase = true) }.code!!
        auth.verifyEmailOtp(OtpType.Email.EMAIL, email, code)
        auth.updateUser { this.password = password }
        return auth.currentUserOrNull()!!.id
    }
}
