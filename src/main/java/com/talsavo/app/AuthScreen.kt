/*
 * Builds the authentication screens and picks one from the session state. AuthContent watches the
 * session status: a recovery session opens the new-password form, and a fresh email sign-in sets
 * the id that starts the splash. It then chooses, in order, account management, the new-password
 * form, the first-run landing or SignedOutCard. SignedOutCard keeps its own field states and hands
 * them to action objects whose arguments match the AuthActions handlers. Mode, email and messages
 * live in AuthContent, so they survive a switch between screens. The splash overlay refreshes the
 * account state for that user and calls onAuthenticated when its animation ends.
 */
package com.talsavo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionSource
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sign-in, registration and password reset while signed out; account management in manageMode.
 * A new email sign-in or a finished registration shows LoginSplashOverlay while the account state
 * is fetched, then calls onAuthenticated. A password recovery session (the mailed link, handed to
 * handleDeeplinks by AuthActivity) asks for a new password.
 */
@Composable
fun AuthScreen(
    client: SupabaseClient?,
    manageMode: Boolean,
    showFirstRegistrationLanding: Boolean,
    onFirstRegistrationLandingDismissed: () -> Unit,
    onBack: () -> Unit,
    onAuthenticated: () -> Unit,
) {
    // Without a client nothing can reach the server, so only the notice is shown.
    Box(Modifier.fillMaxSize().background(paper)) {
        if (client == null) NoServerNotice(onBack) else AuthContent(
            client, manageMode, showFirstRegistrationLanding, onFirstRegistrationLandingDismissed, onBack, onAuthenticated,
        )
    }
}

/**
 * Shown when client is null: a message and a back button, with no auth actions.
 */
@Composable
private fun NoServerNotice(onBack: () -> Unit) {
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("账号服务未配置", color = ink, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text("当前版本没有可用的账号服务器，暂时无法登录、注册或管理账号。", color = muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(20.dp))
        SecondaryButton("返回", Modifier.fillMaxWidth(), onClick = onBack)
    }
}

/**
 * Holds the state the chosen screens share, so mode, email and messages survive a switch between
 * the landing, the sign-in card and the recovery form.
 */
