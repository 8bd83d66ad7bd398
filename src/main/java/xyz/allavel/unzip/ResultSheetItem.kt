/*
 * Renders one row of a lazy result list for the file at index i: a type marker, the file name and,
 * for regular files only, a formatted size. Tapping the row runs a ResultEntryAction built from
 * that file, the context and the caller's curState.
 */
package xyz.allavel.unzip

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

@Composable
@Suppress("UnusedReceiverParameter")
fun LazyItemScope.ResultSheetItem(
    i: Int,
    items: List<File>,
    ctx: Context,
    curState: MutableState<File>
) {
    val it = items[i]
    // The click handler is remembered with the file and context as keys, so recomposition reuses
    // it until either changes. curState is not a key. Clipping before clickable keeps the ripple
    // inside the rounded corners, and padding after it makes the padded area clickable.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = remember(it, ctx) { ResultEntryAction(it, ctx, curState) })
            .padding(horizontal = 4.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Directories get a blue arrow and everything else a grey dot. The fixed 16dp width keeps
        // names aligned across rows.
        Text(
            if (it.isDirectory) "▸" else "·",
            Modifier.width(16.dp),
            if (it.isDirectory) Blue else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        // weight(1f) gives the name the remaining width, so a long name ellipsizes on one line
        // instead of pushing the size off the row.
        Text(
            it.name,
            Modifier.weight(1f),
            MaterialTheme.colorScheme.onSurface,
            fontSize = 13.5.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // isFile is false for directories and for paths that no longer exist, so those rows show
        // no size.
        if (it.isFile) {
            Spacer(Modifier.width(8.dp))
            Text(
                UnzipTasks.formatSize(it.length()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
    }
}
