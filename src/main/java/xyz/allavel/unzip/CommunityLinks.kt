/*
 * Holds fixed project links and the group number, and opens a link or copies the number. Each
 * action shows a Toast and returns false instead of throwing when it fails.
 */
package xyz.allavel.unzip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Community and project links, and the group number. */
object CommunityLinks {
    const val GROUP_NUMBER = "123456789"
    const val SITE_URL = ""
    const val GITHUB_URL = "https://github.com/example-dev/example-project"
    const val GROUP_URL = ""

    fun viewIntent(url: String): Intent {
        // Only the three link constants pass; any other url throws IllegalArgumentException, which
        // open turns into a Toast and false.
        require(url in setOf(SITE_URL, GITHUB_URL, GROUP_URL))
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer.
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Returns true only if startActivity did not throw, for example when no app can handle the
     * intent.
     */
    fun open(ctx: Context, url: String): Boolean = try {
        ctx.startActivity(viewIntent(url))
        true
    } catch (_: Exception) {
        // The group link gets its own fallback text, which includes the group number.
        val message = if (url == GROUP_URL) {
            "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u9080\u8bf7\u9875\uff0c\u8bf7\u5728 QQ \u4e2d\u641c\u7d22\u7fa4\u53f7 123456789"
        } else "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u94fe\u63a5\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
        false
    }

    fun copyGroup(ctx: Context): Boolean = try {
        // A null service makes this cast throw, and the catch below reports that failure.
        val manager = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText("", GROUP_NUMBER))
        Toast.makeText(ctx, "\u7fa4\u53f7\u5df2\u590d\u5236\uff1a123456789", Toast.LENGTH_SHORT).show()
        true
    } catch (_: Exception) {
        Toast.makeText(ctx, "\u590d\u5236\u5931\u8d25\uff0c\u8bf7\u624b\u52a8\u590d\u5236\u7fa4\u53f7\uff1a123456789", Toast.LENGTH_LONG).show()
        false
    }
}
