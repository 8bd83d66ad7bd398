/*
 * Renders the pick card as a lazy list row, passing both pick callbacks straight to PickCard
 * without wrapping them.
 */
package xyz.allavel.unzip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AppScreenPickItem(
    private val onPick: () -> Unit,
    private val onPickFolder: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PickCard(onPick = onPick, onPickFolder = onPickFolder)
    }
}
