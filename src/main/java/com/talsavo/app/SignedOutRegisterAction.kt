/*
 * Turns signedOutCardRegister and every field of the registration form into one () -> Unit for a
 * register button. Unlike the login and reset actions, it holds no coroutine scope or Auth client.
 * Work beyond the form itself goes through onCompleteRegistration, which takes two strings, a
 * nullable string and a completion callback. The form state covers the email, the OTP code and the
 * email that code was sent to, and the password and its confirmation, each with its error text and
 * shake counter, plus the busy and message flags.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SignedOutRegisterAction(
    private val onCompleteRegistration: (String, String, String?, () -> Unit) -> Unit,
    private val email: MutableState<String>,
    private val emailError: MutableState<String?>,
    private val emailShake: MutableIntState,
    private val otpSentForEmail: MutableState<String>,
    private val otpError: MutableState<String?>,
    private val otpShake: MutableIntState,
    private val otpCode: MutableState<String>,
    private val password: MutableState<String>,
    private val passwordError: MutableState<String?>,
    private val passwordShake: MutableIntState,
    private val confirmPassword: MutableState<String>,
    private val confirmPasswordError: MutableState<String?>,
    private val confirmPasswordShake: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = signedOutCardRegister(
        onCompleteRegistration = onCompleteRegistration,
        email = email,
        emailError = emailError,
        emailShake = emailShake,
        otpSentForEmail = otpSentForEmail,
        otpError = otpError,
        otpShake = otpShake,
        otpCode = otpCode,
        password = password,
        passwordError = passwordError,
        passwordShake = passwordShake,
        confirmPassword = confirmPassword,
        confirmPasswordError = confirmPasswordError,
        confirmPasswordShake = confirmPasswordShake,
        busy = busy,
        message = message,
    )
}
