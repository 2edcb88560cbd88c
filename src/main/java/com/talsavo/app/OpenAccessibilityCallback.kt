/*
 * Bundles the settings-opening callback with the snackbar host, coroutine scope and shared
 * snackbar job state, so a composable can pass a single object as a click handler.
 */
package com.talsavo.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 「打开无障碍设置」回调：转交给 [openAccessibility]。 */
internal class OpenAccessibilityCallback(
    private val onOpenAccessibilitySettings: () -> Unit,
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
    private val snackbarJob: MutableState<Job?>,
) : () -> Unit {
    /**
     * snackbarJob is a shared state object, so any job that openAccessibility stores there is
     * visible to other holders of the same state.
     */
    override fun invoke() = openAccessibility(
        onOpenAccessibilitySettings,
        snackbar,
        scope,
        snackbarJob,
    )
}
