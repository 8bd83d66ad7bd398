package xyz.allavel.unzip

import java.io.File
import java.io.FileInputStream
import java.util.zip.CRC32

/** Archive detection by content/header, rather than by filename suffix. */
object ArchiveSignature {
    // Signatures searched at any offset of the prefix; only '7', 'R' and 'P' tags are tried.
    private val embedded = listOf(
        byteArrayOf(0x37, 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C), // 7z
        byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07), // RAR 4 and 5
        byteArrayOf(0x50, 0x4B, 0x03, 0x04), // ZIP local header
    )
    // Signatures that only count at offset 0.
    private val atStart = listOf(
        byteArrayOf(0x1F, 0x8B.toByte()), // gzip
        byteArrayOf(0x1F, 0x9D.toByte()), // compress (.Z)
        byteArrayOf(0x42, 0x5A, 0x68), // bzip2 "BZh"
        byteArrayOf(0xFD.toByte(), 0x37, 0x7A, 0x58, 0x5A, 0x00), // xz
        byteArrayOf(0x28, 0xB5.toByte(), 0x2F, 0xFD.toByte()), // zstd
        byteArrayOf(0x4D, 0x53, 0x43, 0x46), // CAB "MSCF"
        byteArrayOf(0x60, 0xEA.toByte()), // ARJ
        byteArrayOf(0xED.toByte(), 0xAB.toByte(), 0xEE.toByte(), 0xDB.toByte()), // RPM
        byteArrayOf(0x78, 0x61, 0x72, 0x21), // xar "xar!"
        byteArrayOf(0x4D, 0x53, 0x57, 0x49, 0x4D, 0x00), // WIM "MSWIM"
        byteArrayOf(0x49, 0x54, 0x53, 0x46), // CHM "ITSF"
        byteArrayOf(0x30, 0x37, 0x30, 0x37, 0x30), // cpio "07070"
    )
    private val excluded = setOf(
        "apk", "apks", "xapk", "apkm", "aab", "obb", "jar", "aar", "ipa", "exe", "msi",
        "dll", "so", "docx", "xlsx", "pptx", "odt", "ods", "odp", "epub", "nw", "cbz",
    )

    fun isFinishedFile(file: File): Boolean = file.extension.lowercase() in excluded

    /** A cheap pre-filter only: true means the file is worth real parsing. */
    fun hasArchiveHeader(file: File): Boolean {
        if (!file.isFile || isFinishedFile(file)) return false
        if (ExtraLayers.isLz4(file) || ExtraLayers.isEnc(file) || ExtraLayers.isTar(file)) return true
        // Offset resolution is lazy: it is only needed for 'P' matches and the fallback below.
        val zipOffset by lazy { ZipPayload.offset(file) != null }
        return try {
            // Keep enough prefix for embedded signatures behind container headers.
            val n = minOf(file.length(), 2048L * 1024).toInt()
            val b = ByteArray(n)
            FileInputStream(file).use { input ->
                var off = 0
                while (off < n) {
                    val r = input.read(b, off, n - off)
                    if (r < 0) break
                    off += r
                }
            }
            // A PE executable is not treated as an archive.
            if (n >= 2 && b[0] == 'M'.code.toByte() && b[1] == 'Z'.code.toByte()) return false
            hasHeaderIn(b) { zipOffset }
        } catch (_: Throwable) {
            false
        } || (!isFinishedFile(file) && zipOffset)
    }

    private fun hasHeaderIn(b: ByteArray, zipOffset: () -> Boolean): Boolean {
        if (atStart.any { b.matchesAt(0, it) }) return true
        for (i in b.indices) {
            val tag = b[i]
            if (tag != '7'.code.toByte() && tag != 'R'.code.toByte() && tag != 'P'.code.toByte()) continue
            for (pattern in embedded) {
                if (!b.matchesAt(i, pattern)) continue
                when (tag) {
                    // 7z start header: CRC32 of bytes 12..31 is stored little-endian at offset 8.
                    '7'.code.toByte() -> if (i + 32 <= b.size) {
                        val crc = CRC32().apply { update(b, i + 12, 20) }.value
                        val stored = (0 until 4).fold(0L) { acc, k ->
                            acc or ((b[i + 8 + k].toLong() and 0xFF) shl (k * 8))
                        }
                        if (crc == stored) return true
                    }
                    'P'.code.toByte() -> if (zipOffset()) return true
                    else -> return true
                }
            }
        }
        return false
    }

    private fun ByteArray.matchesAt(offset: Int, pattern: ByteArray): Boolean {
        if (pattern.size + offset > size) return false
        for (i in pattern.indices) if (this[offset + i] != pattern[i]) return false
        return true
    }

    fun isCandidate(file: File): Boolean =
        file.isFile && !isFinishedFile(file) &&
            (ArchiveName.looksLikeArchive(file.name) || hasArchiveHeader(file))

}
