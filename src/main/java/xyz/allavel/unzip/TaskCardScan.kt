/*
 * Fetches the folder apps for a path on the IO dispatcher, then stores them in the caller's state
 * back on the calling context.
 */
package xyz.allavel.unzip

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun taskCardScan(
    ctx: Context,
    path: String,
    folderApps: MutableState<List<ResultOpener.FolderApp>>,
    findingManagers: MutableState<Boolean>
) {

    val apps = withContext(Dispatchers.IO) {

        ResultOpener.folderApps(ctx, File(path))
    }
    folderApps.value = apps
    // Set after the list, so if the lookup throws, the flag stays true.
    findingManagers.value = false
}
