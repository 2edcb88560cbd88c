/*
 * Bundles the same seven arguments as ClearAccountLogsAction and calls the same clearAccountLogs,
 * exposing it as a () -> Unit callback.
 */
package com.talsavo.app

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ClearAccountLogsAction2(
    private val repository: PreferencesRepository,
    private val context: Context,
    private val accountStateRepository: AccountStateRepository?,
    private val scope: CoroutineScope,
    private val snapshotState: MutableState<AppSnapshot>,
    private val snackbar: SnackbarHostState,
    private val snackbarJobState: MutableState<Job?>
) : () -> Unit {
    /**
     * Nothing is cached between calls: each invoke hands clearAccountLogs the same scope, snackbar
     * and job holder, so repeated calls share one snackbarJobState.
     */
    override fun invoke() = clearAccountLogs(
        repository = repository,
        context = context,
        accountStateRepository = accountStateRepository,
        scope = scope,
        snapshotState = snapshotState,
        snackbar = snackbar,
        snackbarJobState = snackbarJobState
    )
}
