package xyz.allavel.unzip

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Bundled 7-Zip engine (`lib7zz.so`), run as a child process.
 *
 * Archive paths are passed after the `--` terminator so they can never be
 * parsed as 7-Zip switches.
 */
object Native7z {

    /**
     * run() never clears this flag; callers must call resetCancel() before a new job.
     */
    @Volatile var cancelled: Boolean = false
        private set
    @Volatile private var current: Process? = null

    /** Request cancellation of the current run (kills the process). */
    fun cancel() { cancelled = true; current?.destroyForcibly() }
    fun resetCancel() { cancelled = false }

    private var cached: String? = null
    private var checked = false

    /** Absolute binary path, or null if the engine is not installed. */
    fun binary(ctx: Context): String? {
        // The first lookup's result, even null, is kept for the object's lifetime, so a binary
        // copied into filesDir later is only found after a restart.
        if (checked) return cached
        checked = true
        val candidates = listOf(
            File(ctx.applicationInfo.nativeLibraryDir, "lib7zz.so"),
            File(ctx.filesDir, "lib7zz.so"),
        )
        // An executable candidate is preferred; otherwise a plain file is returned anyway, so a
        // non-null path does not guarantee it can be run.
        cached = candidates.firstOrNull { it.isFile && it.canExecute() }?.absolutePath
            ?: candidates.firstOrNull { it.isFile }?.absolutePath
        return cached
    }

    fun isReady(ctx: Context) = binary(ctx) != null

    /** First line of the engine's banner that mentions "7-Zip". */
    fun version(ctx: Context): String? {
        val bin = binary(ctx) ?: return null
        val r = run(listOf(bin), timeoutMs = 8000)
        return r.out.lineSequence().firstOrNull { it.contains("7-Zip") }?.trim()
    }

    /** Console charset switch for 7-Zip. */
    const val ARG_CHARSET = "-sccUTF-8"

    // ---- runner -------------------------------------------------------

    data class Run(val code: Int, val out: String, val err: String, val timedOut: Boolean = false) {
        val ok get() = code == 0
        /**
         * The newline is added only when stderr has text, so a clean run yields stdout unchanged.
         */
        val merged get() = if (err.isEmpty()) out else "$out\n$err"
    }

    /**
     * Run an engine command with an optional timeout. stdin is closed so a
     * prompt can never hang the app forever. Child gets a UTF-8 locale so
     * 中文 names and messages are handled correctly.
     */
    fun run(argv: List<String>, timeoutMs: Long = 0, onLine: ((String) -> Unit)? = null): Run {
        val pb = ProcessBuilder(argv).redirectErrorStream(false)
        pb.environment()["LANG"] = "C.UTF-8"
        pb.environment()["LC_ALL"] = "C.UTF-8"
        val p: Process = try {
            pb.start()
        } catch (e: Exception) {
            return Run(-1, "", "无法启动 7-Zip: ${e.message}")
        }
        // This is published so that cancel() on another thread can kill the running process.
        current = p
        try { p.outputStream.close() } catch (_: Exception) {}
        val out = StringBuilder(); val err = StringBuilder()
        // Stream output line-by-line: 7-Zip's progress lines end with bare
        // '\r' (overwritten in place), which readLine() would swallow until
        // the very end – so we forward both \r and \n.
        val tOut = Thread { try { p.inputStream.bufferedReader(Charsets.UTF_8).use { r -> pump(r) { line -> synchronized(out) { out.append(line).append('\n') }; onLine?.invoke(line) } } } catch (_: Exception) {} }
        val tErr = Thread { try { p.errorStream.bufferedReader(Charsets.UTF_8).use { r -> pump(r) { line -> synchronized(err) { err.append(line).append('\n') }; onLine?.invoke(line) } } } catch (_: Exception) {} }
        tOut.start(); tErr.start()
        val finished: Boolean
        if (timeoutMs > 0) {
            finished = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        } else {
            p.waitFor(); finished = true
        }
        // On timeout the process is killed and the code is -1 with timedOut set; a failed start is
        // also -1 but without timedOut.
        return if (!finished) {
            p.destroyForcibly()
            tOut.join(1500); tErr.join(1500)
            current = null
            Run(-1, out.toString(), err.toString(), timedOut = true)
        } else {
            // The joins are bounded, so output still in flight after 3 seconds is left out of the
            // result.
            tOut.join(3000); tErr.join(3000)
            current = null
            Run(p.exitValue(), out.toString(), err.toString())
        }
    }

