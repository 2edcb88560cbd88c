/*
 * Takes the same seven arguments as ServiceToggleAction and forwards them to the same
 * serviceToggle, exposed as a () -> Unit callback.
 */
package com.talsavo.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ServiceToggleAction2(
    private val onOpenAccessibilitySettings: () -> Unit,
    private val snapshotState: MutableState<AppSnapshot>,
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
    private val snackbarJobState: MutableState<Job?>,
    private val screenState: MutableState<AppScreen>,
    private val guideReturnScreenState: MutableState<AppScreen?>
) : () -> Unit {
    /**
     * The holders are stored as references rather than values, so each invoke sees the screen and
     * snapshot state as they are at call time.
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
