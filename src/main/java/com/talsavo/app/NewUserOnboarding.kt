/*
 * Shows a first-run guide of four paged cards over a yellow full-screen background, with a
 * page-indicator row and a single action button underneath. NewUserOnboardingScreen owns the pager
 * state. It passes each page's distance from the settled position to OnboardingPage, which fades
 * and lowers the content as it moves away. The indicator dots and the choice of button both read
 * the pager's current page. The arrow button animates one page forward, and only the last page
 * shows the finish button, which calls the caller's onFinish unchanged.
 */
package com.talsavo.app

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Background colour for the whole screen; the finish button uses a separate, slightly deeper
 * yellow literal.
 */
private val OnboardingYellow = Color(0xFFFFE8A8)

/**
 * Fixed page order and count; the pager size, the dot count and the last-page test all derive from
 * this list, so adding or removing an entry needs no other change.
 */
private val newUserOnboardingPages = listOf(
    NewUserOnboardingPage(
        imageRes = R.drawable.onboarding_page_1,
        title = "开屏广告，轻轻跳过",
        body = "打开常用 App 时，不用满屏找那个小小的「跳过」，也不用盯着倒计时。\n轻跳会替你找到它，顺手点掉。"
    ),
    NewUserOnboardingPage(
        imageRes = R.drawable.onboarding_page_2,
        title = "花式跳跃？！",
        body = "大多数 App 的跳过按钮为「跳过」；偶尔也会写成「关闭」或者「skip」。\n遇到不一样的说法，把它加进自定义关键词，轻跳会替你记住。"
    ),
    NewUserOnboardingPage(
        imageRes = R.drawable.onboarding_page_3,
        title = "起跳前做好热身",
        body = "轻跳会在每次打开 App 后的几秒内识别屏幕并自动点击。\n它需要无障碍服务看屏幕、点按钮，还得让系统别把它从后台清掉：电池无限制、允许自启动、防止后台清理。\n放心吧，在后台它几乎不耗电。"
    ),
    NewUserOnboardingPage(
        imageRes = R.drawable.onboarding_page_4,
        title = "担心隐私泄露？",
        body = "轻跳只在你打开第三方 App 后的检测时间里看屏幕，识别在本机完成，画面不会上传。\n关键词、白名单和最近记录只在本机并按账号隔离；体验时间和跳过次数跟随账号。\n你随时可以关掉无障碍服务，它就会立刻停手。"
    )
)

/**
 * The screen keeps no completion state of its own; whatever onFinish does, such as leaving or
 * recording that the guide was seen, is up to the caller.
 */
