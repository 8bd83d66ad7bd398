/*
 * Finds a ZIP archive stored after an optional leading stub by scanning the file's last 65,557
 * bytes backward for an end-of-central-directory record. When a locator is present, it follows the
 * ZIP64 record. It then walks every central directory header and checks that each referenced local
 * header starts with its signature. The gap between where the directory actually lies and the
 * offset it records gives a constant prefix that is added to every local offset. Both scanning
 * loops return null as soon as Native7z.cancelled is set.
 */
package xyz.allavel.unzip

import java.io.File
import java.io.RandomAccessFile

// Validates the ZIP directory structure to find where the ZIP payload starts after any leading stub.
object ZipPayload {
    private const val EOCD_FIXED = 22L
    /**
     * The record is 22 fixed bytes plus a comment of at most 65535 bytes, so it cannot start
     * earlier than this from the end.
     */
    private const val EOCD_SEARCH = 0xffffL + EOCD_FIXED

    data class Layout(
        val firstLocal: Long,
        val prefix: Long,
        val logicalEnd: Long,
        val centralOffset: Long,
        val centralStart: Long,
        val zip64Offset: Long? = null,
        val zip64Start: Long? = null,
    )

    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 255) or ((b[at + 1].toInt() and 255) shl 8)
    private fun u32(b: ByteArray, at: Int): Long =
        (0..3).fold(0L) { v, i -> v or ((b[at + i].toLong() and 255) shl (i * 8)) }

    private fun u64(b: ByteArray, at: Int): Long? {
        // Values with the top bit set would be negative as Long, so null is returned and callers
        // treat it as failure.
        if (b[at + 7].toInt() and 0x80 != 0) return null
        return (0..7).fold(0L) { v, i -> v or ((b[at + i].toLong() and 255) shl (i * 8)) }
    }

    /**
     * The bounds check makes probes such as q - 20 near the buffer start return false.
     */
    private fun sig(b: ByteArray, at: Int, third: Int, fourth: Int) =
        at >= 0 && at + 4 <= b.size && b[at] == 0x50.toByte() && b[at + 1] == 0x4b.toByte() &&
            b[at + 2] == third.toByte() && b[at + 3] == fourth.toByte()

    fun offset(file: File): Long? = layout(file)?.firstLocal

    internal fun layout(file: File): Layout? = try {
        if (!file.isFile || file.length() < EOCD_FIXED || ExtraLayers.isTar(file) || ExtraLayers.isLz4(file) || ExtraLayers.isEnc(file)) null
        else RandomAccessFile(file, "r").use { raf ->
            val len = raf.length()
            // Files starting with an "MZ" executable header are not handled here.
            if (raf.readUnsignedByte() == 0x4d && raf.readUnsignedByte() == 0x5a) return null
            val tailLen = minOf(len, EOCD_SEARCH).toInt()
            val tailStart = len - tailLen
            val tail = ByteArray(tailLen).also { raf.seek(tailStart); raf.readFully(it) }
            // Scanning downward from the last position a whole record fits means the candidate
            // nearest the end is tried first.
            var q = tailLen - EOCD_FIXED.toInt()
            while (q >= 0) {
                if (Native7z.cancelled) return null
                // The comment length at offset 20 must fit inside the buffer.
                if (sig(tail, q, 5, 6) && q + EOCD_FIXED + u16(tail, q + 20) <= tailLen) {
                    try {
                        // An exception from one candidate is swallowed, so the scan goes on to
                        // earlier positions.
                        directoryOffset(raf, tail, tailStart, q)?.let { return it }
                    } catch (_: Throwable) { null }
                }
                q--
            }
            null
        }
    } catch (_: Throwable) {
        null
    }

    private fun directoryOffset(raf: RandomAccessFile, tail: ByteArray, tailStart: Long, q: Int): Layout? {
        // Both disk numbers must be zero, so multi-disk archives are rejected.
        if (u16(tail, q + 4) != 0 || u16(tail, q + 6) != 0) return null
        val eocdPos = tailStart + q
        var count = u16(tail, q + 10).toLong()
        var size = u32(tail, q + 12)
        var offset = u32(tail, q + 16)
        var zip64Offset: Long? = null
        val locatorStart = q - 20
        val hasLocator = sig(tail, locatorStart, 6, 7)
        val endRecord = if (hasLocator) {
            if (u32(tail, q - 16) != 0L || u32(tail, q - 4) != 1L) return null
            // Permit ZIP64 extensible data of up to 4040 bytes between the two records.
            val p = (q - 76 downTo maxOf(0, q - 4116)).firstOrNull {
                sig(tail, it, 6, 6) &&
                    u64(tail, it + 4)?.let { size -> size >= 44 && it + 12 + size == locatorStart.toLong() } == true
            } ?: return null
            if (u32(tail, p + 16) != 0L || u32(tail, p + 20) != 0L) return null
            count = u64(tail, p + 32) ?: return null
            size = u64(tail, p + 40) ?: return null
            offset = u64(tail, p + 48) ?: return null
            zip64Offset = u64(tail, q - 12) ?: return null
            tailStart + p
        } else {
            // Without a locator, saturated fields would need ZIP64 values that are absent.
            if (count == 0xffffL || size == 0xffff_ffffL || offset == 0xffff_ffffL) return null
            eocdPos
        }
        // An empty archive is accepted only when its record starts the file.
        if (count == 0L && size == 0L) return if (endRecord == 0L) Layout(0, 0, EOCD_FIXED, 0, 0) else null
        if (count !in 1..100_000 || size < 46 || size > endRecord) return null
        val cdStart = endRecord - size
        // SFX stubs are at the beginning, after which all local offsets have a constant shift.
        val prefix = cdStart - offset
        if (prefix < 0) return null
        var p = cdStart
        var validatedFirst = Long.MAX_VALUE
        repeat(count.toInt()) {
            if (Native7z.cancelled) return null
            if (p > endRecord - 46) return null
            val h = ByteArray(46).also { raf.seek(p); raf.readFully(it) }
            // Offset 34 holds the entry's starting disk number, which must be zero.
            if (!sig(h, 0, 1, 2) || u16(h, 34) != 0) return null
            val name = u16(h, 28); val extra = u16(h, 30); val comment = u16(h, 32)
            val next = p + 46 + name + extra + comment
            if (next > endRecord) return null
            var localOffset = u32(h, 42)
            if (localOffset == 0xffff_ffffL) {
                val e = ByteArray(extra).also { raf.seek(p + 46 + name); raf.readFully(it) }
                var q2 = 0; var fixed: Long? = null
                while (q2 + 4 <= e.size) {
                    val id = u16(e, q2); val n = u16(e, q2 + 2)
                    if (q2 + 4 + n > e.size) return null
                    if (id == 1) {
                        var x = q2 + 4
                        // In the ZIP64 extra field, the uncompressed size and then the compressed
                        // size precede the offset, but only when their 32-bit fields are
                        // saturated.
                        if (u32(h, 24) == 0xffff_ffffL) x += 8
                        if (u32(h, 20) == 0xffff_ffffL) x += 8
                        fixed = if (x + 8 <= q2 + 4 + n) u64(e, x) else null
                        break
                    }
                    q2 += 4 + n
                }
                localOffset = fixed ?: return null
            }
            if (localOffset > Long.MAX_VALUE - prefix) return null
            val localActual = localOffset + prefix
            // A local header needs 30 fixed bytes ahead of the central directory.
            if (localActual < 0 || localActual > cdStart - 30) return null
            val local = ByteArray(4).also { raf.seek(localActual); raf.readFully(it) }
            if (!sig(local, 0, 3, 4)) return null
            // The minimum is kept because entries need not appear in file order.
            validatedFirst = minOf(validatedFirst, localActual)
            p = next
        }
        // The headers must fill the directory exactly.
        if (p != endRecord) return null
        return Layout(validatedFirst, prefix, eocdPos + EOCD_FIXED + u16(tail, q + 20), offset, cdStart, zip64Offset = zip64Offset, zip64Start = if (hasLocator) endRecord else null)
    }

    /**
     * An offset of 3,000,000 gives 2 whole MiB plus 1, which is "-tzip:s3m"; an offset that is
     * null or zero gives an empty list.
     */
    fun typeArgs(file: File): List<String> = offset(file)?.takeIf { it > 0 }?.let { listOf("-tzip:s${it / 1_048_576 + 1}m") }.orEmpty()
}
