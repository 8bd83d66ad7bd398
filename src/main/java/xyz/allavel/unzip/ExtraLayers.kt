/*
 * Detects and unwraps outer layers around an archive: LZ4 frames, a five-byte SSEF marker, and a
 * TAR header checked by its checksum. It also extracts AES-encrypted ZIP files when the password
 * candidates contain non-ASCII characters. isLz4, isEnc and isTar only inspect leading bytes and
 * return false on any error. lz4 and aes write into a stage directory, report through the
 * UnzipEngine.Ev callback, and return a Result rather than throwing. aes reads the central
 * directory through readZipModel and checks every entry name with safeTarget both before and
 * during extraction.
 */
package xyz.allavel.unzip

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

import net.lingala.zip4j.headers.HeaderReader
import net.lingala.zip4j.model.Zip4jConfig
import net.lingala.zip4j.model.ZipModel
import net.lingala.zip4j.model.enums.EncryptionMethod
import net.lingala.zip4j.util.UnzipUtil

import xyz.allavel.codec.MobileLz4InputStream

/**
 * 额外外层处理：LZ4 外层解码、SSEF 加密头与 TAR 头识别，以及非 ASCII 密码的 AES ZIP 校验与解压。
 */
object ExtraLayers {

    /** 解码结果；失败时 error 携带异常信息。 */
    data class Result(val ok: Boolean, val password: String? = null,
                      val needPassword: Boolean = false, val error: String? = null)

    /**
     * Any read failure gives an empty array, so a header comparison against it simply fails.
     */
    private fun header(file: File, n: Int): ByteArray = try {
        java.io.FileInputStream(file).use { s -> ByteArray(n).also { s.read(it) } }
    } catch (_: Throwable) { ByteArray(0) }

    /** 跳过可跳过帧后检查 LZ4 帧魔数，最多检查 64 个帧头。 */
    fun isLz4(file: File): Boolean = try {
        RandomAccessFile(file, "r").use { accessor ->
            var offset = 0L
            // Each pass reads one frame header. Skippable frames use magics 0x184D2A50 to
            // 0x184D2A5F, followed by a little-endian 32-bit size. A 16-byte skippable frame at
            // offset 0 moves the next check to offset 24.
            repeat(64) {
                if (offset > accessor.length() - 4L) return@use false
                accessor.seek(offset)
                // LZ4 frame fields are little-endian, but readInt is big-endian, so the bytes are
                // reversed.
                val magic = Integer.reverseBytes(accessor.readInt())
                when {
                    magic == 0x184D2204 -> return@use true
                    magic and 0xFFFFFFF0.toInt() != 0x184D2A50 -> return@use false
                    offset > accessor.length() - 8L -> return@use false
                }
                // The size is masked to its unsigned value, so a size above 2^31 does not turn the
                // offset negative.
                val skip = Integer.reverseBytes(accessor.readInt()).toLong() and 0xFFFFFFFFL
                offset += 8L + skip
            }
            false
        }
    } catch (_: Throwable) { false }

    /**
     * Compares only the first five bytes, so a file shorter than that yields false.
     */
    fun isEnc(file: File): Boolean = header(file, 5).contentEquals("SSEFE".toByteArray(Charsets.US_ASCII))

    /** TAR 头最小验证：148 起八进制校验和，且首字节非零。 */
    fun isTar(file: File): Boolean = try {
        val block = ByteArray(512)
        RandomAccessFile(file, "r").use { it.readFully(block) }
        // The eight-byte checksum field at 148 is parsed as octal after trimming spaces and NULs,
        // for example "0012345" to 5349. A non-numeric field rejects the file.
        val expected = String(block, 148, 8, Charsets.US_ASCII).trim(' ', '\u0000').toLongOrNull(8)
            ?: return false
        var actual = 0L
        for (i in block.indices) {
            // The checksum sums all 512 unsigned header bytes, with the checksum field itself
            // counted as eight spaces (8 × 32).
            actual += if (i in 148..155) 32L else block[i].toLong() and 0xFF
        }
        block[0].toInt() != 0 && actual == expected
    } catch (_: Throwable) { false }

