/*
 * Starts the logged-out landing entrance as two coroutines in the receiver scope, returning at
 * once; cancelling that scope stops both.
 */
package com.talsavo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun CoroutineScope.revealLoggedOutAuthLanding(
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
        // Staggers the sheet behind the logo: it starts at 90 ms and finishes at 710 ms, while the
        // logo finishes at 460 ms.
        delay(90)
        sheetReveal.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 620, easing = FastOutSlowInEasing)
        )
    }
}
