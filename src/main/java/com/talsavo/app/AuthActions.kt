/*
 * Validation and button handlers for the signed-out auth card. Most of them first run checkField
 * on their inputs so errors and shakes appear, and return early when a check fails or a request is
 * already busy. They then set a busy flag and make the server call in the given scope, turning
 * failures into text through authErrorMessage. Results reach the UI only through the MutableState
 * arguments. Registration differs: it hands the checked input to a callback that has to end the
 * busy state itself.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The account server's own minimum, as authErrorMessage tells it ("至少 8 位字符"). */
internal const val MIN_PASSWORD_LENGTH = 8
/**
 * Seconds the send-code button stays disabled after a successful send.
 */
private const val OTP_RESEND_SECONDS = 60
private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/**
 * Trims before matching, so surrounding spaces pass; callers trim again before sending.
 */
internal fun emailProblem(email: String): String? = when {
    email.isBlank() -> "请输入邮箱"
    !emailPattern.matches(email.trim()) -> "邮箱格式不正确"
    else -> null
}

/**
 * Shows problem as the field's error (null clears it) and shakes the field when there is one.
 * Returns true when the field passed.
 */
internal fun checkField(problem: String?, error: MutableState<String?>, shake: MutableIntState): Boolean {
    error.value = problem
    // Incremented rather than set, so every failed attempt is a new value and replays the shake
    // even when the error text is unchanged.
    if (problem != null) shake.intValue++
    return problem == null
}

/**
 * Signs in with email and password. Success only changes the session; AuthScreen sees the new
 * session and runs the login splash.
 */
internal fun signedOutCardLogin(
    scope: CoroutineScope,
    email: MutableState<String>,
    emailError: MutableState<String?>,
    emailShake: MutableIntState,
    password: MutableState<String>,
    passwordError: MutableState<String?>,
    passwordShake: MutableIntState,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    auth: Auth,
    messageIsError: MutableState<Boolean>,
) {
    // Both fields are checked before the early return, so both errors appear together. The busy
    // check comes last, so a tap while busy still refreshes the errors.
    val emailOk = checkField(emailProblem(email.value), emailError, emailShake)
    val passwordOk = checkField(if (password.value.isEmpty()) "请输入密码" else null, passwordError, passwordShake)
    if (!emailOk || !passwordOk || busy.value) return
    busy.value = true
    message.value = null
    scope.launch {
        runCatching {
            auth.signInWith(Email) {
                this.email = email.value.trim()
                // Only the email is trimmed; the password is sent exactly as typed.
                this.password = password.value
            }
        }.onFailure {
            message.value = authErrorMessage(it)
            messageIsError.value = true
        }
        // Reset after both success and failure.
        busy.value = false
    }
}

/** Mails a registration code to the email, then counts down until another may be sent. */
internal fun signedOutCardSendOtp(
    scope: CoroutineScope,
    email: MutableState<String>,
    emailError: MutableState<String?>,
    emailShake: MutableIntState,
    sendingOtp: MutableState<Boolean>,
    otpMessage: MutableState<String?>,
    otpMessageIsError: MutableState<Boolean>,
    otpError: MutableState<String?>,
    auth: Auth,
    otpSentForEmail: MutableState<String>,
    resendSeconds: MutableIntState,
) {
    if (!checkField(emailProblem(email.value), emailError, emailShake)) return
    // No new send while one is pending or while the countdown is still running.
    if (sendingOtp.value || resendSeconds.intValue > 0) return
    // The trimmed address is captured now, so edits made during the request do not change where
    // the code is recorded as sent.
    val target = email.value.trim()
    sendingOtp.value = true
    otpMessage.value = null
    otpError.value = null
    scope.launch {
        val result = runCatching { sendEmailOtp(target) }
        // Cleared before the countdown starts; otherwise the button would show its sending label
        // for the whole minute.
        sendingOtp.value = false
        result.onSuccess {
            otpSentForEmail.value = target
            otpMessage.value = "验证码已发送至 $target，请查收邮件。"
            otpMessageIsError.value = false
            resendSeconds.intValue = OTP_RESEND_SECONDS
            // Counts down once per second inside this coroutine, e.g. from 60 to 0 in about 60
            // seconds, and then the button enables again.
            while (resendSeconds.intValue > 0) {
                delay(1_000)
                resendSeconds.intValue--
            }
        }.onFailure {
            otpMessage.value = authErrorMessage(it)
            otpMessageIsError.value = true
        }
    }
}

/**
 * Checks every field (each failing one gets its error and a shake), then hands email, code and
 * password to onCompleteRegistration, whose last argument ends the busy state.
 */
internal fun signedOutCardRegister(
    onCompleteRegistration: (String, String, String?, () -> Unit) -> Unit,
    email: MutableState<String>,
    emailError: MutableState<String?>,
    emailShake: MutableIntState,
    otpSentForEmail: MutableState<String>,
    otpError: MutableState<String?>,
    otpShake: MutableIntState,
    otpCode: MutableState<String>,
    password: MutableState<String>,
    passwordError: MutableState<String?>,
    passwordShake: MutableIntState,
    confirmPassword: MutableState<String>,
    confirmPasswordError: MutableState<String?>,
    confirmPasswordShake: MutableIntState,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    val target = email.value.trim()
    val checks = listOf(
        checkField(emailProblem(target), emailError, emailShake),
        checkField(
            when {
                // The code must have been sent to exactly this trimmed address, so changing the
                // email after sending asks for a new code.
                otpSentForEmail.value.isEmpty() || otpSentForEmail.value != target -> "请先获取发送到该邮箱的验证码"
                otpCode.value.isBlank() -> "请输入验证码"
                else -> null
            },
            otpError,
            otpShake,
        ),
        checkField(
            if (password.value.length < MIN_PASSWORD_LENGTH) "密码至少需要 $MIN_PASSWORD_LENGTH 位" else null,
            passwordError,
            passwordShake,
        ),
        checkField(
            if (confirmPassword.value != password.value) "两次输入的密码不一致" else null,
            confirmPasswordError,
            confirmPasswordShake,
        ),
    )
    // listOf evaluates all four checks before all is tested, so every failing field is marked at
    // once.
    if (!checks.all { it } || busy.value) return
    busy.value = true
    message.value = null
    // Only this callback ever sets busy back to false, so onCompleteRegistration has to call it on
    // every path.
    onCompleteRegistration(target, otpCode.value.trim(), password.value) { busy.value = false }
}

/** Mails a password reset link that comes back to AuthActivity, then tells the user where it went. */
internal fun signedOutCardSendPasswordReset(
    scope: CoroutineScope,
    email: MutableState<String>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    auth: Auth,
    recoveryEmail: MutableState<String>,
    showRecoveryDialog: MutableState<Boolean>,
) {
    // Unlike the other handlers, this one shows the general message instead of marking or shaking
    // the email field.
    if (emailProblem(email.value) != null) {
        message.value = "请先填写注册邮箱，再重置密码。"
        messageIsError.value = true
        return
    }
    if (busy.value) return
    val target = email.value.trim()
    busy.value = true
    message.value = null
    scope.launch {
        // The reset mail's link comes back to SupabaseProvider.redirectUrl.
        runCatching { auth.resetPasswordForEmail(target, redirectUrl = SupabaseProvider.redirectUrl) }
            .onSuccess {
                recoveryEmail.value = target
                showRecoveryDialog.value = true
            }.onFailure {
                message.value = authErrorMessage(it)
                messageIsError.value = true
            }
        busy.value = false
    }
}
