/*
 * Wraps signedOutCardSendPasswordReset and its inputs in a () -> Unit for a reset button. It
 * carries the entered email, the message flags, the busy flag, the Auth client and the state
 * behind a recovery dialog.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableState

import io.github.jan.supabase.auth.Auth

import kotlinx.coroutines.CoroutineScope

internal class SignedOutPasswordResetAction(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val auth: Auth,
    private val recoveryEmail: MutableState<String>,
    private val showRecoveryDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call forwards the same holders, so repeated clicks act on the latest email.
     */
    override fun invoke() = signedOutCardSendPasswordReset(
        scope = scope,
        email = email,
        message = message,
        messageIsError = messageIsError,
        busy = busy,
        auth = auth,
        recoveryEmail = recoveryEmail,
        showRecoveryDialog = showRecoveryDialog,
    )
}
