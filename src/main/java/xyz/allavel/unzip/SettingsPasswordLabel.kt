/*
 * Shows a saved password on a single 12sp line, capped at 210dp wide and cut with an ellipsis
 * instead of wrapping.
 */
package xyz.allavel.unzip

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsPasswordLabel(password: String) {

    Text(
        password,
        modifier = Modifier.widthIn(max = 210.dp),
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
