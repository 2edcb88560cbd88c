/*
 * Draws a 22 dp user glyph tinted ink, centred in a Box that sizes itself to the icon.
 */
package com.talsavo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun UserIcon() {
    Box(contentAlignment = Alignment.Center) {
        // A null contentDescription marks the icon as decorative, so screen readers announce
        // nothing for it.
        Icon(
            painter = painterResource(R.drawable.ic_heroicons_user),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = ink,
        )
    }
}
