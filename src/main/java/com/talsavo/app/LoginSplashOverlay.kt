/*
 * Shows a full-screen splash that stands in for login verification: a static circle icon, and a
 * slash drawn over it that grows toward a caller-supplied progress target. After a 150 ms pause,
 * each change of target or verification state restarts one effect, which animates the slash
 * forward and never back. Once verification is complete and the slash is full, the caller is told
 * exactly once. The fill level lives in one Animatable that both the canvas and the final icon
 * read.
 */
package com.talsavo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

val splashYellow = Color(0xFFF5C767)
private val SplashBrown = Color(0xFF574336)
/**
 * Starts at slope 4/3 and ends at 2/3, so the motion slows toward the end. For example, a fraction
 * of 0.5 gives 0.5833, and a fraction of 1 gives exactly 1.
 */
private val SlashRevealEasing = Easing { fraction ->
    val t = fraction.coerceIn(0f, 1f)
    1.3333334f * t - 0.33333334f * t * t
}

/**
 * Static logo made by stacking the circle icon and the slash icon at the same size and tint.
 */
@Composable
fun SplashLogo(size: Dp = 112.dp) {
    Box(
        modifier = Modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_tabler_ad_circle),
            contentDescription = null,
            modifier = Modifier.size(size),
            tint = SplashBrown,
        )
        Icon(
            painter = painterResource(R.drawable.ic_tabler_ad_circle_slash),
            contentDescription = null,
            modifier = Modifier.size(size),
            tint = SplashBrown,
        )
    }
}

@Composable
fun LoginSplashOverlay(
    progressTarget: Float,
    verificationComplete: Boolean,
    onAnimationFinished: () -> Unit,
) {
    // Reveal progress from 0 to 1. It only ever increases, so the slash never retracts.
    val slashReveal = remember { Animatable(0f) }
    var initialPauseFinished by remember { mutableStateOf(false) }
    // Guards the callback so it fires at most once, even if the effect restarts after completion.
    var completionReported by remember { mutableStateOf(false) }
    // Lets the effect call the latest callback without restarting when the lambda instance
    // changes.
    val currentOnAnimationFinished by rememberUpdatedState(onAnimationFinished)

    LaunchedEffect(Unit) {
        delay(150)
        initialPauseFinished = true
    }

    // A key change cancels any running animateTo. The cancellation skips the completion check, and
    // the restarted effect continues from the current value.
    LaunchedEffect(progressTarget, verificationComplete, initialPauseFinished) {
        if (!initialPauseFinished) return@LaunchedEffect
        // Clamps the target and never goes below the current value. For example, a target of 0.3
        // after reaching 0.6 stays at 0.6 and does not animate.
        val target = progressTarget.coerceIn(0f, 1f).coerceAtLeast(slashReveal.value)

        if (target > slashReveal.value) {
            val delta = target - slashReveal.value
            // The duration scales with the distance left to cover: a delta of 0.5 takes 335 ms,
            // and a full 0 to 1 sweep takes 530 ms.
            slashReveal.animateTo(
                targetValue = target,
                animationSpec = tween(
                    durationMillis = (140 + 390 * delta).toInt(),
                    easing = SlashRevealEasing,
                ),
            )
        }

        // Uses 0.999 rather than exactly 1. If verification completes while the target is still
        // below that, no report is made until a later target reaches it.
        if (verificationComplete && slashReveal.value >= 0.999f && !completionReported) {
            completionReported = true
            currentOnAnimationFinished()
        }
    }

    // The overlay carries a single accessibility description, while each icon has none.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(splashYellow)
            .semantics { contentDescription = "轻跳正在验证登录" },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_tabler_ad_circle),
            contentDescription = null,
            modifier = Modifier.size(112.dp),
            tint = SplashBrown,
        )
        // Reading the Animatable inside the draw scope redraws the canvas on each frame without
        // recomposing.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val progress = slashReveal.value
            // Draw the partial slash only while the reveal is in progress.
            if (!(progress <= 0f) && !(progress >= 1f)) {
                val center = Offset(size.width * 0.5f, size.height * 0.5f)
                val half = 42.dp.toPx()
                val start = Offset(center.x - half, center.y - half)
                // Starts 42 dp up and left of centre and grows along the diagonal. At progress 0.5
                // the end point sits at the centre.
                val end = Offset(
                    x = start.x + half * 2f * progress,
                    y = start.y + half * 2f * progress,
                )
                drawLine(
                    color = SplashBrown,
                    start = start,
                    end = end,
                    strokeWidth = 9.3.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        // Hidden by alpha, not removed, so it stays laid out and appears on the same frame the
        // canvas line stops drawing.
        Icon(
            painter = painterResource(R.drawable.ic_tabler_ad_circle_slash),
            contentDescription = null,
            modifier = Modifier
                .size(112.dp)
                .graphicsLayer {
                    // The full slash icon appears only once the reveal is complete.
                    alpha = if (slashReveal.value >= 1f) 1f else 0f
                },
            tint = SplashBrown,
        )
    }
}