@Composable
fun NewUserOnboardingScreen(onFinish: () -> Unit) {
    val pagerState = rememberPagerState(pageCount = { newUserOnboardingPages.size })
    // Scope tied to this composition, so a page-scroll animation started by the next button is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The safe-drawing insets padding keeps content clear of system bars and cutouts, while the
    // yellow background still fills behind them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(OnboardingYellow)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 18.dp, horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) gives the pager all height not taken by the bottom row, so the buttons
            // stay pinned at the bottom. pageOffset is how far page is from the settled position,
            // clamped to 0..1. Example: currentPage 1 with fraction 0.3 gives 0.3 for page 1 and
            // abs(1-2+0.3)=0.7 for page 2; pages two or more away clamp to 1.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) { page ->
                val pageOffset = abs(pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
                    .coerceIn(0f, 1f)
                OnboardingPage(
                    page = newUserOnboardingPages[page],
                    pageOffset = pageOffset
                )
            }
            Spacer(modifier = Modifier.height(18.dp))
            // Capped at 560dp wide to match the page content column, so the dots and button stay
            // aligned with the text on wide screens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 560.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the dots take the leftover width and pushes the button to the
                // right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The dot for the current page widens from 8dp to 24dp over 240ms; the others
                    // shrink back. The highlight follows currentPage, so it can move while a swipe
                    // is still in progress.
                    repeat(newUserOnboardingPages.size) { index ->
                        val selected = pagerState.currentPage == index
                        val dotWidth by animateDpAsState(
                            targetValue = if (selected) 24.dp else 8.dp,
                            animationSpec = tween(240),
                            label = "onboarding-dot-width"
                        )
                        Box(
                            modifier = Modifier
                                .width(dotWidth)
                                .height(8.dp)
                                .clip(CircleShape)
                                .background(
                                    if (selected) {
                                        brown
                                    } else {
                                        brown.copy(alpha = 0.24f)
                                    }
                                )
                        )
                    }
                }
                // The last page swaps the arrow for the finish button, so the next button never
                // asks for a page past lastIndex.
                if (pagerState.currentPage == newUserOnboardingPages.lastIndex) {
                    FinishOnboardingButton(onClick = onFinish)
                } else {
                    NextOnboardingButton(
                        onClick = {
                            scope.launch {
                                // Targets currentPage + 1, so a tap during a running scroll counts
                                // from whatever page is current at that moment.
                                pagerState.animateScrollToPage(pagerState.currentPage + 1)
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Lays out one card: image, title and body in a vertically scrollable column, so long text on
 * short screens can scroll instead of being cut off.
 */
@Composable
private fun OnboardingPage(
    page: NewUserOnboardingPage,
    pageOffset: Float
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The image is a square limited by both axes. Example: 360dp by 600dp gives min(295.2dp,
        // 276dp) = 276dp, so height wins on this size.
        val imageSize = minOf(maxWidth * 0.82f, maxHeight * 0.46f)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 560.dp)
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .graphicsLayer {
                    // At pageOffset 0.7 alpha is 1 - 0.126 = 0.874; even fully off-page (1) the
                    // content keeps 0.82 alpha.
                    alpha = 1f - 0.18f * pageOffset
                    // Lowers content by up to 18dp in proportion to the offset; 0.7 gives 12.6dp.
                    // The shift happens in the graphics layer, so layout and scrolling are
                    // unaffected.
                    translationY = 18.dp.toPx() * pageOffset
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(6.dp))
            // A null contentDescription leaves the illustration out of accessibility services; the
            // title and body carry the meaning.
            Image(
                painter = painterResource(page.imageRes),
                contentDescription = null,
                modifier = Modifier.size(imageSize)
            )
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = page.title,
                modifier = Modifier.fillMaxWidth(),
                color = brown,
                fontSize = 34.sp,
                lineHeight = 42.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = page.body,
                modifier = Modifier.fillMaxWidth(),
                color = brown.copy(alpha = 0.78f),
                fontSize = 17.sp,
                lineHeight = 27.sp
            )
        }
    }
}

/**
 * Round 62dp arrow button. With the default ripple turned off, the only press feedback is a
 * springy shrink to 92%.
 */
@Composable
private fun NextOnboardingButton(onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // Pressed state comes from the same interaction source passed to clickable below; separate
    // sources would leave the scale animation without press events.
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = when {
            pressed -> 0.92f
            else -> 1f
        },
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 520f),
        label = "onboarding-next-scale"
    )
    // Scaling happens in graphicsLayer before the clip and background, so the whole circle shrinks
    // visually while its 62dp layout size, and therefore the row, stays put.
    Box(
        modifier = Modifier
            .size(62.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(CircleShape)
            .background(brown)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_phosphor_arrow_arc_right),
            contentDescription = "下一页",
            modifier = Modifier.size(28.dp),
            tint = splashYellow
        )
    }
}

/**
 * Pill-shaped button shown only on the last page. It shrinks less when pressed (95%) and springs
 * slightly more damped than the arrow button.
 */
@Composable
private fun FinishOnboardingButton(onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = when {
            pressed -> 0.95f
            else -> 1f
        },
        animationSpec = spring(dampingRatio = 0.64f, stiffness = 520f),
        label = "onboarding-finish-scale"
    )
    // The fixed 150dp by 56dp size with 28dp corners, half the height, gives fully rounded ends;
    // as with the arrow button, the scale changes only drawing, not layout.
    Box(
        modifier = Modifier
            .width(150.dp)
            .height(56.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(28.dp))
            .background(Color(0xFFFFE29A))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "起跳！",
            color = brown,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
