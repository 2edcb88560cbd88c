/*
 * Signs the current user out through Supabase Auth and ignores any thrown failure.
 */
package com.talsavo.app

import io.github.jan.supabase.auth.Auth

internal class SessionSignOutJob(private val auth: Auth) {
    suspend fun run() {
        runCatching { auth.signOut() }
    }
}
