/*
 * Function object for opening the guide; it passes screen before guideReturnScreen, the reverse of
 * CloseGuideCallback.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableState

internal class OpenGuideCallback(
    private val screen: MutableState<AppScreen>,
    private val guideReturnScreen: MutableState<AppScreen>,
) : () -> Unit {
    override fun invoke() = openGuide(screen, guideReturnScreen)
}
