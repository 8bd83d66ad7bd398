/*
 * Row label for a storage choice: index 0 shows the first fixed Chinese label, and every other
 * index shows the second.
 */
package xyz.allavel.unzip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class OutputFolderTextItem(
    private val index: Int,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (index == 0) "手机存储" else "存储卡", fontSize = 12.sp)
    }
}
