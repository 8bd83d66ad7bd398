/*
 * Gathers content and file URIs from incoming intents, keeps read access to them, lists candidate
 * files from a picked folder, and supplies a document-picker contract. collect accepts only the
 * listed actions and merges intent data, EXTRA_STREAM (single value, iterable or array) and clip
 * data into one ordered list without duplicates. The picker's result intent is relabelled as
 * ACTION_OPEN_DOCUMENT so it passes collect's action filter. folderFiles raises an error for an
 * unreadable folder or more than 2000 entries.
 */
package xyz.allavel.unzip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.documentfile.provider.DocumentFile

object IncomingFiles {
    private val allowed = setOf(
        Intent.ACTION_VIEW,
        Intent.ACTION_SEND,
        Intent.ACTION_SEND_MULTIPLE,
        Intent.ACTION_GET_CONTENT,
        Intent.ACTION_OPEN_DOCUMENT,
    )

    fun collect(intent: Intent?): List<Uri> {
        if (intent == null || intent.action !in allowed) return emptyList()
        // A linked set keeps first-seen order while dropping a URI that appears in several places,
        // such as both intent data and clip data.
        val out = linkedSetOf<Uri>()
        fun add(value: Any?) {
            val uri = when (value) {
                is Uri -> value
                is String -> runCatching { Uri.parse(value) }.getOrNull()
                else -> null
            }
            // The scheme is compared case-insensitively; null values, unparsable strings and other
            // schemes such as http are dropped without error.
            if (uri?.scheme?.lowercase() in setOf("content", "file")) out += uri!!
        }
        add(intent.data)
        @Suppress("DEPRECATION")
        val stream = runCatching { intent.extras?.get(Intent.EXTRA_STREAM) }.getOrNull()
        when (stream) {
            is Iterable<*> -> stream.forEach(::add)
            is Array<*> -> stream.forEach(::add)
            else -> add(stream)
        }
        intent.clipData?.let { clip ->
            repeat(clip.itemCount) { add(clip.getItemAt(it).uri) }
        }
        return out.toList()
    }

    fun retainReadAccess(ctx: Context, uris: List<Uri>) {
        // Only content URIs are asked for a persistable grant; a failure for one URI is ignored
        // and the loop goes on with the rest.
        for (uri in uris) if (uri.scheme == "content") {
            runCatching {
                ctx.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        }
    }

    fun folderFiles(ctx: Context, tree: Uri): List<Uri> {
        val root = DocumentFile.fromTreeUri(ctx, tree)
            ?: error("无法读取所选文件夹")
        if (!root.isDirectory || !root.canRead()) error("文件夹访问权限已失效，请重新选择")
        // The limit applies to the raw listing before filtering, so 2001 entries of any kind fail
        // even if few are archives.
        return root.listFiles().also { if (it.size > 2000) error("文件夹中文件过多，请把本次分卷单独放入一个文件夹后重试") }
            .filter {
                val name = it.name.orEmpty()
                it.isFile && (ArchiveName.looksLikeArchive(name) || ArchiveName.extOf(name) in setOf(
                    "mp4", "flv", "mkv", "avi", "png", "jpg", "jpeg", "enc", "pack", "lz4", "00",
                ))
            }
            .sortedBy { it.name.orEmpty().lowercase() }
            .map { it.uri }
    }

    class Picker : ActivityResultContract<Unit, List<Uri>>() {
        override fun createIntent(context: Context, input: Unit): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                )
            }

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> =
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // A copy of the result intent is given the accepted action, since the picker's own
                // result may carry none.
                IncomingFiles.collect(Intent(intent).setAction(Intent.ACTION_OPEN_DOCUMENT))
            } else {
                emptyList()
            }
    }
}
