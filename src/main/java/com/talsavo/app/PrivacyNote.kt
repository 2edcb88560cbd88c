/*
 * Shows a fixed privacy notice: a shield icon beside a column holding a bold headline and a
 * two-line body, both in greenStrong. It takes no parameters and reads no state, so every call
 * draws the same content.
 */
package com.talsavo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PrivacyNote() {
    // Alignment.Top keeps the icon level with the headline when the body text wraps onto several
    // lines.
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // contentDescription is null, so accessibility services skip the icon and read only the
        // two texts.
        Icon(
            painter = painterResource(R.drawable.ic_heroicons_shield_check_outline),
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            tint = green,
        )
        // This gap separates the icon from the text column.
        Spacer(Modifier.width(9.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "只在屏幕中查找关键词",
                color = greenStrong,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(3.dp))
            // The embedded \n starts the second sentence on its own line whatever the available
            // width.
            Text(
                "屏幕内容只在本机识别、不上传；云端只保存账号、会员状态、体验时间与跳过统计。\n关键词、白名单和最近记录只在本机按账号隔离；不会保存屏幕画面或 OCR 文本。",
                color = greenStrong,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
