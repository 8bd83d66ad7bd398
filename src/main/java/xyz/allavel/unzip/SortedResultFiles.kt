/*
 * Lists the children of cur's folder with directories first, since false sorts before true, and
 * each group ordered by lowercase name. A non-directory or unreadable folder, where listFiles
 * returns null, yields an empty list.
 */
package xyz.allavel.unzip

import androidx.compose.runtime.MutableState
import java.io.File

fun sortedResultFiles(cur: MutableState<File>) =
    cur.value.listFiles()
        ?.sortedWith(
            compareBy({ !it.isDirectory }, { it.name.lowercase() })
        )
        ?: emptyList()
