/*
 * Draws a header link's contents inside a row: the label text, a 5 dp gap, and then a 12 dp
 * external-link icon, both in the surface-variant color.
 */
package xyz.allavel.unzip

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HeaderLinkContent(
    private val label: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // maxLines = 1 keeps a long label on a single line.
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        Spacer(Modifier.width(5.dp))
        // The null content description marks the icon as decorative, so screen readers announce
        // only the label; its tint is the label color at 65% alpha.
        Icon(
            painterResource(R.drawable.ic_external_link),
            null,
            Modifier.size(12.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
        )
    }
}
