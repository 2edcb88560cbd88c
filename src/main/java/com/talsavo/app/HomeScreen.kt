/*
 * Draws the home screen from an AppSnapshot and reads two extra values from the repository: the
 * last-seen log id and the weekly skip count. Both are keyed on snapshot.logs, so they are read
 * again only when the log list changes. After composition, an effect stores the newest log id as
 * seen. For that reason, the "new" pills compare against the id stored before this list appeared.
 * Apart from that write, every tap goes out through the callbacks. AccessCard turns the access
 * status into a title, a detail line and a state pill.
 */
package com.talsavo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Home: the service switch, access state, counters, the default keyword and the recent log. Log
 * entries newer than the last seen one are marked new once, then the log counts as seen.
 */
@Composable
internal fun HomeScreen(
    snapshot: AppSnapshot,
    repository: PreferencesRepository,
    expanded: Boolean,
    onToggleService: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenKeywords: () -> Unit,
    onClearLogs: () -> Unit,
    onOpenAccountManagement: () -> Unit,
) {
    // This is read during composition, before the effect below runs, so it still holds the
    // previous mark. Example: the stored id is 5 and the logs have ids 7, 6 and 5, so entries 7
    // and 6 show the pill. The effect then stores 7, but the pills stay until the list changes.
    // With a new list of 8, 7 and 6, only 8 is new.
    val lastSeenLogId = remember(snapshot.logs) { repository.lastSeenLogId() }
    // The weekly count comes from the repository rather than the snapshot, so it is refreshed only
    // when the log list changes.
    val weeklySkips = remember(snapshot.logs) { repository.weeklyCount() }
    LaunchedEffect(snapshot.logs) {
        // maxOfOrNull gives null for an empty list, so nothing is marked. Taking the highest id
        // means the order of the list does not matter.
        snapshot.logs.maxOfOrNull { it.id }?.let { repository.markLogsSeen(it) }
    }
    // Padding comes after verticalScroll, so the margins scroll with the content. The horizontal
    // margin grows from 20dp to 38dp on wide layouts.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (expanded) 38.dp else 20.dp)
            .padding(top = if (expanded) 30.dp else 18.dp, bottom = 28.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { ScreenHeader("HOME / 首页", "轻跳") }
            // The round account button opens the same account-management callback as the Pro
            // purchase button in AccessCard.
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(surfaceWhite)
                    .border(0.6.dp, line, CircleShape)
                    .clickable(role = Role.Button, onClick = onOpenAccountManagement)
                    .semantics { contentDescription = "账号" },
                contentAlignment = Alignment.Center,
            ) { UserIcon() }
        }
        Spacer(Modifier.height(18.dp))
        SectionCard("无障碍服务") {
            // The switch shows snapshot.serviceEnabled as it stands and does not flip it locally;
            // onToggleService decides the outcome.
            SettingRow(
                if (snapshot.serviceEnabled) "已开启" else "未开启",
                if (snapshot.serviceEnabled) "打开其他应用时，轻跳会自动点击「跳过」。" else "开启后才能自动跳过开屏广告，点开关查看设置指引。",
            ) { ToggleSwitch(snapshot.serviceEnabled, onToggleService) }
        }
        AccessCard(snapshot.accessStatus, onOpenAccountManagement)
        // With weight(1f) on each tile, the three tiles share the width equally with 10dp gaps.
        // Two counts come from the snapshot; the weekly one comes from the repository read above.
        Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile("本月跳过", snapshot.monthlySkips, Modifier.weight(1f))
            StatTile("累计跳过", snapshot.totalSkips, Modifier.weight(1f))
            StatTile("近 7 天", weeklySkips, Modifier.weight(1f))
        }
        SectionCard(null) {
            KeywordsCardContent()
            Spacer(Modifier.height(8.dp))
            SecondaryButton("管理关键词", Modifier.fillMaxWidth(), onClick = onOpenKeywords)
        }
        SectionCard("最近记录") {
            // With no logs, only this message shows, because the loop below draws nothing.
            if (snapshot.logs.isEmpty()) {
                Text("还没有跳过记录", color = muted, style = MaterialTheme.typography.bodySmall)
            }
            snapshot.logs.forEachIndexed { index, entry ->
                Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(entry.appName, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                        Text("命中「${entry.keyword}」 · ${repository.formatTime(entry.timestamp)}", color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                    // The comparison is strictly greater, so the entry whose id equals the stored
                    // mark is not new.
                    if (entry.id > lastSeenLogId) Pill("新", true)
                }
                // Dividers go only between rows. With three entries, indices 0 and 1 get one and
                // the last row does not.
                if (index < snapshot.logs.lastIndex) HorizontalDivider(color = line)
            }
            // The clear button appears only when there is something to clear.
            if (snapshot.logs.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                SecondaryButton("清空记录", Modifier.fillMaxWidth(), onClick = onClearLogs)
            }
        }
        TipCard(onOpenGuide)
    }
}

/** Trial or membership state; an expired trial stops automation until Pro is bought. */
@Composable
private fun AccessCard(status: AccessStatus, onOpenAccountManagement: () -> Unit) {
    // With no else branch, the when expression must name every AccessKind, so a new kind will not
    // compile until it gets a title and detail here.
    val (title, detail) = when (status.kind) {
        AccessKind.TRIAL_NOT_STARTED -> "体验未开始" to "首次自动跳过后开始 3 天免费体验。"
        AccessKind.TRIAL_ACTIVE -> "免费体验中" to LicenseManager.remainingText(status.trialEndsAt)
        AccessKind.TRIAL_EXPIRED -> "体验已结束" to "自动跳过已停止，开通 Pro 后继续使用。"
        AccessKind.PRO -> "Pro 会员" to status.entitlement.expiresAt.let {
            // A null or blank expiry goes to entitlementExpiryText as is, with no prefix. Any
            // other value is formatted and prefixed.
            if (it.isNullOrBlank()) entitlementExpiryText(it) else "有效期至 ${entitlementExpiryText(it)}"
        }
    }
    SectionCard("使用权限") {
        // The pill follows canAutomate directly rather than the kind, so it reads the status's own
        // flag.
        SettingRow(title, detail) { Pill(if (status.canAutomate) "可用" else "已停止", status.canAutomate) }
        // Only an expired trial offers the purchase button; the other kinds show text only.
        if (status.kind == AccessKind.TRIAL_EXPIRED) {
            Spacer(Modifier.height(8.dp))
            PrimaryButton("开通 Pro", Modifier.fillMaxWidth(), onClick = onOpenAccountManagement)
        }
    }
}

@Composable
private fun StatTile(label: String, value: Int, modifier: Modifier) {
    // The caller's modifier comes first, so its weight sets the tile's width before the clip, fill
    // and padding.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(accentSoft)
            .padding(vertical = 14.dp, horizontal = 12.dp),
    ) {
        Text("$value", color = brown, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineMedium)
        Text(label, color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
