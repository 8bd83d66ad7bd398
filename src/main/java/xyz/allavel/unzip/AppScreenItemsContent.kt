/*
 * Renders one task row of a lazy list: it takes the item at the given index as an UnzipTask and
 * gives TaskCard callbacks that act on UnzipTasks by that task's id.
 */
package xyz.allavel.unzip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class AppScreenItemsContent(
    private val items: List<Any>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, it: Int) {
        // The item at this index must be an UnzipTask, or the cast throws.
        val task = items[it] as UnzipTask
        // Keyed on task, so each callback keeps its identity across recompositions until the task
        // changes.
        val onCancel = remember(task) { { UnzipTasks.cancel(task.id) } }
        val onRetry = remember(task) { { UnzipTasks.retryWithPassword(task.id, "") } }
        val onRetryWithPassword = remember(task) { { pwd: String -> UnzipTasks.retryWithPassword(task.id, pwd) } }
        val onRemove = remember(task) { { UnzipTasks.remove(task.id) } }
        TaskCard(
            task = task,
            onCancel = onCancel,
            onRetry = onRetry,
            onRetryWithPassword = onRetryWithPassword,
            onRemove = onRemove,
        )
    }
}