@Composable
private fun AuthContent(
    client: SupabaseClient,
    manageMode: Boolean,
    showFirstRegistrationLanding: Boolean,
    onFirstRegistrationLandingDismissed: () -> Unit,
    onBack: () -> Unit,
    onAuthenticated: () -> Unit,
) {
    val auth = client.auth
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state so the when below recomposes on initialization, sign-in and sign-out.
    val status by auth.sessionStatus.collectAsState()
    // Set only at first composition. The landing never shows in manageMode and, once dismissed,
    // stays hidden for this composition.
    var landingVisible by remember { mutableStateOf(showFirstRegistrationLanding && !manageMode) }
    // Set after a sign-out from account management, so the sign-in card shows even though
    // manageMode is still true.
    var signedOut by remember { mutableStateOf(false) }
    val mode = remember { mutableStateOf(AuthMode.LOGIN) }
    val email = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val messageIsError = remember { mutableStateOf(false) }
    val otpError = remember { mutableStateOf<String?>(null) }
    val otpShake = remember { mutableIntStateOf(0) }
    val recoveryEmail = remember { mutableStateOf("") }
    val showRecoveryDialog = remember { mutableStateOf(false) }
    val resettingPassword = remember { mutableStateOf(false) }
    // A non-null value shows the login splash below. It is set by a new email sign-in or by a
    // finished registration.
    val splashUserId = remember { mutableStateOf<String?>(null) }
    // A session present before this screen (e.g. in manageMode) is not a new sign-in.
    val initialToken = remember { auth.currentSessionOrNull()?.accessToken }

    // One collector per auth instance for the life of this screen; statuses other than
    // Authenticated are skipped.
    LaunchedEffect(auth) {
        auth.sessionStatus.collect { current ->
            if (current !is SessionStatus.Authenticated) return@collect
            val source = current.source
            // An external session of type "recovery" comes from the reset link. Its email fills
            // the form's text, falling back to the previous value when the session has no user
            // email.
            if (source is SessionSource.External && current.session.type == "recovery") {
                recoveryEmail.value = current.session.user?.email ?: recoveryEmail.value
                resettingPassword.value = true
            } else if (source is SessionSource.SignIn && source.provider == Email &&
                current.session.accessToken != initialToken
            ) {
                // Uses the session's user id, or the client's current user when the session
                // carries none.
                splashUserId.value = current.session.user?.id ?: auth.currentUserOrNull()?.id
            }
        }
    }

    // Verifies the mailed code (which signs the new user in), then sets the password. A failure
    // after the code signs out again, so no half-registered session stays behind.
    val onCompleteRegistration: (String, String, String?, () -> Unit) -> Unit = { mail, code, newPassword, done ->
        scope.launch {
            // A failed code is shown on the code field, not in the general message, and no
            // sign-out is attempted.
            val codeFailure = runCatching { auth.verifyEmailOtp(OtpType.Email.EMAIL, mail, code) }.exceptionOrNull()
            if (codeFailure != null) {
                checkField(authErrorMessage(codeFailure), otpError, otpShake)
            } else runCatching {
                // When newPassword is null, only the code is verified and no password is set.
                if (newPassword != null) auth.updateUser { this.password = newPassword }
            }.onSuccess {
                val userId = auth.currentUserOrNull()?.id
                // Marked before splashUserId is set, so the onboarding is already pending when
                // onAuthenticated runs; a null id is passed on as it is.
                NewUserOnboardingStore.markPending(context, userId)
                splashUserId.value = userId
            }.onFailure {
                SessionSignOutJob(auth).run()
                message.value = authErrorMessage(it)
                messageIsError.value = true
            }
            // Releases the register button's busy state on every path, including a failed code.
            done()
        }
    }

    // Falls back to the client's current user while the status flow has not yet reported
    // Authenticated.
    val user = (status as? SessionStatus.Authenticated)?.session?.user ?: auth.currentUserOrNull()
    when {
        // While the session is still initializing in manageMode nothing is drawn, so the sign-in
        // card does not flash up before the account screen.
        manageMode && !signedOut && status is SessionStatus.Initializing -> Unit
        // The sign-out callback leaves manageMode set but sets signedOut, so the next composition
        // falls through to the sign-in card in login mode.
        manageMode && !signedOut && user != null -> AccountManagement(client, user.id, user.email.orEmpty(), scope, onBack) {
            signedOut = true
            mode.value = AuthMode.LOGIN
        }
        // A recovery session outranks the landing and the card. In manageMode it shows only once
        // signed out or when there is no user, because the branch above wins while a user is
        // present.
        resettingPassword.value -> Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(40.dp))
            Text("设置新密码", color = ink, style = MaterialTheme.typography.headlineMedium)
            Text("为 ${recoveryEmail.value} 设置新密码，之后用新密码登录。", color = muted, style = MaterialTheme.typography.bodyMedium)
            NewPasswordForm(scope, auth, message, messageIsError, resettingPassword) {
                // The recovery session only served to set the password: sign in again with it.
                SessionSignOutJob(auth).run()
                // Copies the recovered address into the email field, so signing in again needs
                // only the new password.
                email.value = recoveryEmail.value
                mode.value = AuthMode.LOGIN
                showRecoveryDialog.value = false
            }
            AuthMessage(message.value, messageIsError.value)
        }
        // Either choice sets the card's mode, hides the landing for the rest of this composition
        // and reports the dismissal to the caller.
        landingVisible -> FirstRegistrationLanding { register ->
            mode.value = if (register) AuthMode.REGISTER else AuthMode.LOGIN
            landingVisible = false
            onFirstRegistrationLandingDismissed()
        }
        else -> SignedOutCard(
            auth, scope, mode, email, message, messageIsError, otpError, otpShake, recoveryEmail, showRecoveryDialog,
            onCompleteRegistration, if (manageMode) onBack else null,
        )
    }

    // Waits while the new-password form is open, and is drawn over whichever screen the when
    // chose.
    if (showRecoveryDialog.value && !resettingPassword.value) {
        RecoveryDialog(recoveryEmail.value) { showRecoveryDialog.value = false }
    }

    // The splash is drawn over the chosen screen. Its state is remembered in this block and stays
    // while splashUserId is set.
    splashUserId.value?.let { userId ->
        var progress by remember { mutableFloatStateOf(0.3f) }
        // progress starts at 0.3 and jumps to 1 together with verified.
        var verified by remember { mutableStateOf(false) }
        // Keyed on userId, so a different user restarts the refresh. progress and verified change
        // only after refreshAccountState returns normally.
        LaunchedEffect(userId) {
            AccountEntitlementStore.markActiveUser(context, userId)
            refreshAccountState(
                AccountEntitlementRepository(context, client),
                userId,
                AccountStateRepository(context, client),
            )
            progress = 1f
            verified = true
        }
        // The overlay calls onAuthenticated itself when its finishing animation ends.
        LoginSplashOverlay(progress, verified, onAnimationFinished = onAuthenticated)
    }
}

