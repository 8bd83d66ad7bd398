/*
 * Moves extracted content to its final place without overwriting anything, checking for
 * cancellation between steps. move retries a plain rename with short pauses. It then falls back to
 * rebuilding directories recursively, or to a streamed copy that is synced and size-checked before
 * the source is removed.
 */
package xyz.allavel.unzip

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.file.Files

object SafeOutput {
    /**
     * Called before each step and each copy chunk, so cancelling stops the move at the next check.
     */
    fun checkStop() {
        if (Native7z.cancelled)
            throw InterruptedIOException("已取消，原包与已解出的内容均已保留")
    }

    @Throws(IOException::class, InterruptedException::class)
    fun move(source: File, target: File) {
        checkStop()
        // Existing targets and symbolic-link sources are refused before anything is touched.
        if (target.exists()) throw IOException("结果目录出现同名内容，已保留：${target.absolutePath}")
        if (Files.isSymbolicLink(source.toPath())) throw IOException("拒绝移动链接文件")
        // Try a plain rename a few times before falling back to copying.
        for (delay in longArrayOf(0, 60, 180)) {
            if (delay > 0) Thread.sleep(delay)
            checkStop()
            // The target is checked again on each attempt because it may appear during the pauses
            // of 0, 60 and 180 ms.
            if (target.exists()) throw IOException("结果目录出现同名内容：${target.absolutePath}")
            if (source.renameTo(target)) return
        }
        // A directory is recreated empty, then each child is moved into it recursively under the
        // same rules.
        if (source.isDirectory) {
            if (!target.mkdir()) throw IOException("无法创建结果目录：${target.absolutePath}")
            for (child in source.listFiles() ?: throw IOException("无法读取已解出的目录"))
                move(child, File(target, child.name))
            source.delete()
            return
        }
        if (!source.isFile) throw IOException("已解出的文件不存在：${source.absolutePath}")
        val size = source.length()
        if (!target.createNewFile()) throw IOException("无法创建结果文件：${target.absolutePath}")
        var copied = 0L
        try {
            source.inputStream().use { input ->
                target.outputStream().use { output ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        checkStop()
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        copied += n
                    }
                    output.fd.sync()
                }
            }
            // Bytes read, target length and source length must all equal the size taken before the
            // copy; on any failure or cancellation the partial target is deleted and the source
            // kept.
            if (copied != size || target.length() != size || source.length() != size)
                throw IOException("结果复制校验失败，已保留源文件")
        } catch (e: Exception) {
            target.delete()
            throw e
        }
        // The source is deleted only after a verified copy, so content always exists in at least
        // one place.
        if (!source.delete()) throw IOException("文件已复制，但临时文件暂时无法移除：${source.absolutePath}")
    }
}
