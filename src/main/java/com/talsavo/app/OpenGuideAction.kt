/*
 * Exposes openGuide as a () -> Unit callback that holds the current screen and the guide
 * return-screen holder.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableState

internal class OpenGuideAction(
    private val screenState: MutableState<AppScreen>,
    private val guideReturnScreenState: MutableState<AppScreen?>
) : () -> Unit {
    override fun invoke() = openGuide(screenState = screenState, guideReturnScreenState = guideReturnScreenState)
}
