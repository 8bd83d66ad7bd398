/*
 * Tries to create a child folder named folderName.value inside current.value and updates the
 * shared picker state either way. On success current moves into the new folder, revision is
 * incremented, the new-folder input closes and error clears. On failure the input still closes and
 * error takes the exception's message.
 */
package xyz.allavel.unzip

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

@Composable
fun OutputFolderCreateButton(
    current: MutableState<File>,
    folderName: MutableState<String>,
    revision: MutableState<Int>,
    newFolder: MutableState<Boolean>,
    error: MutableState<String?>
) {
    TextButton(
        remember<() -> Unit> {
            {
                // Any exception thrown by createChild goes to onFailure instead of propagating out
                // of the click handler.
                runCatching { OutputFolders.createChild(current.value, folderName.value) }
                    .onSuccess {
                        current.value = it
                        revision.value++
                        newFolder.value = false
                        error.value = null
                    }
                    .onFailure {
                        newFolder.value = false
                        error.value = it.message
                    }
            }
        },
    ) { OutputFolderCreateLabel() }
}
