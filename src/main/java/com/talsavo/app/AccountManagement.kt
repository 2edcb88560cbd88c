/*
 * Draws the signed-in account screen and its parts. AccountManagement shows the cached entitlement
 * at once and replaces it when repository.refresh succeeds. Each time the entitlement changes it
 * reads the access status from PreferencesRepository again, and MembershipPanel gets the same
 * entitlement state and callback. Changing the password swaps a button for NewPasswordForm, which
 * runs both field checks and then launches UpdatePasswordJob in the caller's scope. Sign-out
 * disables its button and hands its flag and message states to userAccountSignOut. membershipText
 * and accessText turn the two states into the labels shown in the pills.
 */
package com.talsavo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The signed-in account: email, membership (cached, then refreshed), trial state, password change,
 * membership purchase and sign-out. onLoggedOut runs only after a successful sign-out.
 */
@Composable
internal fun AccountManagement(
    client: SupabaseClient,
    userId: String,
    email: String,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on client: a new client builds a new repository, and recompositions otherwise reuse
    // the same one.
    val repository = remember(client) { AccountEntitlementRepository(context, client) }
    // Keyed on userId, so a different account starts from its own cached entitlement instead of
    // keeping the previous account's; the refresh below then overwrites it.
    val entitlement = remember(userId) { mutableStateOf(repository.cached(userId)) }
    // Read once, at first composition. Later changes arrive only through onEntitlementChanged,
    // which builds a fresh PreferencesRepository and reads it again.
    var access by remember { mutableStateOf(PreferencesRepository(context).accessStatus()) }
    val onEntitlementChanged = { access = PreferencesRepository(context).accessStatus() }
    // Runs once per userId. runCatching swallows a failed refresh, so the cached entitlement stays
    // on screen and no error is shown.
    LaunchedEffect(userId) {
        runCatching { repository.refresh(userId) }.onSuccess {
            entitlement.value = it
            // Re-reading access here keeps the access pill in step with the membership pill after
            // every successful refresh.
            onEntitlementChanged()
        }
    }
    // The password section and the sign-out button each keep their own message and error flag, so
    // one section's result never overwrites the other's.
    val resettingPassword = remember { mutableStateOf(false) }
    val passwordMessage = remember { mutableStateOf<String?>(null) }
    val passwordMessageIsError = remember { mutableStateOf(false) }
    val signingOut = remember { mutableStateOf(false) }
    val signOutMessage = remember { mutableStateOf("") }
    val signOutMessageIsError = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp).padding(top = 18.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text("ACCOUNT / 账号", color = brown, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                Text("账号管理", color = ink, style = MaterialTheme.typography.headlineLarge)
            }
            CloseCircleButton(onClick = onBack)
        }
        AccountCard {
            Text("当前账号", color = muted, style = MaterialTheme.typography.labelSmall)
            Text(email, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("会员", color = muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                // Highlighted only when hasPaidEntitlement is true. The label text itself puts
                // hasLifetime first (see membershipText).
                Pill(membershipText(entitlement.value), active = entitlement.value.hasPaidEntitlement)
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("体验", color = muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                // Highlighted whenever automation is allowed, so TRIAL_NOT_STARTED and
                // TRIAL_ACTIVE look the same as PRO here; only the text tells them apart.
                Pill(accessText(access), active = access.canAutomate)
            }
        }
        AccountCard {
            Text("登录密码", color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            // The form's fields are remembered inside this branch. Hiding it with Cancel drops
            // them, so reopening starts with empty fields.
            if (resettingPassword.value) {
                NewPasswordForm(scope, client.auth, passwordMessage, passwordMessageIsError, resettingPassword)
                Spacer(Modifier.height(8.dp))
                // Cancel only hides the form; passwordMessage is kept and cleared only when the
                // form is opened again.
                SecondaryButton("取消", Modifier.fillMaxWidth()) { resettingPassword.value = false }
            } else {
                SecondaryButton("修改密码", Modifier.fillMaxWidth()) {
                    passwordMessage.value = null
                    resettingPassword.value = true
                }
            }
            AuthMessage(passwordMessage.value, passwordMessageIsError.value)
        }
        // MembershipPanel can write the shared entitlement state, which updates the membership
        // pill above; the callback refreshes the access pill too.
        MembershipPanel(repository, userId, entitlement, onEntitlementChanged)
        // Disabled while signingOut is true, so a second tap cannot start a second sign-out while
        // one is running.
        SecondaryButton(if (signingOut.value) "正在退出…" else "退出登录", Modifier.fillMaxWidth(), enabled = !signingOut.value) {
            signingOut.value = true
            signOutMessage.value = ""
            // Uses the scope passed in from AuthContent, which survives AccountManagement leaving
            // composition when onLoggedOut switches to the sign-in card. userAccountSignOut gets
            // the flag and both message states and reports through them.
            scope.launch {
                client.auth.userAccountSignOut(signingOut, context, onLoggedOut, signOutMessage, signOutMessageIsError)
            }
        }
        AuthMessage(signOutMessage.value, signOutMessageIsError.value)
    }
}

/**
 * The white rounded card with a thin border used for every section of the account screen; content
 * goes into a padded Column.
 */
@Composable
internal fun AccountCard(content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = surfaceWhite,
        border = BorderStroke(0.6.dp, line),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(16.dp)) { content() }
    }
}

