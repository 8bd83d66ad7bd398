package xyz.allavel.unzip

import android.content.Context
import android.net.Uri

/** Copies the bundled support image to a user-chosen location. */
object AuthorSupport {
    fun saveCode(ctx: Context, destination: Uri) {
        ctx.resources.openRawResource(R.drawable.author_support).use { input ->
            ctx.contentResolver.openOutputStream(destination, "w")?.use(input::copyTo)
                ?: throw IllegalArgumentException("无法写入所选位置")
        }
    }
}
