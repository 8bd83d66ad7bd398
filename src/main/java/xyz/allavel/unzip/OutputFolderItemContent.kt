/*
 * Draws one tappable row of a folder list for the item at a given index: a glyph, the folder's
 * name and a trailing chevron. The list and the shared current and error states are fixed at
 * construction, so one instance can render any index. A tap runs an OutputFolderNavigateAction
 * built from that row's file and those states, so the row itself holds no navigation logic.
 */
package xyz.allavel.unzip

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

class OutputFolderItemContent(
    private val items: List<File>,
    private val current: MutableState<File>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be inside items, or this lookup throws IndexOutOfBoundsException.
        val file = items[index]
        // padding comes after clickable in the chain, so the vertical padding lies inside the
        // touch area. The click action is remembered with file as its key, so it is rebuilt only
        // when the file shown at this position changes.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(file) { OutputFolderNavigateAction(file, current, error) }
                )
                .padding(vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                "▱",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 23.sp
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name all width left after the glyph, spacer and chevron; a name
            // longer than two lines ends in an ellipsis.
            Text(
                file.name,
                Modifier.weight(1f),
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