/**
 * hasLifetime is checked first, so a lifetime account shows no expiry even when hasPaidEntitlement
 * is also true. A paid account shows its expiry through entitlementExpiryText, and anything else
 * counts as free.
 */
internal fun membershipText(entitlement: AccountEntitlement): String = when {
    entitlement.hasLifetime -> "终身会员"
    entitlement.hasPaidEntitlement -> "Pro 会员 · ${entitlementExpiryText(entitlement.expiresAt)}"
    else -> "免费版"
}

/**
 * The when has no else branch, so adding an AccessKind entry forces a new label here. Only
 * TRIAL_ACTIVE reads trialEndsAt.
 */
private fun accessText(access: AccessStatus): String = when (access.kind) {
    AccessKind.TRIAL_NOT_STARTED -> "首次跳过后开始 3 天体验"
    AccessKind.TRIAL_ACTIVE -> "体验中 · ${LicenseManager.remainingText(access.trialEndsAt)}"
    AccessKind.TRIAL_EXPIRED -> "体验已结束"
    AccessKind.PRO -> "Pro 已解锁"
}

/**
 * New password (long enough) and its confirmation (matching), saved with UpdatePasswordJob;
 * onUpdated runs after a successful save. Runs in the caller's scope, which outlives this form.
 */
@Composable
internal fun NewPasswordForm(
    scope: CoroutineScope,
    auth: Auth,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    resettingPassword: MutableState<Boolean>,
    onUpdated: suspend () -> Unit = {},
) {
    // All form state is remembered in this composable, so it lasts only while the form is shown.
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val newError = remember { mutableStateOf<String?>(null) }
    val confirmError = remember { mutableStateOf<String?>(null) }
    // Shake counters only ever grow; each increment replays AuthField's shake animation.
    val newShake = remember { mutableIntStateOf(0) }
    val confirmShake = remember { mutableIntStateOf(0) }
    // Disables the save button and is handed to UpdatePasswordJob. Nothing in this form sets it
    // back to false.
    val busy = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AuthField("新密码", newPassword, newError, newShake, password = true)
        AuthField("确认新密码", confirmPassword, confirmError, confirmShake, password = true)
        PrimaryButton(if (busy.value) "正在保存…" else "保存新密码", Modifier.fillMaxWidth(), enabled = !busy.value) {
            // Both checks are computed before the && below, so both fields show their errors at
            // once. For example, a 5-character password with a different confirmation marks and
            // shakes both fields.
            val longEnough = checkField(
                if (newPassword.value.length < MIN_PASSWORD_LENGTH) "密码至少需要 $MIN_PASSWORD_LENGTH 位" else null,
                newError,
                newShake,
            )
            // Compares the raw strings with no trimming, so a trailing space makes them differ.
            val matches = checkField(
                if (confirmPassword.value != newPassword.value) "两次输入的密码不一致" else null,
                confirmError,
                confirmShake,
            )
            if (longEnough && matches) {
                busy.value = true
                scope.launch {
                    UpdatePasswordJob(auth, newPassword, message, messageIsError, resettingPassword, confirmPassword, busy).run()
                    // onUpdated runs only if resettingPassword is false once the job returns. If
                    // it is still true, the form stays open and onUpdated is skipped.
                    if (!resettingPassword.value) onUpdated()
                }
            }
        }
    }
}
