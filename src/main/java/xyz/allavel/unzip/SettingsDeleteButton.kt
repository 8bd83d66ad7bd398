/*
 * Shows a 48dp delete button that removes one custom password from Prefs and then reloads the
 * caller's password list from Prefs.
 */
package xyz.allavel.unzip

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SettingsDeleteButton(
    ctx: Context,
    password: String,
    customPasswords: MutableState<List<String>>
) {

    IconButton(
        onClick = {
            Prefs.removeCustomPassword(ctx, password)
            customPasswords.value = Prefs.customPasswords(ctx)
        },
        modifier = Modifier.size(48.dp)
    ) {

        PasswordDeleteIcon(password)
    }
}
