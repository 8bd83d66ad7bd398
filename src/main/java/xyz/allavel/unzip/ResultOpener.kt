/*
 * Finds and launches apps that can show an extracted directory, or opens a single extracted file.
 * folderApps builds candidate intents through folderIntents and asks the package manager which
 * activities resolve them. It keeps those that isFolderHandler accepts, then appends installed
 * known managers that can only be launched, not pointed at the folder. openFolderApp starts a
 * chosen entry and copies the path to the clipboard when that app cannot locate the directory
 * itself; openFolder just takes the top-ranked entry. openFile sends a FileProvider uri with a
 * guessed MIME type, and passes APKs to ApkInstaller instead.
 */
package xyz.allavel.unzip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

object ResultOpener {
    /**
     * One launch option: locatesDirectory is true only when the intent was resolved against a
     * directory uri; false means the intent is a plain launcher intent that carries no path.
     */
    data class FolderApp(
        val packageName: String,
        val label: String,
        val intent: Intent,
        val locatesDirectory: Boolean
    )

    private const val EXT_STORAGE = "com.android.externalstorage.documents"
    private const val MIME_DIR_DOC = "vnd.android.document/directory"
    private const val MIME_DIR_LEGACY = "resource/folder"
    private val directoryMimes = setOf(MIME_DIR_DOC, MIME_DIR_LEGACY, "inode/directory")

    internal val knownManagers = setOf(
        "bin.mt.plus","bin.mt.plus.canary","ru.zdevs.zarchiver","ru.zdevs.zarchiver.pro",
        "com.estrongs.android.pop","com.estrongs.android.pop.pro","com.mixplorer","com.mixplorer.silver",
        "pl.solidexplorer2","com.lonelycatgames.Xplore","com.cxinventor.file.explorer",
        "com.amaze.filemanager","me.zhanghai.android.files","com.ghisler.android.TotalCommander",
        "com.speedsoftware.rootexplorer","com.android.documentsui","com.google.android.documentsui",
        "com.android.filemanager","com.android.fileexplorer","com.mi.android.globalFileexplorer",
        "com.coloros.filemanager","com.oplus.filemanager","com.huawei.hidisk","com.hihonor.filemanager",
        "com.sec.android.app.myfiles","com.asus.filemanager","com.google.android.apps.nbu.files"
    )

    /**
     * A package in the known list always qualifies; otherwise the resolved filter must declare one
     * of the directory MIME types, so an unknown package with a null filter is rejected.
     */
    internal fun isFolderHandler(packageName: String, filter: IntentFilter?): Boolean {
        if (packageName in knownManagers) return true
        if (filter == null) return false
        return (0 until filter.countDataTypes()).any { filter.getDataType(it) in directoryMimes }
    }

