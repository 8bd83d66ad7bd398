/*
 * Keeps app settings in one private SharedPreferences file: custom passwords, whether the built-in
 * list is added, the nested-extraction flag and the output folder. Custom passwords are saved as a
 * JSON array, but older plain text is still read. passwords puts custom entries first and then the
 * built-in ones when enabled. outDirPath rewrites two older folder locations to their new ones and
 * saves the rewrite, and outDir also creates the folder.
 */
package xyz.allavel.unzip

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import java.io.File
import org.json.JSONArray

object Prefs {
    const val DEFAULT_PASSWORDS =
        "dpsvip,archive-a.example,archive-b.example,archive-c.example,aPassword,CC,2233,weslie,game,冰焰,DGYGR," +
            "摸摸鱼ACG,kungal.com,8888,ssnh,1435.kt,baihuchumo,二次元Room酱,LXNDLXND"

    private const val NAME = "unzip_prefs"
    private const val K_PASSWORDS = "passwords"
    private const val K_INCLUDE_BUILTIN = "include_builtin"
    private const val K_NESTED = "nested"
    private const val K_OUT_DIR = "out_dir" // 固定输出目录（绝对路径），用户可在 app 内修改

    fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * This splits on ASCII comma, newline and full-width comma, then trims and removes duplicates,
     * so " a,b，a\n" becomes [a, b].
     */
    private fun parsePasswords(raw: String): List<String> =
        raw.split(',', '\n', '，')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    /** 用户自己设置的密码。 */
    fun customPasswords(ctx: Context): List<String> {
        val raw = sp(ctx).getString(K_PASSWORDS, "") ?: ""
        // A stored JSON array is returned as it is, built-in entries included. Removing built-in
        // entries only happens on the plain-text path, which is also used when JSON parsing fails.
        if (raw.startsWith("[")) {
            // JSON 解析失败时退回按纯文本解析
            runCatching {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { arr.getString(it).trim() }.filter { it.isNotEmpty() }.distinct()
            }.getOrNull()?.let { return it }
        }
        // Plain text that matches a built-in password is dropped here, so it is not listed twice
        // next to the built-in list.
        val defaultSet = parsePasswords(DEFAULT_PASSWORDS).toSet()
        return parsePasswords(raw).filterNot { it in defaultSet }
    }

    /** 最终尝试：用户自定义优先，再按开关追加内置默认。 */
    fun passwords(ctx: Context): List<String> =
        (customPasswords(ctx) + if (includeBuiltin(ctx)) parsePasswords(DEFAULT_PASSWORDS) else emptyList()).distinct()

    fun includeBuiltin(ctx: Context): Boolean =
        sp(ctx).getBoolean(K_INCLUDE_BUILTIN, true)

    fun setIncludeBuiltin(ctx: Context, enabled: Boolean) {
        sp(ctx).edit().putBoolean(K_INCLUDE_BUILTIN, enabled).apply()
    }

    /** 永久自定义密码会自动剔除已在默认列表中的重复项。 */
    fun setPasswords(ctx: Context, raw: String) {
        val defaultSet = parsePasswords(DEFAULT_PASSWORDS).toSet()
        val custom = parsePasswords(raw).filterNot { it in defaultSet }
        setCustomPasswords(ctx, custom)
    }

    fun setCustomPasswords(ctx: Context, passwords: List<String>) {
        val clean = passwords.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        sp(ctx).edit().putString(K_PASSWORDS, JSONArray(clean).toString()).apply()
    }

    /**
     * Unlike parsePasswords, this splits only on line breaks, so a comma stays inside one
     * password, and built-in entries are not removed. The result is the number of new distinct
     * entries: old [a] plus "a\nb\nb" gives [a, b] and returns 1. Nothing is written when the list
     * is unchanged.
     */
    fun addCustomPasswords(ctx: Context, raw: String): Int {
        val old = customPasswords(ctx)
        val add = raw.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        val merged = (old + add).distinct()
        if (merged != old) setCustomPasswords(ctx, merged)
        return merged.size - old.size
    }

    fun removeCustomPassword(ctx: Context, password: String) {
        // Only exact matches are removed, so the caller must pass the stored, already trimmed
        // text.
        setCustomPasswords(ctx, customPasswords(ctx).filterNot { it == password })
    }

    /** true=套娃多层；false=只做当前一层就停手。默认多层。 */
    fun nested(ctx: Context): Boolean =
        sp(ctx).getBoolean(K_NESTED, true)

    fun setNested(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean(K_NESTED, v).apply()
    }

    /** 输出目录绝对路径；未设置时用默认下载子目录。旧的“解压工坊”目录会改写为对应的 game 目录。 */
    fun outDirPath(ctx: Context): String {
        // When no folder is set, the default is returned but not saved, so it follows
        // defaultOutDir until the user chooses a folder.
        val current = sp(ctx).getString(K_OUT_DIR, null) ?: return defaultOutDir().absolutePath
        fun oldApp(base: File?) = File(base, "解压工坊")
        val legacyDownloadDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "解压工坊")
        val legacyAppDir = oldApp(ctx.getExternalFilesDir(null) ?: ctx.filesDir)
        // The older Downloads folder maps to the default Downloads/game folder; the older
        // app-specific folder maps to "game" in the same base directory.
        val normalized = when {
            File(current).absolutePath == legacyDownloadDir.absolutePath -> defaultOutDir().absolutePath
            File(current).absolutePath == legacyAppDir.absolutePath -> File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "game").absolutePath
            else -> current
        }
        // The rewritten path is saved only when it differs, so later calls skip this write.
        if (normalized != current) sp(ctx).edit().putString(K_OUT_DIR, normalized).apply()
        return normalized
    }

    /** 写入输出目录绝对路径；OutputFolders.select 会先验证目录可写。 */
    fun setOutDirPath(ctx: Context, path: String) {
        sp(ctx).edit().putString(K_OUT_DIR, path).apply()
    }

    fun resetOutDir(ctx: Context) {
        sp(ctx).edit().remove(K_OUT_DIR).apply()
    }

    /** 解析出最终使用的输出目录（自动创建）。 */
    fun outDir(ctx: Context): File {
        val d = File(outDirPath(ctx))
        d.mkdirs()
        return d
    }

    /** 默认输出目录：系统下载目录下的 game 子目录，用户可在 app 内修改。 */
    fun defaultOutDir(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "game")

    /**
     * The app's external files directory is used when it is available, otherwise internal
     * filesDir, with a "game" folder created inside.
     */
    fun fallbackOutDir(ctx: Context): File {
        val d = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "game")
        d.mkdirs()
        return d
    }
}
