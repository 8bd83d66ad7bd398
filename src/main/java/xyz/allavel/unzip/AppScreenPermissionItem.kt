/*
 * Renders the permission card as a lazy list row; its request callback runs the permission step
 * and then refreshes the shared needPerm flag.
 */
package xyz.allavel.unzip

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AppScreenPermissionItem(
    private val ensurePermission: () -> Boolean,
    private val ctx: Context,
    private val needPerm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val onRequest = remember(ensurePermission, ctx) {
            {
                ensurePermission()
                // The Boolean from ensurePermission is ignored; needPerm is recomputed as the
                // negation of hasStorageAccess(ctx).
                needPerm.value = !hasStorageAccess(ctx)
            }
        }
        PermCard(onRequest = onRequest)
    }
}