    /**
     * Returns an empty list for anything but an existing directory. The linked map with
     * putIfAbsent keeps one entry per package, holding the first intent in folderIntents order
     * that resolved for it. Activities from this app, non-exported ones and disabled ones are
     * skipped.
     */
    fun folderApps(ctx: Context, dir: File): List<FolderApp> {
        if (!dir.isDirectory) return emptyList()
        val pm = ctx.packageManager
        val apps = linkedMapOf<String, FolderApp>()
        for (intent in folderIntents(ctx, dir)) {
            for (ri in pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY or PackageManager.GET_RESOLVED_FILTER)) {
                val ai = ri.activityInfo ?: continue
                if (ai.packageName == ctx.packageName || !ai.exported || !ai.enabled || !isFolderHandler(ai.packageName, ri.filter)) continue
                apps.putIfAbsent(ai.packageName, FolderApp(
                    ai.packageName,
                    pm.getApplicationLabel(ai.applicationInfo).toString(),
                    Intent(intent).setClassName(ai.packageName, ai.name),
                    true))
            }
        }
        // Known managers not already found fall back to their launcher intent; those with no
        // launch intent, no readable application info, or a disabled state are dropped.
        for (pkg in knownManagers) {
            if (pkg in apps) continue
            val intent = pm.getLaunchIntentForPackage(pkg) ?: continue
            val ai = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull()
            if (ai == null || !ai.enabled) continue
            apps[pkg] = FolderApp(pkg, pm.getApplicationLabel(ai).toString(), intent, false)
        }
        // Entries that can open the directory come first, and each group is sorted by label; for
        // example, locating apps B and A plus launcher-only C give A, B, C.
        return apps.values.sortedWith(compareByDescending<FolderApp> { it.locatesDirectory }.thenBy { it.label })
    }

    fun openFolderApp(ctx: Context, dir: File, app: FolderApp): Boolean {
        if (!dir.isDirectory) return false
        // A launcher-only entry cannot receive the path, so the path goes to the clipboard before
        // launch, and a toast explains this only if the launch succeeded.
        if (!app.locatesDirectory) {
            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("解压结果路径", dir.absolutePath))
        }
        // The stored intent is copied so that the NEW_TASK flag added by launch does not change
        // the intent kept in the FolderApp.
        val opened = launch(ctx, Intent(app.intent))
        if (opened && !app.locatesDirectory)
            Toast.makeText(ctx, "路径已复制，请在文件管理器中前往该目录", Toast.LENGTH_LONG).show()
        return opened
    }

    fun openFolder(ctx: Context, dir: File): Boolean {
        if (!dir.isDirectory) return false
        // Returns false when no app qualifies at all.
        return openFolderApp(ctx, dir, folderApps(ctx, dir).firstOrNull() ?: return false)
    }

    /**
     * Builds intents in priority order. First come document uris for paths under primary external
     * storage, three directory MIME types plus a browse action. Then come FileProvider content
     * uris for the same three types with a read grant. Either block is skipped when its uri cannot
     * be built, so the list may be empty.
     */
    internal fun folderIntents(ctx: Context, dir: File): List<Intent> {
        val intents = mutableListOf<Intent>()
        primaryRelativePath(dir)?.let { rel ->
            val uri = DocumentsContract.buildDocumentUri(EXT_STORAGE, "primary:$rel")
            for (mime in listOf(MIME_DIR_DOC, MIME_DIR_LEGACY, "inode/directory")) {
                intents += Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
                    .putExtra("org.openintents.extra.ABSOLUTE_PATH", dir.absolutePath)
            }
            intents += Intent("android.provider.action.BROWSE").setDataAndType(uri, MIME_DIR_DOC)
                .putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        }
        providerUri(ctx, dir)?.let { uri ->
            for (mime in listOf(MIME_DIR_LEGACY, MIME_DIR_DOC, "inode/directory")) {
                intents += Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, mime)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Putting the uri in clipData as well lets the read-permission grant cover it
                    // through the clip.
                    clipData = ClipData.newRawUri("解压结果", uri)
                    putExtra("org.openintents.extra.ABSOLUTE_PATH", dir.absolutePath)
                }
            }
        }
        return intents
    }

    fun openFile(ctx: Context, file: File): Boolean {
        if (!file.isFile) return false
        // APK files go to ApkInstaller.request, and its result is returned instead of sending a
        // view intent.
        if (file.extension.equals("apk", true)) return ApkInstaller.request(ctx, file)
        // Returns false when providerUri yields null, for example when the file lies outside the
        // provider's configured paths.
        return launch(ctx, Intent(Intent.ACTION_VIEW).setDataAndType(providerUri(ctx, file) ?: return false, mimeOf(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /**
     * getUriForFile throws for files it cannot map; runCatching turns that into null.
     */
    private fun providerUri(ctx: Context, file: File): Uri? = runCatching {
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    }.getOrNull()

    /**
     * NEW_TASK lets a non-activity context start the activity; any exception from startActivity,
     * such as no matching activity, becomes false.
     */
    private fun launch(ctx: Context, intent: Intent): Boolean {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            ctx.startActivity(intent); true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Gives the path relative to the external storage root: root /storage/emulated/0 and dir
     * /storage/emulated/0/Download/x give Download/x. The root itself, paths outside it, and the
     * Android/data and Android/obb trees give null.
     */
    private fun primaryRelativePath(dir: File): String? {
        val root = Environment.getExternalStorageDirectory().absolutePath
        val path = dir.absolutePath
        if (!path.startsWith("$root/")) return null
        val rel = path.substring(root.length + 1)
        return rel.takeIf { !it.startsWith("Android/data") && !it.startsWith("Android/obb") }
    }

    private fun mimeOf(file: File): String {
        val e = file.extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(e) ?: when (e) {
            "apk" -> "application/vnd.android.package-archive"
            "mkv" -> "video/x-matroska"
            "epub" -> "application/epub+zip"
            "rar" -> "application/vnd.rar"
            "7z" -> "application/x-7z-compressed"
            else -> "*/*"
        }
    }
}
