/*
 * Finds the first missing volume of a split archive, first from file names and then, for .zip
 * files, from the disk number stored in the archive's end record. missing tries four naming
 * patterns in a fixed order and passes only the first family that matches to gap. message builds
 * the notice shown to the user. Files are only read, never changed.
 */
package xyz.allavel.unzip

import java.io.File
import java.io.RandomAccessFile

object SplitVolumes {
    private val part = Regex("""^(.*\.part)(\d+)(\.rar)$""", RegexOption.IGNORE_CASE)
    private val numeric = Regex("""^(.*\.)(\d{2,})$""")
    private val oldRar = Regex("""^(.*\.r)(\d{2,})$""", RegexOption.IGNORE_CASE)
    private val oldZip = Regex("""^(.*\.z)(\d{2,})$""", RegexOption.IGNORE_CASE)

    /**
     * Name gaps are reported first. Then, for each .zip with volume count n, names base.z01 onward
     * up to n must be present, compared case-insensitively; e.g. disk number 2 in a.zip expects
     * a.z01 and a.z02.
     */
    fun missingFiles(files: List<File>): String? {
        missing(files.map { it.name })?.let { return it }
        val names = files.map { it.name.lowercase() }.toSet()
        files.filter { it.extension.equals("zip", ignoreCase = true) }.forEach { zip ->
            val count = volumeCount(zip)
            for (i in 1..count) {
                val next = "${zip.nameWithoutExtension}.z${i.toString().padStart(2, '0')}"
                if (next.lowercase() !in names) return next
            }
        }
        return null
    }

    private fun volumeCount(file: File): Int = runCatching {
        RandomAccessFile(file, "r").use { input ->
            val size = minOf(input.length(), 65_557L).toInt()
            if (size < 22) return 0
            val tail = ByteArray(size).also {
                input.seek(input.length() - size)
                input.readFully(it)
            }
            // Scans backwards for the signature and accepts it only where the record's comment
            // length ends exactly at end of file, which rejects signature bytes inside a comment.
            val eocd = (size - 22 downTo 0).firstOrNull { i ->
                u32(tail, i) == 0x06054b50L && i + 22 + u16(tail, i + 20) == size
            } ?: return 0
            val disk = u16(tail, eocd + 4)
            // A disk number of 0xffff with the ZIP64 locator 20 bytes before the record means the
            // real value is the locator's total-disk count, minus one for the .zip itself.
            if (disk == 0xffff && eocd >= 20 && u32(tail, eocd - 20) == 0x07064b50L) {
                (u32(tail, eocd - 4) - 1L).takeIf { it in 1..100_000 }?.toInt() ?: 0
            } else disk.takeIf { it in 1..0xfffe } ?: 0
        }
    }.getOrDefault(0)

    private fun u16(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8)

    private fun u32(b: ByteArray, i: Int): Long {
        var v = 0L
        for (n in 0..3) v = v or ((b[i + n].toLong() and 0xff) shl (n * 8))
        return v
    }

    fun missing(names: List<String>): String? {
        if (names.isEmpty()) return null
        val lowerSet = names.map { it.lowercase() }.toSet()
        names.mapNotNull { part.matchEntire(it) }.let { matches ->
            if (matches.isNotEmpty()) return gap(matches, 1)
        }
        names.mapNotNull { numeric.matchEntire(it) }.let { matches ->
            if (matches.isNotEmpty()) {
                // Numbering that includes 000 starts at 0, otherwise at 1; e.g. a.7z.001 and
                // a.7z.003 yield a.7z.002.
                val expectZero = matches.any { it.groupValues[2].toIntOrNull() == 0 }
                return gap(matches, if (expectZero) 0 else 1)
            }
        }
        names.mapNotNull { oldRar.matchEntire(it) }.let { matches ->
            if (matches.isNotEmpty()) {
                // Old RAR sets start from the .rar file itself, e.g. a.r00 gives a.rar, which is
                // reported first if absent.
                val head = matches.first().groupValues[1].dropLast(1) + "rar"
                if (head.lowercase() !in lowerSet) return head
                return gap(matches, 0)
            }
        }
        names.mapNotNull { oldZip.matchEntire(it) }.let { matches ->
            if (matches.isNotEmpty()) {
                val head = matches.first().groupValues[1].dropLast(1) + "zip"
                if (head.lowercase() !in lowerSet) return head
                return gap(matches, 1)
            }
        }
        return null
    }

    private fun gap(matches: List<MatchResult>, first: Int): String? {
        val sample = matches.first()
        val nums = matches.mapNotNull { it.groupValues[2].toIntOrNull() }.toSet()
        val last = nums.maxOrNull() ?: return null
        // 卷号过大时不做缺卷检测
        if (last > 100_000) return null
        // Only gaps below the highest number are found, so a missing last volume goes unreported.
        // The first match fixes the width and suffix, e.g. part1 and part3 give part2.
        val missing = (first..last).firstOrNull { it !in nums } ?: return null
        val prefix = sample.groupValues[1]
        val width = sample.groupValues[2].length
        val suffix = if (sample.groupValues.size > 3) sample.groupValues[3] else ""
        return prefix + missing.toString().padStart(width, '0') + suffix
    }

    fun message(missing: String?, count: Int?): String {
        val current = if (count == null) "分卷不完整或文件尚未下载完整"
            else "当前收到 $count 个分卷文件"
        val missingText = when {
            missing != null -> "，缺少 $missing"
            count != null -> "，仍缺少后续分卷或文件未下载完整"
            else -> ""
        }
        return "$current$missingText。请先下载全部分卷，再一次全选；若手机仍只传一个，请使用首页“选择文件夹”。原包未改动。"
    }
}
