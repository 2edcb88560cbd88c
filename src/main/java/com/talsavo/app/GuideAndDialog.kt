/*
 * Renders a four-step permission setup guide and a bottom-sheet dialog for adding a keyword.
 * GuideScreen gets every status flag and action from its caller and keeps only one saveable flag
 * of its own: tapping the auto-start action sets it, and the next ON_RESUME of the host lifecycle
 * calls onConfirmAutoStart and clears it. Each step is drawn by SetupStepCard, whose done flag
 * switches its colours and hides the manual confirmation link. AddKeywordDialog keeps the typed
 * text and an error message locally and passes the text to onConfirm, which returns null to accept
 * or a message to show.
 */
package com.talsavo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Setup progress lives with the caller: serviceEnabled, batteryUnrestricted and autoStartConfirmed
 * must be recomputed there for the cards to change. expanded only changes spacing, giving 38 dp
 * side and 26 dp top padding instead of 20 dp and 12 dp. onConfirmAutoStart can be reached two
 * ways: the manual link on step 2 and the resume observer below.
 */
@Composable
fun GuideScreen(serviceEnabled: Boolean, batteryUnrestricted: Boolean, autoStartConfirmed: Boolean, expanded: Boolean, onBack: () -> Unit, onOpenAccessibilitySettings: () -> Unit, onOpenBatterySettings: () -> Unit, onOpenAutoStartSettings: () -> Unit, onConfirmAutoStart: () -> Unit, onRequestScreenCapture: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberSaveable keeps the pending flag across activity recreation while the user is away in
    // system settings. With plain remember, a recreation on the way back would drop the flag, and
    // the resume would confirm nothing.
    var awaitingAutoStartReturn by rememberSaveable { mutableStateOf(false) }
    // Mark auto-start as confirmed once the user comes back from the system settings screen.
    DisposableEffect(lifecycleOwner) {
        // The lambda reads awaitingAutoStartReturn through the state delegate when the event
        // arrives. It therefore sees the current value, even though the effect is keyed only on
        // lifecycleOwner and does not restart when the flag changes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && awaitingAutoStartReturn) {
                onConfirmAutoStart()
                // Cleared right after confirming, so a later ordinary resume does not confirm a
                // second time.
                awaitingAutoStartReturn = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose means a replaced owner, or a screen that has left
        // composition, no longer triggers the confirmation.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The body and label styles are copied with FontFamily.Default so the nested MaterialTheme
    // renders them in the platform font. Title, display and headline styles keep whatever family
    // the outer theme supplies.
    val scaledTypography = MaterialTheme.typography.copy(
        bodySmall = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Default),
        bodyMedium = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Default),
        labelLarge = MaterialTheme.typography.labelLarge.copy(fontFamily = FontFamily.Default),
        labelSmall = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Default),
        labelMedium = MaterialTheme.typography.labelMedium.copy(fontFamily = FontFamily.Default),
    )

    // The outer colour scheme is passed through unchanged; only the typography differs inside the
    // guide.
    MaterialTheme(colorScheme = MaterialTheme.colorScheme, typography = scaledTypography) {
        // verticalScroll comes before padding, so the padding is inside the scrolling content and
        // scrolls with it instead of staying fixed around the viewport.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = if (expanded) 38.dp else 20.dp).padding(top = if (expanded) 26.dp else 12.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // The close button at the top end is the only exit this screen offers, and it calls
            // onBack.
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { CloseCircleButton(onClick = onBack) }
            Spacer(Modifier.height(8.dp))
            Surface(shape = RoundedCornerShape(24.dp), color = brown, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top) {
                    Text("ONE-TIME SETUP", color = accent, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(10.dp))
                    Text("让轻跳看见\n「跳过」按钮", color = surfaceWhite, style = MaterialTheme.typography.displayMedium)
                    Spacer(Modifier.height(10.dp))
                    // The subtitle depends on serviceEnabled alone; the other two flags do not
                    // affect the header.
                    Text(
                        if (serviceEnabled) "无障碍服务已开启，可前往系统设置检查状态。" else "系统权限只在本地生效，可随时关闭。",
                        color = Color(0xFFD8C9BE),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(17.dp))
            Text("按顺序完成这4步", fontWeight = FontWeight.SemiBold, color = ink, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // Step 1 shows completed styling only when the caller reports batteryUnrestricted.
            SetupStepCard(
                1, R.drawable.ic_heroicons_battery_100, "电池设置改成「无限制」",
                "系统默认会对后台应用省电，轻跳被挂起后就收不到开屏事件，表现为完全没反应。\n路径：设置 → 应用 → 轻跳 → 耗电管理（部分机型叫「电池」）→ 选择「无限制」，并打开「允许后台活动」。",
                if (batteryUnrestricted) "已完成" else "待设置", batteryUnrestricted, actionText = "打开电池设置", onAction = onOpenBatterySettings,
            )
            Spacer(Modifier.height(12.dp))
            // Step 2 has no system flag to read. Opening settings while unconfirmed arms
            // awaitingAutoStartReturn, so coming back counts as confirmation. Once confirmed,
            // reopening settings does not arm it again. The confirmation text also becomes null,
            // so the card drops the link.
            SetupStepCard(
                2, R.drawable.ic_heroicons_rocket_launch, "允许自启动",
                "应用被系统冻结后，即使无障碍服务已开启也不会执行。\n小米 / Redmi：安全中心 → 应用管理 → 自启动；华为 / 荣耀：手机管家 → 启动管理；OPPO / vivo / 一加：设置 → 应用 → 自启动。找不到就用下方按钮打开应用详情，再进「权限」。",
                if (autoStartConfirmed) "已完成" else "待确认", autoStartConfirmed,
                actionText = if (autoStartConfirmed) "再次打开自启动设置" else "打开自启动设置",
                confirmationActionText = if (autoStartConfirmed) null else "已经开启？标记为已完成",
                onConfirmationAction = onConfirmAutoStart,
                onAction = { if (!autoStartConfirmed) { awaitingAutoStartReturn = true }; onOpenAutoStartSettings() },
            )
            Spacer(Modifier.height(12.dp))
            // Step 3 is the only card that asks for the privacy note.
            SetupStepCard(
                3, R.drawable.ic_heroicons_shield_check, "开启无障碍服务",
                "这是轻跳读取界面文字、点击「跳过」按钮的权限来源。\n路径：设置 → 无障碍 → 已下载的应用 → 打开轻跳开关。",
                if (serviceEnabled) "已开启" else "未开启", serviceEnabled, showPrivacyInfo = true,
                actionText = "打开无障碍设置", onAction = onOpenAccessibilitySettings,
            )
            Spacer(Modifier.height(16.dp))
            // Step 4 always passes done = false and no action. It always shows the pending style
            // plus the two reference images, and nothing on this screen can mark it complete.
            SetupStepCard(
                4, R.drawable.ic_solar_lock_keyhole_minimalistic, "防止后台被系统清理",
                "在多任务界面长按轻跳卡片并选择「锁定」。这一步能减少服务被系统清理。",
                "须手动设置", false, imageResources = listOf(R.drawable.guide_step4_1, R.drawable.guide_step4_2),
            )
        }
    }
}

