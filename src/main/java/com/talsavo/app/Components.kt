/*
 * Shared Compose pieces for the app's screens: a status pill, filled and outlined buttons, a
 * switch, a lock icon, a close button, a keyword chip and two full-width cards. None of them holds
 * state. Flags such as active, enabled or checked arrive as parameters, and taps go back through
 * callbacks, so the caller owns every value and recomposes with new ones. Modifier order is part
 * of how each piece looks. The clip comes before the background so the fill follows the shape, and
 * the padding comes last so it sits inside the coloured area.
 */
package com.talsavo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A small status label: green while active, muted otherwise. */
@Composable
internal fun Pill(text: String, active: Boolean) {
    // When active, the border takes the same colour as the background, so the outline blends in.
    // When inactive, it draws a visible line around the muted fill.
    Text(
        text,
        color = if (active) greenStrong else muted,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (active) greenSoft else surfaceAlt)
            .border(0.6.dp, if (active) greenSoft else line, CircleShape)
            .padding(horizontal = 9.dp, vertical = 3.dp),
    )
}

/**
 * The caller's modifier comes first, so a width from the caller, such as fillMaxWidth or weight,
 * joins the fixed 48dp height. When disabled, the fill turns lineStrong and clickable(enabled =
 * false) ignores taps.
 */
@Composable
internal fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Clickable comes after clip, so the press ripple stays inside the 14dp rounded corners.
    Box(
        modifier
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) brown else lineStrong)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label stays surfaceWhite in both states; only the fill marks the disabled case.
        Text(text, color = surfaceWhite, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * This is the outlined counterpart of PrimaryButton and is 2dp shorter. When disabled, it greys
 * the fill, the border and the label together.
 */
@Composable
internal fun SecondaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The border repeats the 14dp shape so the outline matches the clipped corners.
    Box(
        modifier
            .height(46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) accentSoft else surfaceAlt)
            .border(0.6.dp, if (enabled) accent else line, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) brown else faint, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
}

/** An on/off switch; the thumb sits right and the track is green while on. */
@Composable
internal fun ToggleSwitch(checked: Boolean, onToggle: () -> Unit) {
    // The new value from toggleable is thrown away and onToggle is called either way, so the
    // caller decides what a tap means. Padding comes after toggleable, so the whole 44×26 track
    // takes touches.
    Box(
        Modifier
            .width(44.dp)
            .height(26.dp)
            .clip(CircleShape)
            .background(if (checked) green else lineStrong)
            .toggleable(value = checked, role = Role.Switch, onValueChange = { onToggle() })
            .padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The 3dp padding on each side leaves a 38×20 inner box. The 20dp thumb fills its height
        // and moves 18dp between the start and end alignment.
        Box(Modifier.size(20.dp).clip(CircleShape).background(surfaceWhite))
    }
}

@Composable
internal fun LockMark(color: Color, modifier: Modifier = Modifier) {
    // The icon carries its own fixed content description, so screen readers announce it even
    // without a nearby label.
    Icon(painterResource(R.drawable.ic_solar_lock_keyhole_minimalistic), contentDescription = "已锁定", modifier = modifier, tint = color)
}

@Composable
internal fun CloseCircleButton(onClick: () -> Unit) {
    // The × glyph alone gives screen readers no useful name, so the semantics block adds a content
    // description to the 34dp circle.
    Box(
        Modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(surfaceAlt)
            .border(0.6.dp, line, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "关闭" },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is plain text centred in the circle rather than an icon resource.
        Text("×", color = bodyInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
internal fun KeywordChip(text: String, onClick: () -> Unit) {
    // Clickable comes before padding, so the padded area around the keyword is tappable too.
    Text(
        text,
        color = brown,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .clip(CircleShape)
            .background(accentSoft)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** The privacy note in a green card; expanded (wide layout) gives it more room. */
@Composable
internal fun PrivacyCard(expanded: Boolean = false) {
    // The Surface draws the green card and a border at 22% alpha of green.
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = greenPale,
        border = BorderStroke(0.6.dp, green.copy(alpha = 0.22f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Expanded adds 6dp of padding around the note; otherwise the note sits flush inside the
        // card.
        Box(Modifier.padding(if (expanded) 6.dp else 0.dp)) { PrivacyNote() }
    }
}

/** Points to the setup guide when taps don't happen. */
@Composable
internal fun TipCard(onOpenGuide: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = surfaceWhite,
        border = BorderStroke(0.6.dp, line),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            Text("没有自动点击？", color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text("先确认无障碍服务已开启、电池设置为无限制，并允许自启动。", color = muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth()) {
                // The Row supplies the RowScope that weight needs; with weight(1f) the button
                // spans the card's full width.
                SecondaryButton("查看设置指引", Modifier.weight(1f), onClick = onOpenGuide)
            }
        }
    }
}
