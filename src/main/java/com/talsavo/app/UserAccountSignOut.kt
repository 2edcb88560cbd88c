/*
 * Signs out of the local session and clears the busy flag either way. On success it clears the
 * stored active user and the runtime cache before calling onLoggedOut. On failure it shows an
 * error message and leaves that state untouched.
 */
package com.talsavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SignOutScope

internal suspend fun Auth.userAccountSignOut(
    busy: MutableState<Boolean>,
    context: Context,
    onLoggedOut: () -> Unit,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
) {
    val result = runCatching { signOut(SignOutScope.LOCAL) }
    busy.value = false
    result.onSuccess {
        AccountEntitlementStore.clearActiveUser(context)
        PreferencesRepository.clearRuntimeCache()
        onLoggedOut()
    }.onFailure {
        // All trailing full-width stops are trimmed from the error text so the sentence ends with
        // exactly one.
        message.value = "退出登录失败：${authErrorMessage(it).trimEnd('。')}。当前登录状态和会员权益均已保留。"
        messageIsError.value = true
    }
}
