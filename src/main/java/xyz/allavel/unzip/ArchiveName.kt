/*
 * Classifies archive file names by their text alone, without reading any file. It recognizes
 * split-volume patterns (.partN.rar, .rNN, .zNN, plain .NN) and derives display names, grouping
 * keys and the order within a group. From these it picks the volume to open first. Each method
 * tries the patterns in a fixed sequence and returns on the first match.
 */
package xyz.allavel.unzip

object ArchiveName {
    val ARCHIVE_EXTS = setOf(
        "rar","7z","zip","tar","gz","tgz","bz2","tbz","tbz2",
        "xz","txz","lzma","zst","cab","iso","arj","lzh","lha",
        "wim","udf","chm","cpio","rpm","dmg","xar","z","zipx","lz4","enc",
    )

    private val RE_PART_RAR = Regex("""^(.*)\.part(\d+)\.rar$""", RegexOption.IGNORE_CASE)
    private val RE_R00 = Regex("""^(.*)\.r(\d{2,})$""", RegexOption.IGNORE_CASE)
    private val RE_ZIP_SPLIT = Regex("""^(.*)\.z(\d{2,})$""", RegexOption.IGNORE_CASE)
    private val RE_NUM = Regex("""^(.*)\.(\d{2,})$""")
    private val RE_INNER_ARCHIVE = Regex("""^(.*)\.(7z|zip|rar|tar|xz|gz|bz2)$""", RegexOption.IGNORE_CASE)
    private val RE_BARE_RAR = Regex("""^.*\.rar$""", RegexOption.IGNORE_CASE)
    private val RE_PART_RAR_FULL = Regex("""^.*\.part\d+\.rar$""", RegexOption.IGNORE_CASE)
    private val RE_BARE_ZIP = Regex("""^.*\.zip$""", RegexOption.IGNORE_CASE)
    private val RE_ZIP_PART = Regex("""^.*\.z\d{2,}$""", RegexOption.IGNORE_CASE)

    fun extOf(name: String): String = name.substringAfterLast('.', "").lowercase()

    /** 去掉分卷后缀和嵌套的归档后缀，得到显示名 */
    fun baseDisplayName(name: String): String {
        // Worked example: movie.7z.001 loses .001 through RE_NUM, then the loop strips 7z to give
        // movie, and extOf of a dotless name is empty, so the loop stops there.
        var n = RE_NUM.matchEntire(name)?.groupValues?.get(1) ?: name
        RE_PART_RAR.matchEntire(n)?.let { n = it.groupValues[1] }
        RE_R00.matchEntire(n)?.let { n = it.groupValues[1] }
        // Strips stacked archive suffixes, so data.tar.gz becomes data; it stops before producing
        // an empty base, so .zip stays .zip.
        while (true) {
            val ext = extOf(n)
            if (ext in ARCHIVE_EXTS && n.contains('.')) {
                val newBase = n.substringBeforeLast('.')
                if (newBase.isNotEmpty()) { n = newBase } else break
            } else break
        }
        // Covers names like .001, where RE_NUM leaves an empty base; the original name is returned
        // instead.
        return n.ifBlank { name }
    }

    /** 是否为分卷文件（.partN.rar、.rNN、.zNN、.NN） */
    fun isSplitPart(name: String): Boolean =
        RE_PART_RAR.matches(name) || RE_R00.matches(name) || RE_NUM.matches(name) || RE_ZIP_SPLIT.matches(name)

    /** 分卷组匹配键：同一组文件返回相同的键，非分卷返回 null。 */
    fun splitGroupKey(name: String): String? {
        RE_PART_RAR.matchEntire(name)?.let { return "${it.groupValues[1]}|part.rar" }
        RE_ZIP_SPLIT.matchEntire(name)?.let { return "${it.groupValues[1]}|zip.split" }
        RE_R00.matchEntire(name)?.let { return "${it.groupValues[1]}|rar.old" }
        RE_NUM.matchEntire(name)?.let { return "${it.groupValues[1]}|num" }
        return null
    }

    /** 分卷组内排序序号 */
    fun splitPartIndex(name: String): Int {
        // A number too long for Int becomes Int.MAX_VALUE and sorts last, except for .rNN, which
        // falls back to 0.
        RE_PART_RAR.matchEntire(name)?.let { return it.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE }
        RE_R00.matchEntire(name)?.let { return it.groupValues[2].toIntOrNull() ?: 0 }
        RE_NUM.matchEntire(name)?.let { return it.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE }
        RE_ZIP_SPLIT.matchEntire(name)?.let { return it.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE }
        return Int.MAX_VALUE
    }

    /** 是否为归档文件：分卷文件、已知归档后缀或无后缀名均视为归档。 */
    fun isArchiveLike(name: String): Boolean {
        if (isSplitPart(name)) return true
        val ext = extOf(name)
        if (ext in ARCHIVE_EXTS) return true
        // A dotless name counts as an archive, while readme.txt does not.
        return !name.contains('.')
    }

    /** 仅基于后缀判断 */
    fun looksLikeArchive(name: String): Boolean = isSplitPart(name) || extOf(name) in ARCHIVE_EXTS

    /**
     * Unlike splitGroupKey, this lowercases the base and merges .partN.rar, .rNN and bare .rar
     * under one |rar key, so Set.part2.rar and set.rar both give set|rar; other names return just
     * their lowercase form.
     */
    fun groupKey(name: String): String {
        RE_PART_RAR.matchEntire(name)?.let { return it.groupValues[1].lowercase() + "|rar" }
        RE_R00.matchEntire(name)?.let { return it.groupValues[1].lowercase() + "|rar" }
        RE_ZIP_SPLIT.matchEntire(name)?.let { return it.groupValues[1].lowercase() + "|zip" }
        RE_NUM.matchEntire(name)?.let { return it.groupValues[1].lowercase() + "|num" }
        val n = name.lowercase()
        if (n.endsWith(".rar")) return n.removeSuffix(".rar") + "|rar"
        if (n.endsWith(".zip")) return n.removeSuffix(".zip") + "|zip"
        return n
    }

    fun oldSplitBase(name: String): String? {
        RE_R00.matchEntire(name)?.let { return it.groupValues[1] }
        RE_ZIP_SPLIT.matchEntire(name)?.let { return it.groupValues[1] }
        return null
    }

    fun pickMain(files: List<String>): String {
        // First choice is a bare .rar that is not a .partN.rar; if any .zNN exists, the .zip comes
        // next; otherwise the lowest part index wins, with ties broken by lowercase name, so
        // [a.part2.rar, a.part1.rar] gives a.part1.rar.
        files.firstOrNull { RE_BARE_RAR.matches(it) && !RE_PART_RAR_FULL.matches(it) }?.let { return it }
        if (files.any { RE_ZIP_PART.matches(it) }) {
            files.firstOrNull { RE_BARE_ZIP.matches(it) }?.let { return it }
        }
        return files.minWithOrNull(compareBy({ splitPartIndex(it) }, { it.lowercase() })) ?: files.first()
    }
}
