/*
 * Finds storage roots and readable subfolders for choosing an output folder, then checks that a
 * folder can really be written before saving it. roots collects the primary external storage plus
 * the other volume roots. children lists only visible, real subdirectories of one folder. select
 * turns the path into its canonical form and runs the write probe before handing the path to
 * Prefs, so a saved path has passed that check. createChild accepts a single folder name and makes
 * exactly one new directory.
 */
package xyz.allavel.unzip

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import java.io.IOException
import java.nio.file.Files

object OutputFolders {

    /** 常见入口：内部存储，以及 SD 卡/USB 等可访问外部卷。 */
    @Throws(IOException::class)
    fun roots(ctx: Context): List<File> {
        val out = mutableListOf<File>()
        out += Environment.getExternalStorageDirectory()

        // On R and later, each storage volume reports its own directory. Before R, each
        // app-specific external directory is cut before "/Android/" to get its volume root, for
        // example /storage/X/Android/data/p/files becomes /storage/X.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val sm = ctx.getSystemService(StorageManager::class.java)
            out += sm.storageVolumes.mapNotNull { it.directory }
        } else {
            @Suppress("DEPRECATION")
            ctx.getExternalFilesDirs(null)
                .filterNotNull()
                .mapNotNull { file ->
                    file.absolutePath.substringBefore("/Android/", "").takeIf { it.isNotBlank() }
                }
                .forEach { out += File(it) }
        }

        // seen.add returns false for a canonical path that was already kept, so a volume listed
        // twice shows up once, at its first position.
        val seen = HashSet<String>()
        return out.filter { it.isDirectory }
            .filter { seen.add(it.canonicalPath) }
    }

    /**
     * 只列出真实子目录；跳过名字以 '.' 开头的目录和符号链接，按名字（忽略大小写）排序。
     */
    fun children(dir: File): List<File> {
        // listFiles returns null when the folder cannot be read, and this is raised as an error
        // rather than shown as an empty list.
        val listed = dir.listFiles()
            ?: throw IllegalStateException("无法读取此目录，请检查文件访问权限")

        return listed
            .filter { it.isDirectory && !it.name.startsWith('.') && !Files.isSymbolicLink(it.toPath()) }
            .sortedBy { it.name.lowercase() }
    }

    @Throws(IOException::class)
    fun checkWritable(dir: File) {
        require(dir.isDirectory) { "目录不存在，请重新选择" }
        // A real write and read-back catches folders that exist but refuse writes; the finally
        // block deletes the probe even when the check throws.
        val probe = File.createTempFile(".unzip_write_probe_", ".tmp", dir)
        try {
            probe.writeText("ok")
            check(probe.readText() == "ok") { "目录不可写，请选择其他目录" }
        } finally {
            probe.delete()
        }
    }

    fun select(ctx: Context, dir: File) {
        val real = dir.canonicalFile
        checkWritable(real)
        Prefs.setOutDirPath(ctx, real.absolutePath)
    }

    fun createChild(parent: File, name: String): File {
        val clean = name.trim()
        // This allows only one plain path segment: names like "..", "a/b" or names with control
        // characters below 0x20 are rejected.
        require(clean.isNotEmpty() && clean != "." && clean != ".." && '/' !in clean && '\\' !in clean && clean.none { it.code < 0x20 }) { "请输入有效的文件夹名称" }
        val dir = File(parent, clean)
        require(!dir.exists()) { "同名文件或文件夹已存在" }
        check(dir.mkdir()) { "新建失败，请检查目录权限和剩余空间" }
        return dir
    }
}
