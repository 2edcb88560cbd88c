/*
 * Turns a chosen scan duration into a call to setScanDuration, carrying both repositories, the app
 * snapshot state, an Android Context, the coroutine scope, and the settings-sync and snackbar job
 * states.
 */
package com.talsavo.app

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 扫描时长选择：转交给 [setScanDuration]。 */
internal class SetScanDurationCallback(
    private val repository: PreferencesRepository,
    private val snapshot: MutableState<AppSnapshot>,
    private val context: Context,
    private val accountStateRepository: AccountStateRepository,
    private val scope: CoroutineScope,
    private val settingsSyncJob: MutableState<Job?>,
    private val snackbar: SnackbarHostState,
    private val snackbarJob: MutableState<Job?>,
) : (Int) -> Unit {
    /**
     * Unlike the no-argument callbacks, this one takes the selected duration as its only parameter
     * and passes it last; settingsSyncJob is the state that SettingsSyncJobDisposable cancels when
     * both are given the same object.
     */
    override fun invoke(duration: Int) = setScanDuration(
        repository,
        snapshot,
        context,
        accountStateRepository,
        scope,
        settingsSyncJob,
        snackbar,
        snackbarJob,
        duration,
    )
}
