/*
 * Updates the current user's password through Auth and reports the outcome into Compose state.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableState

import io.github.jan.supabase.auth.Auth

internal class UpdatePasswordJob(
    private val auth: Auth,
    private val newPassword: MutableState<String>,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
    private val resettingPassword: MutableState<Boolean>,
    private val confirmPassword: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        runCatching {
            auth.updateUser {
                password = newPassword.value
            }
            // Reached only if updateUser returns without throwing. The fields are cleared after
            // the update has already read newPassword.
            message.value = "密码已更新。"
            messageIsError.value = false
            resettingPassword.value = false
            newPassword.value = ""
            confirmPassword.value = ""
        }.onFailure { error ->
            message.value = authErrorMessage(error)
            messageIsError.value = true
        }
        // Runs after either branch, so busy is reset whether or not the update succeeded.
        busy.value = false
    }
}