/**
 * Draws one step from plain arguments and keeps no state. Optional parts appear in a fixed order
 * under the detail text: images, privacy note, action button, confirmation link. Each optional
 * button needs both its text and its callback; if either is null, the button is not drawn.
 */
@Composable
private fun SetupStepCard(
    index: Int, iconRes: Int, title: String, detail: String, statusText: String, done: Boolean,
    showPrivacyInfo: Boolean = false,
    imageResources: List<Int> = emptyList(), actionText: String? = null, confirmationActionText: String? = null,
    onConfirmationAction: (() -> Unit)? = null, onAction: (() -> Unit)? = null,
) {
    // done drives the palette. The border, icon tile, icon tint and step label all switch together
    // between the pending colours and the green ones.
    Surface(shape = RoundedCornerShape(20.dp), color = surfaceWhite, border = BorderStroke(0.6.dp, if (done) greenSoft else line), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(if (done) greenSoft else accentSoft), contentAlignment = Alignment.Center) { Icon(painterResource(iconRes), null, Modifier.size(23.dp), tint = if (done) green else brown) }
                Spacer(Modifier.width(11.dp)); Column(Modifier.weight(1f)) { Text("STEP $index", color = if (done) green else muted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall); Text(title, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }
                Pill(statusText, active = done)
            }
            Spacer(Modifier.height(10.dp)); Text(detail, color = muted, style = MaterialTheme.typography.bodySmall, lineHeight = 20.sp)
            if (imageResources.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                imageResources.forEachIndexed { imageIndex, imageResource ->
                    val painter = painterResource(imageResource)
                    // A painter without a fixed size reports an unspecified size with NaN sides,
                    // which fail the > 0 test. aspectRatio rejects non-positive ratios, so any
                    // such case falls back to a square 1f. Example: a 1080 × 2400 image gives
                    // 0.45, so at 300 dp width it is laid out about 667 dp tall.
                    val imageRatio = painter.intrinsicSize.let { size -> if (size.width > 0f && size.height > 0f) size.width / size.height else 1f }
                    Image(
                        painter = painter,
                        contentDescription = null,
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier.fillMaxWidth().aspectRatio(imageRatio).clip(RoundedCornerShape(12.dp)),
                    )
                    // Spacers go only between images, so two images get one 10 dp gap and nothing
                    // trails the last one.
                    if (imageIndex < imageResources.lastIndex) Spacer(Modifier.height(10.dp))
                }
            }
            if (showPrivacyInfo) {
                Spacer(Modifier.height(10.dp))
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = greenPale,
                    border = BorderStroke(0.6.dp, green.copy(alpha = 0.22f)),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.size(18.dp).background(green, CircleShape), Alignment.Center) { Text("✓", color = Color.White, style = MaterialTheme.typography.labelSmall) }
                        Spacer(Modifier.width(9.dp))
                        Text("轻跳不会读取聊天内容，也不会上传任何信息。仅在检测到已配置的按钮文字时自动点击，其他操作均不执行。所有资源均在您的设备本地处理。", fontWeight = FontWeight.Normal, color = ink, lineHeight = 20.sp, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Both actionText and onAction must be non-null. Steps that pass neither, like step 4,
            // end after their detail or images.
            if (actionText != null && onAction != null) { Spacer(Modifier.height(12.dp)); SecondaryButton(actionText, Modifier.fillMaxWidth(), onClick = onAction) }
            // The link needs the step to be not done as well as non-null text and callback. It
            // disappears once confirmed even if a caller keeps passing the text.
            if (!done && confirmationActionText != null && onConfirmationAction != null) {
                Spacer(Modifier.height(6.dp))
                // clip comes before clickable, so the press ripple follows the rounded shape.
                // padding comes after clickable, so the 9 dp vertical padding is part of the touch
                // target.
                Text(
                    confirmationActionText,
                    color = brown,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onConfirmationAction).padding(vertical = 9.dp),
                )
            }
        }
    }
}