/** First-run landing: the logo rises and a sheet offers registration or sign-in. */
@Composable
private fun FirstRegistrationLanding(onLeave: (register: Boolean) -> Unit) {
    val logoLift = remember { Animatable(0f) }
    val sheetReveal = remember { Animatable(0f) }
    // Keyed on Unit, so the reveal runs once when the landing first shows.
    LaunchedEffect(Unit) { revealLoggedOutAuthLanding(logoLift, sheetReveal) }
    Box(Modifier.fillMaxSize().background(splashYellow)) {
        // As logoLift goes from 0 to 1, the logo moves up by 60 dp.
        Column(
            Modifier.fillMaxWidth().padding(top = 150.dp).graphicsLayer { translationY = -logoLift.value * 60.dp.toPx() },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SplashLogo()
            Spacer(Modifier.height(14.dp))
            Text("轻跳", color = brown, style = MaterialTheme.typography.displayMedium)
        }
        // At sheetReveal 0 the sheet is transparent and 120 dp below its place; at 0.5 it is half
        // transparent and 60 dp down; at 1 it is fully shown in place.
        Surface(
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = surfaceWhite,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().graphicsLayer {
                alpha = sheetReveal.value
                translationY = (1f - sheetReveal.value) * 120.dp.toPx()
            },
        ) {
            Column(Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp)) {
                Text("开屏广告，轻轻跳过", color = ink, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(6.dp))
                Text("注册账号后，跳过记录和设置会同步到云端。首次跳过后开始 3 天免费体验。", color = muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(18.dp))
                PrimaryButton("注册新账号", Modifier.fillMaxWidth()) { onLeave(true) }
                Spacer(Modifier.height(10.dp))
                SecondaryButton("已有账号，去登录", Modifier.fillMaxWidth()) { onLeave(false) }
            }
        }
    }
}

/**
 * The sign-in and registration card. Every field state except email is remembered here, so it
 * resets whenever the card leaves composition, for example while the recovery form shows.
 */
@Composable
private fun SignedOutCard(
    auth: Auth,
    scope: CoroutineScope,
    mode: MutableState<AuthMode>,
    email: MutableState<String>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    otpError: MutableState<String?>,
    otpShake: MutableIntState,
    recoveryEmail: MutableState<String>,
    showRecoveryDialog: MutableState<Boolean>,
    onCompleteRegistration: (String, String, String?, () -> Unit) -> Unit,
    onBack: (() -> Unit)?,
) {
    val logoLift = remember { Animatable(0f) }
    val sheetReveal = remember { Animatable(0f) }
    // Keyed on Unit, so the reveal runs once each time the card enters composition.
    LaunchedEffect(Unit) { revealAuthScreen(logoLift, sheetReveal) }
    val emailError = remember { mutableStateOf<String?>(null) }
    val emailShake = remember { mutableIntStateOf(0) }
    val password = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val passwordShake = remember { mutableIntStateOf(0) }
    val confirmPassword = remember { mutableStateOf("") }
    val confirmPasswordError = remember { mutableStateOf<String?>(null) }
    val confirmPasswordShake = remember { mutableIntStateOf(0) }
    val otpCode = remember { mutableStateOf("") }
    val otpSentForEmail = remember { mutableStateOf("") }
    val otpMessage = remember { mutableStateOf<String?>(null) }
    val otpMessageIsError = remember { mutableStateOf(false) }
    val sendingOtp = remember { mutableStateOf(false) }
    // Counted down by the send-code handler's coroutine, which runs in the scope passed in, not in
    // this card.
    val resendSeconds = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val register = mode.value == AuthMode.REGISTER

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding().padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // onBack is passed only in manageMode, so the close button appears only there.
        if (onBack != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { CloseCircleButton(onClick = onBack) }
        }
        // The top gap shrinks from 90 dp to 30 dp as logoLift goes from 0 to 1.
        Spacer(Modifier.height((90 - 60 * logoLift.value).dp))
        SplashLogo(72.dp)
        Spacer(Modifier.height(8.dp))
        Text(if (register) "注册轻跳账号" else "登录轻跳", color = ink, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(20.dp))
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = surfaceWhite,
            border = BorderStroke(0.6.dp, line),
            modifier = Modifier.fillMaxWidth().graphicsLayer {
                alpha = sheetReveal.value
                translationY = (1f - sheetReveal.value) * 80.dp.toPx()
            },
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(surfaceAlt).padding(4.dp)) {
                    AuthMode.entries.forEach { item ->
                        val selected = item == mode.value
                        Text(
                            if (item == AuthMode.LOGIN) "密码登录" else "邮箱注册",
                            color = if (selected) brown else muted,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(11.dp))
                                .background(if (selected) accentSoft else surfaceAlt)
                                .clickable {
                                    mode.value = item
                                    // Switching tabs clears the general message and field errors
                                    // but keeps typed text and the send-code message.
                                    listOf(message, emailError, otpError, passwordError, confirmPasswordError).forEach { it.value = null }
                                }
                                .padding(vertical = 9.dp),
                        )
                    }
                }
                AuthField("邮箱", email, emailError, emailShake, keyboardType = KeyboardType.Email)
                if (register) {
                    Row(verticalAlignment = Alignment.Top) {
                        AuthField("验证码", otpCode, otpError, otpShake, Modifier.weight(1f), keyboardType = KeyboardType.Number)
                        Spacer(Modifier.width(10.dp))
                        SecondaryButton(
                            when {
                                sendingOtp.value -> "发送中…"
                                resendSeconds.intValue > 0 -> "${resendSeconds.intValue} 秒后重发"
                                else -> "获取验证码"
                            },
                            Modifier.padding(top = 22.dp).width(112.dp),
                            enabled = !sendingOtp.value && resendSeconds.intValue == 0,
                            onClick = SignedOutSendOtpAction(
                                scope, email, emailError, emailShake, sendingOtp, otpMessage, otpMessageIsError,
                                otpError, auth, otpSentForEmail, resendSeconds,
                            ),
                        )
                    }
                    AuthMessage(otpMessage.value, otpMessageIsError.value)
                }
                // One password state serves both tabs, so a password typed for login carries over
                // to registration.
                AuthField("密码", password, passwordError, passwordShake, password = true)
                if (register) {
                    AuthField("确认密码", confirmPassword, confirmPasswordError, confirmPasswordShake, password = true)
                    PrimaryButton(
                        if (busy.value) "正在注册…" else "注册并登录",
                        Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        onClick = SignedOutRegisterAction(
                            onCompleteRegistration, email, emailError, emailShake, otpSentForEmail, otpError, otpShake,
                            otpCode, password, passwordError, passwordShake, confirmPassword, confirmPasswordError,
                            confirmPasswordShake, busy, message,
                        ),
                    )
                } else {
                    PrimaryButton(
                        if (busy.value) "正在登录…" else "登录",
                        Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        onClick = SignedOutLoginAction(
                            scope, email, emailError, emailShake, password, passwordError, passwordShake, busy,
                            message, auth, messageIsError,
                        ),
                    )
                    // Works from the email field and shares busy with login, so it is disabled
                    // while a sign-in is running.
                    Text(
                        "忘记密码？",
                        color = brown,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .clickable(
                                enabled = !busy.value,
                                onClick = SignedOutPasswordResetAction(
                                    scope, email, message, messageIsError, busy, auth, recoveryEmail, showRecoveryDialog,
                                ),
                            ).padding(vertical = 6.dp),
                    )
                }
                AuthMessage(message.value, messageIsError.value)
            }
        }
    }
}

