/*
 * Handles a tap on a result entry. A directory becomes the new current folder in cur. Any other
 * file goes to ResultOpener.openFile, and when that returns false a short toast says no app can
 * open the file, naming it.
 */
package xyz.allavel.unzip

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

class ResultEntryAction(
    private val f: File,
    private val ctx: Context,
    private val cur: MutableState<File>
) : () -> Unit {
    override fun invoke() {
        if (f.isDirectory) {
            cur.value = f
        } else if (!ResultOpener.openFile(ctx, f)) {
            Toast.makeText(ctx, "没有能打开 ${f.name} 的应用", Toast.LENGTH_SHORT).show()
        }
    }
}