    /**
     * 将 LZ4 外层解码到 stage 目录，按已读取的源字节报告进度。
     */
    fun lz4(source: File, stage: File, cb: (UnzipEngine.Ev) -> Unit): Result {
        cb(UnzipEngine.Ev.Log("识别到 LZ4 外层，自动解码后继续检查内层压缩包；原文件不改名")); cb(UnzipEngine.Ev.Stage(""))
        stage.mkdirs()
        // "data.tar.lz4" becomes "data.tar". A name without the suffix, or one that is only
        // ".lz4", falls back to "decoded.bin".
        val outputName = source.name.removeSuffix(".lz4").takeIf { it != source.name && it.isNotBlank() }
            ?: "decoded.bin"
        val outputFile = File(stage, outputName)
        var consumed = 0L
        return try {
            source.inputStream().buffered().use { rawInput ->
                val countedInput = object : java.io.FilterInputStream(rawInput) {
                    override fun read(): Int {
                        val value = super.read()
                        if (value >= 0) consumed++
                        return value
                    }

                    // Counts bytes taken from the source, not decoded bytes, so progress matches
                    // the compressed file's length.
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        val count = `in`.read(b, off, len)
                        if (count > 0) consumed += count
                        return count
                    }
                }
                MobileLz4InputStream(countedInput).use { decoded ->
                    outputFile.outputStream().use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var percent = -1
                    while (true) {
                        SafeOutput.checkStop()
                        val count = decoded.read(buffer)
                        if (count < 0) break
                        // Before each write, the stage volume must keep 32 MiB free beyond the
                        // chunk about to be written.
                        if (stage.usableSpace < count.toLong() + 32L * 1024 * 1024)
                            throw java.io.IOException("存储空间不足")
                        output.write(buffer, 0, count)
                        // 进度按已读取的源字节计算，上限 99%。
                        val nextPercent = (consumed * 100 / maxOf(1L, source.length()))
                            .toInt().coerceIn(0, 99)
                        // A Percent event is sent only when the whole-number percentage changes.
                        // For example, 512 KiB consumed of a 1 MiB source gives 50.
                        if (nextPercent != percent) { percent = nextPercent; cb(UnzipEngine.Ev.Percent(percent)) }
                    }
                    }
                }
            }
            cb(UnzipEngine.Ev.Log("LZ4 解码及校验完成")); Result(true)
        } catch (e: Exception) { Result(false, error = "${e.message}") }
    }

    /**
     * 仅当存在非 ASCII 密码候选且 ZIP 中有 AES 条目时，用最小的 AES 条目校验候选密码，
     * 匹配后以 UTF-8 方式解压全部条目；返回 null 表示不适用此路径。
     */
    fun aes(source: File, stage: File, passwords: List<String>, cb: (UnzipEngine.Ev) -> Unit): Result? {
        // Only candidates with a character above 0x7F are tried here, and duplicates are dropped.
        val candidates = passwords.filter { it.any { ch -> ch.code > 0x7F } }.distinct()
        if (candidates.isEmpty()) return null
        ZipPayload.offset(source) ?: return null
        // 中央目录解析失败则不适用此路径。
        val model = try {
            readZipModel(source)
        } catch (_: Exception) { return null }
        val headers = model.centralDirectory.fileHeaders
        if (model.isSplitArchive) return null
        val aes = headers.filter { !it.isDirectory && it.encryptionMethod == EncryptionMethod.AES }
        // The smallest AES entry, limited to 8 MiB, is the cheapest one to decrypt in full for
        // each candidate.
        val target = aes.minByOrNull { it.uncompressedSize } ?: return null
        if (target.uncompressedSize !in 0..(8L shl 20)) return null
        cb(UnzipEngine.Ev.Stage("正在校验 AES ZIP 密码"))
        // A candidate wins when the target entry reads to its end without an exception. checkStop
        // is called again in the catch so a pending stop is raised rather than counted only as a
        // failed candidate.
        val correct = candidates.firstOrNull { candidate ->
            SafeOutput.checkStop(); try {
                UnzipUtil.createZipInputStream(model, target, candidate.toCharArray()).use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (input.read(buffer) >= 0) SafeOutput.checkStop()
                }; true
            } catch (_: Exception) { SafeOutput.checkStop(); false }
        } ?: return null
        return try {
            var total = 0L
            // This first pass writes nothing. It adds up sizes with an overflow guard, validates
            // every name, and rejects the archive if any entry's Unix mode marks a symbolic link
            // (type nibble 0xA).
            for (h in headers) {
                if (h.uncompressedSize < 0 || total > Long.MAX_VALUE - h.uncompressedSize)
                    throw java.io.IOException("条目大小异常")
                total += h.uncompressedSize; safeTarget(stage, h.fileName)
                val ea = h.externalFileAttributes
                if (ea.size >= 4 && (ea[3].toInt() and 0xF0) == 0xA0) throw java.io.IOException("")
            }
            // The whole declared size must fit while leaving 32 MiB free.
            stage.mkdirs(); if (total > stage.usableSpace - 32L * 1024 * 1024) throw java.io.IOException("存储空间不足")
            cb(UnzipEngine.Ev.Log("已匹配 AES ZIP 密码，使用 UTF-8 兼容方式解压"))
            cb(UnzipEngine.Ev.Work(total, headers.size))
            var done = 0L; var percent = -1
            headers.forEach { h ->
                SafeOutput.checkStop(); val out = safeTarget(stage, h.fileName)
                if (h.isDirectory) {
                    if (!out.isDirectory && !out.mkdirs()) throw java.io.IOException("无法创建结果目录")
                } else {
                    // createNewFile fails on an existing file, so two entries with the same path
                    // abort the extraction.
                    out.parentFile?.mkdirs(); if (!out.createNewFile()) throw java.io.IOException("")
                    var got = 0L; var crc = java.util.zip.CRC32()
                    UnzipUtil.createZipInputStream(model, h, correct.toCharArray()).use { input ->
                        out.outputStream().use { output ->
                            val buffer = ByteArray(256 * 1024)
                            while (true) {
                                SafeOutput.checkStop(); val count = input.read(buffer); if (count < 0) break
                                // Stops as soon as the output grows past the declared size,
                                // instead of only checking after the entry ends.
                                got += count; if (got > h.uncompressedSize) throw java.io.IOException("文件大小核验失败")
                                output.write(buffer, 0, count); crc.update(buffer, 0, count)
                                done += count; val next = (done * 100 / maxOf(1L, total)).toInt().coerceIn(0, 99)
                                if (next != percent) { percent = next; cb(UnzipEngine.Ev.Percent(next, h.fileName)) }
                            }
                        }
                    }
                    if (got != h.uncompressedSize) throw java.io.IOException("文件大小核验失败")
                    // AES entries are exempt from the CRC comparison, and only the size check
                    // applies to them.
                    if (h.encryptionMethod != EncryptionMethod.AES && crc.value != h.crc)
                        throw java.io.IOException("")
                }
            }; cb(UnzipEngine.Ev.Log("")); Result(true, correct)
        } catch (e: Exception) { Result(false, error = "${e.message}") }
    }

    private fun readZipModel(source: File): ZipModel {
        val layout = ZipPayload.layout(source) ?: throw IOException("")
        // The wrapper reports logicalEnd as the file length and redirects seeks to the recorded
        // central-directory and ZIP64 offsets to where those records actually start.
        return object : RandomAccessFile(source, "r") {
            override fun length(): Long = layout.logicalEnd
            override fun seek(position: Long) = super.seek(when {
                position == layout.centralOffset -> layout.centralStart
                layout.zip64Offset?.let { position == it } == true -> layout.zip64Start ?: position
                else -> position
            })
        }.use { zip ->
        HeaderReader().readAllHeaders(zip, Zip4jConfig(Charsets.UTF_8, 256 * 1024, true)).apply {
            zipFile = source
            // Local header offsets are shifted by the prefix length. With a 1024-byte prefix, an
            // entry recorded at 0 is read from 1024.
            if (layout.prefix > 0) centralDirectory.fileHeaders.forEach {
                it.offsetLocalHeader += layout.prefix
            }
        }
        }
    }

    private fun safeTarget(stage: File, name: String): File {
        // Backslashes are treated as separators, so "a\\..\\b" becomes "a/../b" and is rejected
        // for its ".." segment.
        val normal = name.replace('\\', '/').removeSuffix("/")
        if (normal.startsWith('/') || Regex("^[A-Za-z]:").containsMatchIn(normal) ||
            normal.split(*charArrayOf('/')).any { it.isEmpty() || it == "." || it == ".." })
            throw java.io.IOException("")
        val out = File(stage, normal)
        // The canonical check also catches escapes that the text checks miss, such as those made
        // through existing links on disk.
        if (!out.canonicalPath.startsWith(stage.canonicalPath + File.separator))
            throw java.io.IOException("")
        return out
    }
}
