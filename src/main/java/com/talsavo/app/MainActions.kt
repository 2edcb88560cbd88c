package com.talsavo.app

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Edits made within this window are pushed to the cloud together. */
private const val SETTINGS_SYNC_DELAY_MS = 800L

internal fun PreferencesRepository.reload(snapshotState: MutableState<AppSnapshot>) {
    snapshotState.value = load()
}

/** Shows one snackbar message, replacing the one still on screen. */
internal fun showMessage(
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    snackbarJobState: MutableState<Job?>,
    message: String,
) {
    snackbarJobState.value?.cancel()
    snackbarJobState.value = scope.launch { snackbar.showSnackbar(message) }
}

internal fun openGuide(screenState: MutableState<AppScreen>, guideReturnScreenState: MutableState<in AppScreen>) {
    guideReturnScreenState.value = screenState.value
    screenState.value = AppScreen.GUIDE
}

internal fun closeGuide(guideReturnScreenState: MutableState<out AppScreen?>, screenState: MutableState<AppScreen>) {
    screenState.value = guideReturnScreenState.value ?: AppScreen.HOME
}

internal fun openAccessibility(
    onOpenAccessibilitySettings: () -> Unit,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    snackbarJobState: MutableState<Job?>,
) {
    onOpenAccessibilitySettings()
    showMessage(snackbar, scope, snackbarJobState, "在「无障碍 → 已下载的应用」中找到轻跳，切换它的开关")
}

/**
 * The app cannot switch its own accessibility service: while it is off the guide walks the user
 * through turning it on; while it is on, the system settings are where it is turned off.
 */
internal fun serviceToggle(
    onOpenAccessibilitySettings: () -> Unit,
    snapshotState: MutableState<AppSnapshot>,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    snackbarJobState: MutableState<Job?>,
    screenState: MutableState<AppScreen>,
    guideReturnScreenState: MutableState<AppScreen?>,
) {
    if (snapshotState.value.serviceEnabled) {
        openAccessibility(onOpenAccessibilitySettings, snackbar, scope, snackbarJobState)
    } else {
        openGuide(screenState, guideReturnScreenState)
    }
}

/** Clears the local log at once; a signed-in account's cloud skip events follow. */
internal fun clearAccountLogs(
    repository: PreferencesRepository,
    context: Context,
    accountStateRepository: AccountStateRepository?,
    scope: CoroutineScope,
    snapshotState: MutableState<AppSnapshot>,
    snackbar: SnackbarHostState,
    snackbarJobState: MutableState<Job?>,
) {
    repository.clearLogs()
    repository.reload(snapshotState)
    val userId = PreferencesRepository.currentUserId(context)
    if (accountStateRepository == null || userId == null) {
        showMessage(snackbar, scope, snackbarJobState, "已清空跳过记录")
        return
    }
    scope.launch {
        val result = runCatching { accountStateRepository.clearSkipEvents(userId) }
        repository.reload(snapshotState)
        showMessage(
            snackbar,
            scope,
            snackbarJobState,
            if (result.isSuccess) "已清空本机与云端的跳过记录" else "本机记录已清空，云端记录清除失败，请稍后重试",
        )
    }
}

internal fun setScanDuration(
    repository: PreferencesRepository,
    snapshotState: MutableState<AppSnapshot>,
    context: Context,
    accountStateRepository: AccountStateRepository?,
    scope: CoroutineScope,
    settingsSyncJobState: MutableState<Job?>,
    snackbar: SnackbarHostState,
    snackbarJobState: MutableState<Job?>,
    scanDuration: Int,
) {
    repository.setScanDurationSeconds(scanDuration)
    repository.reload(snapshotState)
    scheduleSettingsSync(context, accountStateRepository, scope, settingsSyncJobState, repository, snapshotState, false)
    showMessage(snackbar, scope, snackbarJobState, "检测时长已设为 ${snapshotState.value.scanWindowMs / 1_000L} 秒")
}

/**
 * Replaces the pending sync job. The save carries the revision read when it starts, so edits made
 * meanwhile stay dirty; a failed save also stays dirty and is retried on the next resume.
 */
internal fun scheduleSettingsSync(
    context: Context,
    accountStateRepository: AccountStateRepository?,
    scope: CoroutineScope,
    settingsSyncJobState: MutableState<Job?>,
    repository: PreferencesRepository,
    snapshotState: MutableState<AppSnapshot>,
    immediate: Boolean,
) {
    settingsSyncJobState.value?.cancel()
    val stateRepository = accountStateRepository ?: return
    settingsSyncJobState.value = scope.launch {
        if (!immediate) delay(SETTINGS_SYNC_DELAY_MS)
        val userId = PreferencesRepository.currentUserId(context) ?: return@launch
        val revision = repository.settingsRevision()
        runCatching { stateRepository.saveSettings(userId, revision, repository.accountSettings()) }
        ensureActive()
        repository.reload(snapshotState)
    }
}
