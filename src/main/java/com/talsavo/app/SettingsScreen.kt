/*
 * Renders the settings page as one scrolling column of cards built from an AppSnapshot. Controls
 * only report changes through their callbacks; the caller writes the preference and supplies a
 * fresh snapshot, so every selection shown follows the snapshot. Locally this keeps just the
 * loaded app list and whether the reset confirmation is open. launchableApps supplies the
 * whitelist entries and is read on the IO dispatcher when the screen enters composition.
 */
package com.talsavo.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Settings: scan window, match rules, background permissions, diagnostics, account, whitelist, data. */
@Composable
internal fun SettingsScreen(
    snapshot: AppSnapshot,
    repository: PreferencesRepository,
    expanded: Boolean,
    onScanDuration: (Int) -> Unit,
    onRulesChange: (MatchRules) -> Unit,
    onWhitelistChange: (String, Boolean) -> Unit,
    onOpenBatterySettings: () -> Unit,
    onOpenAutoStartSettings: () -> Unit,
    onRequestScreenCapture: () -> Unit,
    onOpenAccountManagement: () -> Unit,
    onClearLogs: () -> Unit,
    onReset: () -> Unit,
) {
    val context = LocalContext.current
    // Starts as an empty list, so the whitelist card is empty until the package query finishes.
    // With no keys, the query runs once per entry into composition.
    val apps by produceState(emptyList<InstalledAppEntry>()) {
        value = withContext(Dispatchers.IO) { launchableApps(context) }
    }
    // Held with remember rather than rememberSaveable, so an open reset dialog closes if the
    // activity is recreated.
    var confirmingReset by remember { mutableStateOf(false) }
    val rules = snapshot.rules
    // Padding grows on expanded layouts. The two padding calls set the horizontal inset and the
    // top and bottom insets separately.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (expanded) 38.dp else 20.dp)
            .padding(top = if (expanded) 30.dp else 18.dp, bottom = 28.dp),
    ) {
        ScreenHeader("SETTINGS / 设置", "设置")
        Spacer(Modifier.height(18.dp))
        SectionCard("检测时长") {
            Text("打开应用后，在这段时间内查找「跳过」按钮。", color = muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            // Integer division: a window of 2500 ms shows as 2 seconds. A value outside MIN..MAX
            // selects no button.
            val seconds = (snapshot.scanWindowMs / 1_000L).toInt()
            // One equal-width radio box per whole second in the allowed range. Tapping a box
            // reports that second count.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (PreferencesRepository.MIN_SCAN_WINDOW_SECONDS..PreferencesRepository.MAX_SCAN_WINDOW_SECONDS).forEach { value ->
                    val selected = value == seconds
                    Box(
                        Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) brown else surfaceAlt)
                            .selectable(selected, role = Role.RadioButton) { onScanDuration(value) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("$value 秒", color = if (selected) surfaceWhite else bodyInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
        SectionCard("匹配规则") {
            SettingRow("完整文字优先", "按钮文字与关键词完全相同时优先点击。") {
                // Each toggle sends a copy of the current rules with one flag inverted, leaving
                // the other rule as it was.
                ToggleSwitch(rules.exactTextFirst) { onRulesChange(rules.copy(exactTextFirst = !rules.exactTextFirst)) }
            }
            SettingRow("忽略大小写", "Skip 与 skip 视为同一个关键词。") {
                ToggleSwitch(rules.ignoreCase) { onRulesChange(rules.copy(ignoreCase = !rules.ignoreCase)) }
            }
        }
        SectionCard("后台运行") {
            SettingRow("电池无限制", "避免系统挂起轻跳。") {
                // The pill reflects only the snapshot. The button below opens the system page, and
                // the new state shows once the snapshot is reloaded.
                Pill(if (snapshot.batteryUnrestricted) "已完成" else "待设置", snapshot.batteryUnrestricted)
            }
            SecondaryButton("打开电池设置", Modifier.fillMaxWidth(), onClick = onOpenBatterySettings)
            Spacer(Modifier.height(6.dp))
            SettingRow("允许自启动", "避免应用被系统冻结。") {
                Pill(if (snapshot.autoStartConfirmed) "已完成" else "待确认", snapshot.autoStartConfirmed)
            }
            SecondaryButton("打开自启动设置", Modifier.fillMaxWidth(), onClick = onOpenAutoStartSettings)
        }
        SectionCard("屏幕识别") {
            // The start button is hidden while capture runs, and this card offers no stop control.
            val active = ScreenCaptureBridge.isActive()
            SettingRow("录屏识别", "应用禁止截图时，用录屏画面识别「跳过」。") { Pill(if (active) "运行中" else "未开启", active) }
            if (!active) SecondaryButton("开启录屏识别", Modifier.fillMaxWidth(), onClick = onRequestScreenCapture)
            Spacer(Modifier.height(10.dp))
            Text("最近一次识别诊断", color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            val diagnostic = snapshot.lastDiagnostic
            // A null diagnostic shows a placeholder. Otherwise the monospace box is capped at 220
            // dp high and scrolls on its own inside the page scroll.
            if (diagnostic == null) {
                Text("暂无诊断记录", color = muted, style = MaterialTheme.typography.bodySmall)
            } else {
                // Timestamp formatting is left to the repository.
                Text("${diagnostic.packageName} · ${repository.formatTime(diagnostic.timestamp)}", color = muted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
                Text(
                    diagnostic.snapshot,
                    color = bodyInk,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(surfaceAlt)
                        .verticalScroll(rememberScrollState())
                        .padding(10.dp),
                )
            }
        }
        SectionCard("账号") {
            SecondaryButton("账号与会员", Modifier.fillMaxWidth(), onClick = onOpenAccountManagement)
        }
        SectionCard("应用白名单") {
            Text("开启的应用不会被自动跳过。", color = muted, style = MaterialTheme.typography.bodySmall)
            // One row per launchable app. The switch sends the inverse of whether the package is
            // in the whitelist set now.
            apps.forEach { app ->
                SettingRow(app.label, app.packageName) {
                    val listed = app.packageName in snapshot.whitelistedPackages
                    ToggleSwitch(listed) { onWhitelistChange(app.packageName, !listed) }
                }
            }
        }
        SectionCard("数据") {
            SecondaryButton("清空跳过记录", Modifier.fillMaxWidth(), onClick = onClearLogs)
            Spacer(Modifier.height(8.dp))
            // Reset goes through a confirmation dialog, while clearing the skip log acts at once.
            SecondaryButton("恢复默认设置", Modifier.fillMaxWidth()) { confirmingReset = true }
        }
        PrivacyCard(expanded)
    }
    // Drawn after the column, outside the scroll. Confirming closes the dialog before the reset
    // callback runs.
    if (confirmingReset) {
        AlertDialog(
            onDismissRequest = { confirmingReset = false },
            containerColor = surfaceWhite,
            title = { Text("恢复默认设置？", color = ink) },
            text = { Text("关键词、白名单、匹配规则与本机记录将被清除。", color = muted) },
            confirmButton = { PrimaryButton("恢复", Modifier.width(88.dp)) { confirmingReset = false; onReset() } },
            dismissButton = { SecondaryButton("取消", Modifier.width(88.dp)) { confirmingReset = false } },
        )
    }
}

/** Launchable apps other than this one, one entry per package, sorted by label. */
private fun launchableApps(context: Context): List<InstalledAppEntry> {
    // Lists every activity matching MAIN with the LAUNCHER category, with no flags. distinctBy
    // keeps the first entry per package, so an app with two launcher activities appears once under
    // the first label. sortedBy compares labels as plain strings, so the order is case-sensitive
    // by character code.
    val pm = context.packageManager
    return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { InstalledAppEntry(it.loadLabel(pm).toString(), it.activityInfo.packageName) }
        .filter { it.packageName != context.packageName }
        .distinctBy { it.packageName }
        .sortedBy { it.label }
}
