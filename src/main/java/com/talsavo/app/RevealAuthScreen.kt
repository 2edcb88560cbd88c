/*
 * Launches two concurrent entrance animations in the receiver scope and returns without waiting;
 * each drives its Animatable to 1f.
 */
package com.talsavo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun CoroutineScope.revealAuthScreen(
    logoLift: Animatable<Float, AnimationVector1D>,
    sheetReveal: Animatable<Float, AnimationVector1D>
) {
    launch {
        logoLift.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 460, easing = FastOutSlowInEasing)
        )
    }
    launch {
        // The sheet starts 90 ms after the logo, so it ends at 90 + 620 = 710 ms, after the logo's
        // 460 ms.
        delay(90)
        sheetReveal.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 620, easing = FastOutSlowInEasing)
        )
    }
}
