/*
 * Wraps openAccessibility as a () -> Unit callback that holds the settings launcher plus the
 * snackbar, scope and job holder it forwards.
 */
package com.talsavo.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class OpenAccessibilityAction(
    private val onOpenAccessibilitySettings: () -> Unit,
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
    private val snackbarJobState: MutableState<Job?>
) : () -> Unit {
    /**
     * onOpenAccessibilitySettings is passed on without being called, so whether it runs is decided
     * inside openAccessibility.
     */
    override fun invoke() = openAccessibility(
        onOpenAccessibilitySettings = onOpenAccessibilitySettings,
        snackbar = snackbar,
        scope = scope,
        snackbarJobState = snackbarJobState
    )
}
