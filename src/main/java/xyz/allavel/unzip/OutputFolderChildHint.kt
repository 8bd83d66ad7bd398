/*
 * Renders one lazy-list item whose hint depends only on whether the children result succeeded.
 * Success says the folder has no subfolders and can be chosen or a new one created. Failure says
 * the folder can't be read and asks the user to go back or pick another place.
 */
package xyz.allavel.unzip

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

class OutputFolderChildHint(
    private val children: Result<List<File>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Neither the list contents nor the failure's exception is read, so any success, even a
        // non-empty one, shows the "no subfolders" text.
        Text(
            if (children.isSuccess) "此目录没有子文件夹，可直接选择或新建。"
            else "此目录无法读取，请返回或选择其他位置。",
            modifier = Modifier.padding(vertical = 20.dp),
            fontSize = 12.sp
        )
    }
}
