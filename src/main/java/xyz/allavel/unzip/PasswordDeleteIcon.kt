/*
 * Draws a 14dp close icon whose content description joins a fixed label with the password, so each
 * delete button is announced with its own password.
 */
package xyz.allavel.unzip

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PasswordDeleteIcon(password: String) {

    Icon(
        Icons.Filled.Close, "删除密码 ${password}", Modifier.size(14.dp)
    )
}
