/*
 * Renders the keywords settings page as one vertically scrolling Compose column, driven entirely
 * by an AppSnapshot, a layout flag and four callbacks. The expanded flag chooses between two
 * layouts. The wide one is a two-column Row, with the helper, default and custom keyword cards on
 * the left beside a tip card. The compact one stacks the cards and adds an inline warning row.
 * Custom keyword editing is shown only when snapshot.accessStatus.kind equals AccessKind.PRO. The
 * screen keeps no keyword state of its own: toggles, deletions and additions go up through the
 * callbacks, and the list changes only when a new snapshot is passed in.
 */
package com.talsavo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun KeywordsScreen(
  snapshot: AppSnapshot,
  expanded: Boolean,
  onToggleKeyword: (String) -> Unit,
  onDeleteKeyword: (String) -> Unit,
  onOpenGuide: () -> Unit,
  onAddKeyword: () -> Unit,
) {
  // The scroll state is remembered across recompositions, so the scroll position survives each new
  // snapshot. The whole page scrolls as one block.
  val pageScrollState = rememberScrollState()
  // The two padding modifiers stack: the first sets the sides and the second adds top and bottom
  // inside it. Expanded gives 38dp sides and 30dp top, compact gives 20dp and 18dp, and both give
  // 28dp at the bottom.
  Column(
    Modifier
      .fillMaxSize()
      .verticalScroll(pageScrollState)
      .padding(horizontal = if (expanded) 38.dp else 20.dp, vertical = 0.dp)
      .padding(top = if (expanded) 30.dp else 18.dp, bottom = 28.dp),
  ) {
    Column {
      Text("KEYWORDS / 关键词", color = brown, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
      Spacer(Modifier.height(5.dp))
      Text("识别关键词", color = ink, style = MaterialTheme.typography.headlineLarge)
    }
    Spacer(Modifier.height(18.dp))
    if (expanded) {
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        // The weights split the width left after the 20dp gap. For example, 1.35 / (1.35 + 0.8)
        // gives the left column about 63% and the tip column about 37%.
        Column(Modifier.weight(1.35f)) {
          HelperCard()
          Spacer(Modifier.height(16.dp))
          DefaultKeywordsCard()
          Spacer(Modifier.height(16.dp))
          // unlocked is worked out from the snapshot at each composition. The same comparison is
          // repeated in the compact branch, so any change to the access rule must be made in both
          // places.
          CustomKeywordsCard(snapshot, unlocked = snapshot.accessStatus.kind == AccessKind.PRO, onToggleKeyword = onToggleKeyword, onDeleteKeyword = onDeleteKeyword, onAddKeyword = onAddKeyword)
        }
        Column(Modifier.weight(0.8f)) {
          TipCard(onOpenGuide)
        }
      }
      Spacer(Modifier.height(16.dp))
      // Only this call passes expanded = true; the compact call below relies on PrivacyCard's
      // default argument.
      PrivacyCard(expanded = true)
    } else {
      HelperCard()
      Spacer(Modifier.height(16.dp))
      DefaultKeywordsCard()
      Spacer(Modifier.height(16.dp))
      CustomKeywordsCard(snapshot, unlocked = snapshot.accessStatus.kind == AccessKind.PRO, onToggleKeyword = onToggleKeyword, onDeleteKeyword = onDeleteKeyword, onAddKeyword = onAddKeyword)
      Spacer(Modifier.height(16.dp))
      // This warning row exists only in the compact layout; the expanded layout shows TipCard in
      // its right column instead.
      Row(
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(18.dp))
          .background(accentSoft)
          .padding(15.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // contentDescription is null, so the icon is treated as decorative and only the two texts
        // beside it carry meaning for accessibility services.
        Box(Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.52f)), contentAlignment = Alignment.Center) {
          Icon(painterResource(R.drawable.ic_heroicons_exclamation_circle), contentDescription = null, modifier = Modifier.size(20.dp), tint = brown)
        }
        Spacer(Modifier.width(12.dp))
        Column {
          Text("短词更容易误触", color = brown, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
          Text("如遇普通页面误点，优先添加完整按钮文案，而不是单个字。", color = Color(0xFF806B5A), style = MaterialTheme.typography.bodySmall)
        }
      }
      Spacer(Modifier.height(16.dp))
      PrivacyCard()
    }
  }
}

/**
 * A static banner with no parameters, used at the top of both layouts.
 */
