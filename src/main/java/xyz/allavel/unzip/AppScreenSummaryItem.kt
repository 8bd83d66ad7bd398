/*
 * Renders the home options summary as a lazy list row, passing the output summary, password count
 * and builtins flag through to HomeOptions along with a settings callback that sets shared state.
 */
package xyz.allavel.unzip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AppScreenSummaryItem(
    private val outputSummary: String,
    private val passwordCount: Int,
    private val builtinsEnabled: Boolean,
    private val showSettings: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered with no keys, so one lambda lasts for the row's lifetime and writes to the
        // showSettings captured at first composition.
        val onSettings = remember {
            {
                showSettings.value = true
            }
        }
        HomeOptions(
            outputSummary = outputSummary,
            passwordCount = passwordCount,
            builtinsEnabled = builtinsEnabled,
            onSettings = onSettings,
        )
    }
}
