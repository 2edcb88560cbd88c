package com.talsavo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import kotlinx.coroutines.CoroutineScope

// SKELETON: replaced by the sign-in work.
@Composable
fun AuthScreen(
    client: SupabaseClient?,
    manageMode: Boolean,
    showFirstRegistrationLanding: Boolean,
    onFirstRegistrationLandingDismissed: () -> Unit,
    onBack: () -> Unit,
    onAuthenticated: () -> Unit,
) {
    TODO()
}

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
    TODO()
}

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
    TODO()
}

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
    TODO()
}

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
    TODO()
}

internal fun confirmPayment(
    repository: AccountEntitlementRepository,
    scope: CoroutineScope,
    selectedOrder: MutableState<MockOrder?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    userId: String,
    onEntitlementChanged: () -> Unit,
    current: MutableState<AccountEntitlement>,
    stage: MutableState<MockPaymentStage>,
) {
    TODO()
}