@Composable
private fun HelperCard() {
  Row(
    Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(18.dp))
      .background(accentSoft)
      .padding(15.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(Modifier.size(42.dp).clip(RoundedCornerShape(13.dp)).background(Color.White.copy(alpha = 0.55f)), contentAlignment = Alignment.Center) {
      Icon(painterResource(R.drawable.ic_heroicons_cursor_arrow_rays), contentDescription = null, modifier = Modifier.size(23.dp), tint = brown)
    }
    Spacer(Modifier.width(13.dp))
    Column {
      Text("命中文本，就会尝试点击", color = brown, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
      Text("默认关键词始终保持启用，自定义词在 Pro 授权后可增删。", color = Color(0xFF806B5A), style = MaterialTheme.typography.bodySmall)
    }
  }
}

@Composable
private fun DefaultKeywordsCard() {
  // The default keywords are fixed rows written into the code, not read from the snapshot. They
  // have no toggle or delete control, so nothing on this screen can disable them.
  CardShell {
    Text("默认关键词", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(10.dp))
    KeywordRow("添加本机", "中文", "默认")
    KeywordRow("選択して端末を追加", "日本語", "默认")
    KeywordRow("이 기기 추가", "한국어", "默认")
  }
}

/**
 * Has three outcomes: a locked panel when unlocked is false, a placeholder for an empty list, or
 * one row per custom keyword. The last two are followed by a hint and the add button.
 */
@Composable
private fun CustomKeywordsCard(
  snapshot: AppSnapshot,
  unlocked: Boolean,
  onToggleKeyword: (String) -> Unit,
  onDeleteKeyword: (String) -> Unit,
  onAddKeyword: () -> Unit,
) {
  CardShell {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
      Text("自定义关键词", color = if (unlocked) ink else faint, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
      if (unlocked) {
        // The count covers every custom keyword, enabled or disabled. For example, two enabled and
        // one disabled keyword show 3.
        Pill("${snapshot.customKeywords.size} 个", false)
      }
    }
    Spacer(Modifier.height(7.dp))
    // In the locked branch no toggle, delete or add control is composed, so none of the three
    // callbacks can fire.
    if (!unlocked) {
      Column(
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(16.dp))
          .background(surfaceAlt)
          .border(0.6.dp, line, RoundedCornerShape(16.dp))
          .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Box(Modifier.size(48.dp).clip(CircleShape).background(Color(0xFFE4DFD8)), contentAlignment = Alignment.Center) {
          LockMark(muted, Modifier.size(25.dp))
        }
        Spacer(Modifier.height(9.dp))
        Text("Pro 授权后解锁", color = muted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(3.dp))
        Text("当前账号开通 Pro 后即可解锁自定义关键词。", color = faint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        Text("Pro 授权跟随账号，请由管理员为当前账号开通。", color = faint, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
      }
    } else {
      if (snapshot.customKeywords.isEmpty()) {
        Box(Modifier.fillMaxWidth().height(76.dp), contentAlignment = Alignment.Center) {
          Text("还没有自定义关键词", color = muted, style = MaterialTheme.typography.bodySmall)
        }
      } else {
        // Rows hand keyword.id, not keyword.text, to the callbacks, so two keywords with identical
        // text are still toggled or deleted separately.
        snapshot.customKeywords.forEachIndexed { index, keyword ->
          Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the keyword text all width not taken by the status label, the
            // switch and the delete box. A disabled keyword is drawn in faint instead of ink.
            Text(keyword.text, Modifier.weight(1f), color = if (keyword.enabled) ink else faint, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(if (keyword.enabled) "自定义" else "已停用", color = muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(10.dp))
            // ToggleSwitch is handed the current enabled value and only reports the tap. The
            // displayed state changes only after the caller supplies a snapshot with the updated
            // flag.
            ToggleSwitch(keyword.enabled) { onToggleKeyword(keyword.id) }
            Spacer(Modifier.width(8.dp))
            // A tap on this box calls onDeleteKeyword straight away; this code has no confirmation
            // step.
            Box(
              Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(coralSoft).clickable { onDeleteKeyword(keyword.id) },
              contentAlignment = Alignment.Center,
            ) {
              Text("×", color = coral, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            }
          }
          // Dividers go only between rows. With three keywords, indices 0 and 1 get one, and index
          // 2, the lastIndex, does not.
          if (index < snapshot.customKeywords.lastIndex) {
            HorizontalDivider(color = line)
          }
        }
      }
      Spacer(Modifier.height(9.dp))
      Text("建议填写按钮上完整可见的文本。", color = faint, style = MaterialTheme.typography.labelSmall)
      Spacer(Modifier.height(10.dp))
      // The button only calls onAddKeyword; no keyword text is collected on this screen.
      PrimaryButton("＋ 添加关键词", Modifier.fillMaxWidth(), onClick = onAddKeyword)
    }
  }
}

/**
 * Each default keyword row is 48dp high. The locale column has a fixed 92dp width, so the status
 * pills line up in one column however long each word is.
 */
@Composable
fun KeywordRow(word: String, locale: String, status: String) {
  Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(word, Modifier.weight(1f), color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Text(locale, Modifier.width(92.dp), color = muted, style = MaterialTheme.typography.bodySmall)
    Pill(status, true)
  }
}

/**
 * Wraps content in a rounded, bordered surface. The ColumnScope receiver lets callers use
 * column-only modifiers such as alignment and weights.
 */
@Composable
private fun CardShell(content: @Composable ColumnScope.() -> Unit) {
  Surface(
    Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(20.dp),
    color = surfaceWhite,
    border = BorderStroke(0.6.dp, line),
  ) {
    // The 16dp padding is applied inside the Surface, so the border and rounded corners sit at the
    // card's edge while the contents are inset.
    Column(Modifier.padding(16.dp), content = content)
  }
}
