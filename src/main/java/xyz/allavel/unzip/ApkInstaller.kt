/*
 * Supplies the permission check, the settings intent and the install intent that
 * ApkInstallActivity uses, and request starts that activity with the file's canonical path as an
 * extra.
 */
package xyz.allavel.unzip

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/** 按需申请“安装未知应用”权限，并打开系统安装器安装 APK。 */
object ApkInstaller {
    const val EXTRA_PATH = "selected_apk_path"

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun permissionIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))

    /**
     * Returns false without launching when the file is not a readable .apk or when startActivity
     * throws; NEW_TASK lets a non-activity context start it.
     */
    fun request(ctx: Context, file: File): Boolean {
        if (!file.isFile || !file.canRead() || !file.extension.equals("apk", true)) return false
        return runCatching {
            ctx.startActivity(
                Intent(ctx, ApkInstallActivity::class.java)
                    .putExtra(EXTRA_PATH, file.canonicalPath)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        }.getOrDefault(false)
    }

    fun installIntent(ctx: Context, file: File): Intent {
        require(file.isFile && file.canRead() && file.extension.equals("apk", true)) {
            "安装包已移动或无法读取，请重新选择"
        }
        // The authority must match a FileProvider declared as the package name plus .fileprovider,
        // or getUriForFile throws; openInstaller catches that.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newRawUri(file.name, uri)
        }
    }
}
