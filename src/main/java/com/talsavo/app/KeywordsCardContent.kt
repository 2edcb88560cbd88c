/*
 * Fills a card's column with a heading, a 7 dp gap and a single KeywordRow built from three fixed
 * strings.
 */
package com.talsavo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * As a ColumnScope extension it can only be called inside a Column, which stacks these children
 * vertically.
 */
@Composable
internal fun ColumnScope.KeywordsCardContent() {
    Text("默认关键词", color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(7.dp))
    KeywordRow("跳过", "简体中文", "启用")
}
