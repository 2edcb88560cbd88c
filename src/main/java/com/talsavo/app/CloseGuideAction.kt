/*
 * Exposes closeGuide as a () -> Unit callback that holds the two screen state holders it needs.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableState

internal class CloseGuideAction(
    private val guideReturnScreenState: MutableState<AppScreen?>,
    private val screenState: MutableState<AppScreen>
) : () -> Unit {
    override fun invoke() = closeGuide(
        guideReturnScreenState = guideReturnScreenState,
        screenState = screenState
    )
}
