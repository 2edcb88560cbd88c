/*
 * Holds the seven arguments serviceToggle takes, from the snapshot and snackbar holders to the two
 * navigation holders, and exposes the call as a () -> Unit callback.
 */
package com.talsavo.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ServiceToggleAction(
    private val onOpenAccessibilitySettings: () -> Unit,
    private val snapshotState: MutableState<AppSnapshot>,
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
    private val snackbarJobState: MutableState<Job?>,
    private val screenState: MutableState<AppScreen>,
    private val guideReturnScreenState: MutableState<AppScreen?>
) : () -> Unit {
    /**
     * Every argument is passed by name, so the constructor order need not match serviceToggle's
     * parameter order.
     */
    override fun invoke() = serviceToggle(
        onOpenAccessibilitySettings = onOpenAccessibilitySettings,
        snapshotState = snapshotState,
        snackbar = snackbar,
        scope = scope,
        snackbarJobState = snackbarJobState,
        screenState = screenState,
        guideReturnScreenState = guideReturnScreenState
    )
}