/**
 * onConfirm returns null to accept, which closes the dialog through onDismiss, or an error
 * message, which keeps the dialog open and shows the message under the field. The IME Done key and
 * the add button run this same rule.
 */
@Composable
fun AddKeywordDialog(onDismiss: () -> Unit, onConfirm: (String) -> String?) {
    // value and error use remember, not rememberSaveable, so the typed text resets whenever the
    // dialog leaves composition or the activity is recreated.
    var value by remember { mutableStateOf("") }; var error by remember { mutableStateOf<String?>(null) }; val focusRequester = remember { FocusRequester() }; val focusManager = LocalFocusManager.current
    val suggestions = listOf("关闭", "skip", "3 秒", "5 秒")
    // usePlatformDefaultWidth = false lets the content fill the window, and decorFitsSystemWindows
    // = false lets it draw behind the system bars. That is why the sheet applies its own keyboard
    // and navigation-bar padding and draws its own dimmed backdrop.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.34f)), contentAlignment = Alignment.BottomCenter) {
            // imePadding comes before navigationBarsPadding, and insets consumed by the first are
            // not applied again by the second. With the keyboard open, the sheet sits above the
            // keyboard without the navigation-bar height stacked on top.
            Surface(shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), color = surfaceWhite, tonalElevation = 0.dp, shadowElevation = 24.dp, modifier = Modifier
                .fillMaxWidth()
                .imePadding().navigationBarsPadding()) {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp), verticalArrangement = Arrangement.Top) {
                    Box(Modifier.align(Alignment.CenterHorizontally).width(58.dp).height(5.dp).clip(CircleShape).background(Color(0xFFD8D1C9)))
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) { Text("添加识别关键词", color = ink, style = MaterialTheme.typography.headlineSmall); Text("输入按钮上可能出现的文本，命中后会尝试点击。", color = muted, style = MaterialTheme.typography.bodySmall) }
                        CloseCircleButton(onClick = onDismiss)
                    }
                    Spacer(Modifier.height(20.dp))
                    Text("识别关键词", color = muted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(7.dp))
                    // Every change keeps only the first 16 characters, so longer pasted text is
                    // cut rather than refused, and any edit clears the error. On Done, a null from
                    // onConfirm falls through the elvis to onDismiss, while a message is stored in
                    // error. Focus is cleared in both cases. The placeholder shows only while
                    // value is empty, and the border uses the error colour while error is set.
                    BasicTextField(value = value, onValueChange = { value = it.take(16); error = null }, singleLine = true, cursorBrush = SolidColor(brown), textStyle = TextStyle(color = ink, fontSize = 14.sp, fontFamily = MaterialTheme.typography.bodyMedium.fontFamily), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { onConfirm(value)?.let { error = it } ?: onDismiss(); focusManager.clearFocus() }), modifier = Modifier.fillMaxWidth().focusRequester(focusRequester), decorationBox = { inner -> Box(Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(14.dp)).background(surfaceAlt).border(0.8.dp, if (error == null) lineStrong else coral, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 15.dp)) { if (value.isEmpty()) Text("例如：跳过 3 秒", color = faint, style = MaterialTheme.typography.bodyMedium); inner() } })
                    // The single-space fallback and fixed 20 dp height keep this row's space
                    // reserved, so the layout does not jump when an error appears or clears.
                    Text(error ?: " ", color = coral, style = MaterialTheme.typography.labelSmall, modifier = Modifier.height(20.dp).padding(top = 3.dp))
                    Text("常用建议", color = muted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(8.dp))
                    // A chip replaces the whole field text instead of appending to it and clears
                    // the error. It does not confirm on its own, so the user still presses add or
                    // Done.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { suggestions.forEach { suggestion -> KeywordChip(suggestion) { value = suggestion; error = null } } }
                    Spacer(Modifier.height(18.dp))
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(greenPale).border(0.6.dp, greenSoft, RoundedCornerShape(14.dp)).padding(13.dp), verticalAlignment = Alignment.Top) {
                        Text("i", color = green, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium); Spacer(Modifier.width(9.dp)); Text("建议填写按钮的完整可见文本。过短的关键词可能误触普通页面内容。", color = bodyInk, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(18.dp))
                    // Same accept-or-show-error rule as the Done key, except that focus is not
                    // cleared here.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { SecondaryButton("取消", Modifier.weight(0.55f), onClick = onDismiss); PrimaryButton("添加关键词", Modifier.weight(1f), onClick = { onConfirm(value)?.let { error = it } ?: onDismiss() }) }
                    Spacer(Modifier.height(9.dp)); Text("保存后立即生效，无需重启服务", color = faint, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
    // Keyed on Unit, this runs once after the first composition, when the field's focusRequester
    // is already attached. The field takes focus as the dialog opens and is not refocused on later
    // recompositions.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}
