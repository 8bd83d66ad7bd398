/*
 * Disposal result for a DisposableEffect that unregisters the preference change listener when the
 * effect leaves composition or restarts on changed keys.
 */
package xyz.allavel.unzip

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}
