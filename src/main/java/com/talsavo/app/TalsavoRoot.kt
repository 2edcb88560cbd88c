package com.talsavo.app

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// SKELETON: replaced by the main-app work.
@Composable
fun TalsavoRoot(
    repository: PreferencesRepository,
    onOpenAccessibility: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    onOpenAutoStartSettings: () -> Unit,
    onRequestScreenCapture: () -> Unit,
    onOpenAccountManagement: () -> Unit,
) {
    TODO()
}

internal fun PreferencesRepository.reload(snapshotState: MutableState<AppSnapshot>) {
    snapshotState.value = load()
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
    TODO()
}

internal fun serviceToggle(
    onOpenAccessibilitySettings: () -> Unit,
    snapshotState: MutableState<AppSnapshot>,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    snackbarJobState: MutableState<Job?>,
    screenState: MutableState<AppScreen>,
    guideReturnScreenState: MutableState<AppScreen?>,
) {
    TODO()
}

internal fun clearAccountLogs(
    repository: PreferencesRepository,
    context: Context,
    accountStateRepository: AccountStateRepository?,
    scope: CoroutineScope,
    snapshotState: MutableState<AppSnapshot>,
    snackbar: SnackbarHostState,
    snackbarJobState: MutableState<Job?>,
) {
    TODO()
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
    TODO()
}

internal fun scheduleSettingsSync(
    context: Context,
    accountStateRepository: AccountStateRepository?,
    scope: CoroutineScope,
    settingsSyncJobState: MutableState<Job?>,
    repository: PreferencesRepository,
    snapshotState: MutableState<AppSnapshot>,
    immediate: Boolean,
) {
    TODO()
}
