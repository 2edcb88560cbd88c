/*
 * Wraps the guide-closing action as a no-argument function object that hands both screen states to
 * closeGuide.
 */
package com.talsavo.app

import androidx.compose.runtime.MutableState

internal class CloseGuideCallback(
    private val guideReturnScreen: MutableState<AppScreen>,
    private val screen: MutableState<AppScreen>,
) : () -> Unit {
    override fun invoke() = closeGuide(guideReturnScreen, screen)
}
