/*
 * Packages the login inputs, their error texts and shake counters, the busy and message flags, a
 * coroutine scope and the Auth client as one () -> Unit, so the signed-out card's login button can
 * take a single callback.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.jan.supabase.auth.Auth

import kotlinx.coroutines.CoroutineScope

internal class SignedOutLoginAction(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val emailError: MutableState<String?>,
    private val emailShake: MutableIntState,
    private val password: MutableState<String>,
    private val passwordError: MutableState<String?>,
    private val passwordShake: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val auth: Auth,
    private val messageIsError: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Passes the state holders themselves rather than their values, so signedOutCardLogin reads
     * the fields as they are at click time and can write results back.
     */
    override fun invoke() = signedOutCardLogin(
        scope = scope,
        email = email,
        emailError = emailError,
        emailShake = emailShake,
        password = password,
        passwordError = passwordError,
        passwordShake = passwordShake,
        busy = busy,
        message = message,
        auth = auth,
        messageIsError = messageIsError,
    )
}