    /** Forward lines and '<n>%' progress fragments to [emit]. */
    internal fun pump(reader: java.io.Reader, emit: (String) -> Unit) {
        val buf = StringBuilder()
        var ch: Int
        while (reader.read().also { ch = it } != -1) {
            // Backspace (8) is treated like a line ending, so each in-place progress redraw
            // becomes its own fragment instead of piling up in the buffer.
            if (ch == '\r'.code || ch == '\n'.code || ch == 8) {
                if (buf.isNotEmpty()) { emit(buf.toString()); buf.setLength(0) }
            } else {
                buf.append(ch.toChar())
                // A '<n>%' fragment with no line ending is a progress
                // update – forward it so the UI reflects real unpack progress.
                if (ch == '%'.code && buf.toString().trim().matches(Regex("[0-9]{1,3}%"))) {
                    emit(buf.toString())
                }
            }
        }
        if (buf.isNotEmpty()) emit(buf.toString())
    }

    // ---- shared probes ------------------------------------------------

    data class Info(val readable: Boolean, val encrypted: Boolean, val entries: Int = 0, val error: String? = null)

    /** List metadata cheaply (`l -slt -ba`). Never extracts. */
    fun probe(bin: String, archive: File, timeoutMs: Long = 120_000): Info {
        val args = mutableListOf(bin, "l", "-slt", "-ba", ARG_CHARSET)
        // Extra type switches for this archive, supplied by ZipPayload.
        args += ZipPayload.typeArgs(archive)
        args += listOf("--", archive.absolutePath)
        val r = run(args, timeoutMs = timeoutMs)
        val text = r.merged
        /**
         * This scans the merged text before the exit code is checked, but a failed run keeps this
         * flag only through the password branch.
         */
        val encrypted = text.lineSequence().any { it.trim().equals("Encrypted = +", true) || it.trim().equals("Encrypted = Yes", true) }
        return if (r.ok) {
            val entries = text.lineSequence().count { it.trim().startsWith("Path = ") }
            Info(true, encrypted, entries)
        } else {
            // Classify why the engine refused, so the UI can give a precise
            // reason instead of a generic "无法读取".
            when {
                // The first match wins, so the volume check runs first; "unexpected end of
                // archive" would otherwise fall through to the later checks.
                isVolumeError(text) -> Info(false, false, error = SplitVolumes.message(null, null))
                isPasswordError(text) -> Info(false, true)
                isNotArchive(text) -> Info(false, false, error = "不是可识别的压缩包")
                else -> Info(false, false, error = "无法读取压缩包")
            }
        }
    }

    fun isVolumeError(text: String): Boolean {
        val t = text.lowercase()
        return t.contains("missing volume") || t.contains("cannot find volume") ||
            t.contains("can't find volume") || t.contains("unexpected end of archive") ||
            t.contains("unexpected end of data") || t.contains("you need to start extraction from a previous volume")
    }

    fun isPasswordError(text: String): Boolean {
        val t = text.lowercase()
        // Matches 7-Zip's messages for a wrong or missing password, including
        // archives whose headers are encrypted.
        return t.contains("wrong password") || t.contains("cannot open encrypted archive") ||
            t.contains("password is incorrect") || t.contains("encrypted archive") ||
            t.contains("enter password") || (t.contains("break signaled") && t.contains("password"))
    }

    fun isNotArchive(text: String): Boolean {
        val t = text.lowercase()
        return t.contains("cannot open the file as archive") || t.contains("is not archive") ||
            t.contains("can not open the file as archive")
    }
}
