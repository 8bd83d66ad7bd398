/*
 * A click action that sets the shared current directory to dir and clears the shared error
 * message.
 */
package xyz.allavel.unzip

import androidx.compose.runtime.MutableState
import java.io.File

internal class OutputFolderNavigateAction(
    private val dir: File,
    private val current: MutableState<File>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { current.value = dir; error.value = null }
}
