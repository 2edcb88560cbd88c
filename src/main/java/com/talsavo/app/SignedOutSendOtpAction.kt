/*
 * Wraps signedOutCardSendOtp and its state in a () -> Unit for the button that sends a one-time
 * code. It keeps its own sending flag and message pair, separate from the busy and message flags
 * used by the other actions. It also hands over otpSentForEmail and the resendSeconds counter.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.jan.supabase.auth.Auth

import kotlinx.coroutines.CoroutineScope

internal class SignedOutSendOtpAction(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val emailError: MutableState<String?>,
    private val emailShake: MutableIntState,
    private val sendingOtp: MutableState<Boolean>,
    private val otpMessage: MutableState<String?>,
    private val otpMessageIsError: MutableState<Boolean>,
    private val otpError: MutableState<String?>,
    private val auth: Auth,
    private val otpSentForEmail: MutableState<String>,
    private val resendSeconds: MutableIntState,
) : () -> Unit {
    /**
     * resendSeconds is passed as a live counter that the callee can change.
     */
    override fun invoke() = signedOutCardSendOtp(
        scope = scope,
        email = email,
        emailError = emailError,
        emailShake = emailShake,
        sendingOtp = sendingOtp,
        otpMessage = otpMessage,
        otpMessageIsError = otpMessageIsError,
        otpError = otpError,
        auth = auth,
        otpSentForEmail = otpSentForEmail,
        resendSeconds = resendSeconds,
    )
}
