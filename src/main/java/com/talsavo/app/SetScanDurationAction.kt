/*
 * Turns setScanDuration into a (Int) -> Unit callback: the object holds the repository, state
 * holders, scope and snackbar, and each call supplies only the new scan duration.
 */
package com.talsavo.app

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SetScanDurationAction(
    private val repository: PreferencesRepository,
    private val snapshotState: MutableState<AppSnapshot>,
    private val context: Context,
    private val accountStateRepository: AccountStateRepository?,
    private val scope: CoroutineScope,
    private val settingsSyncJobState: MutableState<Job?>,
    private val snackbar: SnackbarHostState,
    private val snackbarJobState: MutableState<Job?>
) : ((Int) -> Unit) {
    /**
     * scanDuration goes to setScanDuration unchanged, with no range check here, along with both
     * shared job holders for settings sync and the snackbar.
     */
    override fun invoke(scanDuration: Int) = setScanDuration(
        repository = repository,
        snapshotState = snapshotState,
        context = context,
        accountStateRepository = accountStateRepository,
        scope = scope,
        settingsSyncJobState = settingsSyncJobState,
        snackbar = snackbar,
        snackbarJobState = snackbarJobState,
        scanDuration = scanDuration
    )
}