/** Says where the password reset link went. */
@Composable
private fun RecoveryDialog(recoveryEmail: String, onDismiss: () -> Unit) {
    // Tapping outside and pressing the button both just hide the dialog.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = surfaceWhite) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("重置邮件已发送", color = ink, style = MaterialTheme.typography.headlineSmall)
                Text("请打开发送到 $recoveryEmail 的邮件，点击其中的链接回到轻跳设置新密码。", color = muted, style = MaterialTheme.typography.bodyMedium)
                PrimaryButton("知道了", Modifier.fillMaxWidth(), onClick = onDismiss)
            }
        }
    }
}

/** A labelled single-line field; its error shows below it and a new shake count shakes it. */
@Composable
internal fun AuthField(
    label: String,
    value: MutableState<String>,
    error: MutableState<String?>,
    shake: MutableIntState,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
) {
    // Horizontal offset in dp, animated back to 0 after each shake.
    val offset = remember { Animatable(0f) }
    // Keyed on the counter, so each increment replays the shake; the initial 0 does nothing. The
    // steps go 10, -8, 6, -3, 0 dp at 45 ms each, about 225 ms in all.
    LaunchedEffect(shake.intValue) {
        if (shake.intValue > 0) listOf(10f, -8f, 6f, -3f, 0f).forEach { offset.animateTo(it, tween(45)) }
    }
    Column(modifier.offset { IntOffset(offset.value.dp.roundToPx(), 0) }) {
        Text(label, color = muted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(6.dp))
        // Typing clears the field's error at once, which also turns the border back from coral.
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it; error.value = null },
            singleLine = true,
            cursorBrush = SolidColor(brown),
            textStyle = TextStyle(color = ink, fontSize = 14.sp),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
            decorationBox = { inner ->
                Box(
                    Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp)).background(surfaceAlt)
                        .border(0.8.dp, if (error.value == null) lineStrong else coral, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) { inner() }
            },
        )
        // The error text appears below the field only while an error is set.
        error.value?.let { Text(it, color = coral, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 3.dp)) }
    }
}

/** A status line; blank messages show nothing. */
@Composable
internal fun AuthMessage(text: String?, isError: Boolean) {
    // Green marks success and coral marks errors.
    if (!text.isNullOrBlank()) Text(text, color = if (isError) coral else green, style = MaterialTheme.typography.bodyMedium)
}
