package xyz.allavel.unzip

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * 解压流水线。
 *
 * 阶段：识别主文件 → 识别分卷 →
 *       试空密码 / 逐个试密码 → 解压 → 校验 → 去包装目录 →
 *       统计 → 递归解压内层压缩包。
 */
class UnzipEngine(private val ctx: Context) {

    /**
     * Matches 7-Zip progress lines: optional leading spaces, one to three digits, a percent sign,
     * then optionally spaces and a count. Group 1 is the percentage. For " 42% 17 - a.txt" the
     * match is " 42% 17", and the part after it becomes the current entry name.
     */
    private val percentRe = Regex("""^\s*(\d{1,3})%(?:\s+\d+)?""")

    /**
     * Events sent through the callback given to execute. Stage names a phase, with an optional
     * layer number. Work carries the totals from the pre-check listing. Percent carries progress
     * and, when known, the current entry. Log carries one message line.
     */
    sealed interface Ev {
        data class Stage(val label: String, val layer: Int? = null) : Ev
        data class Work(val totalBytes: Long, val totalFiles: Int) : Ev
        data class Percent(val value: Int, val current: String? = null) : Ev
        data class Log(val line: String) : Ev
    }

    /**
     * The main archive is looked up in the directory of the first entry of files. Passwords are
     * tried in list order. When nested is false, inner archives are left packed.
     */
    data class Request(
        val workRoot: File,          // 工作目录
        val outputRoot: File,        // 输出根目录
        val displayName: String,     // 输出目录名
        val files: List<File>,       // 压缩包（含分卷）
        val passwords: List<String>, // 候选密码
        val nested: Boolean = true,
    )

    /**
     * ok can be true even when inner layers failed; nestedFailed and needPassword report that
     * case. fileCount and bytes come from walking the final directory and are zero on every
     * failure path.
     */
    data class Outcome(
        val ok: Boolean,
        val outputDir: File?,
        val fileCount: Int,
        val bytes: Long,
        val usedPassword: String?,
        val needPassword: Boolean = false,
        val error: String? = null,
        val nestedFailed: Int = 0,   // 内层压缩包解开失败的个数
    )

    /**
     * Result of trying every candidate on one archive. usedPassword stays null when the archive
     * opened without a password.
     */
    private data class ExtractResult(
        val ok: Boolean,
        val usedPassword: String? = null,
        val needPassword: Boolean = false,
        val error: String? = null,
    )

    /**
     * Result of a single attempt with one password or with none.
     */
    private data class SingleResult(
        val ok: Boolean,
        val needPassword: Boolean = false,
        val error: String? = null,
    )

    /**
     * Checks the input, extracts the outer archive into a hidden temporary directory under
     * outputRoot, and moves the result into a fresh uniquely named directory. It then optionally
     * unpacks inner archives and counts what remains. Every early return before the temporary
     * directory exists leaves outputRoot untouched.
     */
    fun execute(req: Request, cb: (Ev) -> Unit): Outcome {
        if (req.files.isEmpty()) {
            return Outcome(false, null, 0, 0L, null, error = "没有可解压的文件")
        }
        val dir = req.files.first().parentFile

        // 主文件
        val main = File(dir, ArchiveName.pickMain(req.files.map { it.name }))
        if (!main.exists()) {
            return Outcome(false, null, 0, 0L, null, error = "找不到主文件: ${main.name}")
        }

        /**
         * A non-null result lists the missing volumes; it is turned into a message together with
         * the number of files supplied.
         */
        val missing = SplitVolumes.missingFiles(req.files)
        if (missing != null) {
            return Outcome(false, null, 0, 0L, null,
                error = SplitVolumes.message(missing, req.files.size))
        }
        /**
         * mkdirs runs only when the directory is absent, so an existing output root passes.
         */
        if (!req.outputRoot.isDirectory && !req.outputRoot.mkdirs()) {
            return Outcome(false, null, 0, 0L, null,
                error = "无法创建输出目录，请在设置中重新选择保存位置")
        }

        // 在输出根目录下建一个临时子目录
        val tmp = File(req.outputRoot, NEST_TMP + UUID.randomUUID()).also {
            // mkdir rather than mkdirs is enough, because the line above has just ensured the
            // parent exists. The random UUID keeps repeated runs from sharing a staging directory.
            if (!it.mkdir()) return Outcome(false, null, 0, 0L, null, error = "")
        }

        cb(Ev.Stage("", 1))
        cb(Ev.Log("" + req.displayName + "" + main.name + ""))

        /**
         * On failure the staging directory is deleted, so a failed run leaves no partial output in
         * outputRoot.
         */
        val firstTry = extractWithPasswords(main, tmp, req.passwords, cb)
        if (!firstTry.ok) {
            tmp.deleteRecursively()
            return Outcome(false, null, 0, 0L, null,
                needPassword = firstTry.needPassword, error = firstTry.error)
        }

        if (firstTry.usedPassword != null) {
            cb(Ev.Log("已使用预设密码成功解压"))
        }

        // 去包装目录
        cb(Ev.Stage("整理本层文件"))
        /**
         * uniqueDir returns a path that does not exist yet, which moveChildren inside flatten
         * requires.
         */
        val finalDir = uniqueDir(req.outputRoot, req.displayName)
        finalDir.parentFile?.mkdirs()
        /**
         * When flatten fails, the staging directory is kept. Outcome points at finalDir if
         * anything reached it, otherwise at the staging directory.
         */
        if (!flatten(tmp, finalDir)) {
            cb(Ev.Log("内容已解出，但整理结果未完成；请检查保存位置权限和剩余空间。已解出的内容保留在：${tmp.absolutePath}；已移出的内容位于：${finalDir.absolutePath}"))
            return Outcome(false, finalDir.takeIf { it.exists() } ?: tmp, 0, 0L,
                firstTry.usedPassword,
                error = "内容已解出，但整理结果未完成；请检查保存位置权限和剩余空间。已解出的内容保留在：${tmp.absolutePath}；已移出的内容位于：${finalDir.absolutePath}")
        }
        tmp.deleteRecursively()

        // 递归解压内层压缩包
        var nestedResult = NestedResult()
        if (req.nested) {
            cb(Ev.Stage(""))
            // The password that opened the outer archive goes first and duplicates are dropped.
            // For example, if "b" worked with candidates ["a","b"], the list becomes ["b","a"].
            nestedResult = resolveNested(finalDir, (listOfNotNull(firstTry.usedPassword) + req.passwords).distinct(), cb)
            collapseSameNameDir(finalDir)
        }
        val nestedFailed = nestedResult.failed

        // 统计
        cb(Ev.Stage("核对结果与统计文件"))
        var files = 0
        var size = 0L
        /**
         * Only regular files are counted. This runs after resolveNested, so intermediate archives
         * it deleted are not included.
         */
        finalDir.walkTopDown().forEach { f ->
            if (f.isFile) { files++; size += f.length() }
        }

        cb(Ev.Percent(100))
        if (nestedFailed > 0) cb(Ev.Log("$nestedFailed 个内层压缩包未能解开（可能需要密码）"))
        cb(Ev.Log("" + files + "" + formatStatic(size)))
        /**
         * The message follows the same rule resolveNested uses: intermediates are deleted only
         * when nothing failed and nothing was cancelled.
         */
        cb(Ev.Log(if (nestedFailed > 0 || Native7z.cancelled) "最外层原包及分卷保留；未完成任务的中间包也已保留"
                  else "最外层原包及分卷保留；已核验成功的中间包已清理"))

        /**
         * Success is reported even if some inner archives failed. An error text is set only when
         * an inner archive still needs a password.
         */
        return Outcome(true, finalDir, files, size, firstTry.usedPassword,
            needPassword = nestedResult.needPassword,
            error = if (nestedResult.needPassword) "内层压缩包的现有密码未匹配，请添加解压密码后重试" else null,
            nestedFailed = nestedFailed)
    }

    /**
     * Handlers are checked in a fixed order: the own encrypted format, then LZ4, then the AES
     * handler, then 7-Zip. The first handler that claims the archive decides the result, and later
     * handlers are not tried.
     */
    private fun extractWithPasswords(
        archive: File,
        outDir: File,
        passwords: List<String>,
        cb: (Ev) -> Unit,
    ): ExtractResult {
        // 自有加密包
        if (ExtraLayers.isEnc(archive)) {
            EncSupport.extract(archive, outDir, passwords, cb).let {
                return ExtractResult(it.ok, it.password, it.needPassword, it.error)
            }
        }
        if (ExtraLayers.isLz4(archive)) {
            return ExtraLayers.lz4(archive, outDir, cb).let { ExtractResult(it.ok, error = it.error) }
        }
        // A null result means the AES handler did not take this archive, so control falls through
        // to 7-Zip.
        ExtraLayers.aes(archive, outDir, passwords, cb)?.let {
            return ExtractResult(it.ok, it.password, it.needPassword, it.error)
        }

        val binary = Native7z.binary(ctx)
            ?: return ExtractResult(false, error = "")
        // A positive offset is only reported here; runExtract adds the matching type arguments
        // through ZipPayload.typeArgs.
        val zipOffset = ZipPayload.offset(archive)
        if (zipOffset != null && zipOffset > 0L) {
            cb(Ev.Log("识别到视频/文件外壳后的 ZIP，自动跳过前置数据（${formatStatic(zipOffset)}），无需修改原文件"))
        }

        cb(Ev.Stage(""))
        val probe = Native7z.probe(binary, archive)
        if (Native7z.cancelled) return ExtractResult(false, error = "")
        // An unreadable archive is rejected only when the probe also did not flag encryption.
        // Encrypted archives with unreadable headers go on to the password loop.
        if (!probe.readable && !probe.encrypted) {
            return ExtractResult(false, error = probe.error ?: "无法读取压缩包")
        }
        if (probe.entries > 0) cb(Ev.Log("" + probe.entries))
        // Unencrypted archives are first extracted without a password. If that attempt reports a
        // password error anyway, the loop below still runs; any other error stops here.
        if (!probe.encrypted) {
            val empty = runExtract(archive, outDir, null, cb)
            if (empty.ok) return ExtractResult(true)
            if (Native7z.cancelled) return ExtractResult(false, error = "")
            if (!empty.needPassword) return ExtractResult(false, error = empty.error ?: "")
        }

        cb(Ev.Log("压缩包已加密，开始尝试密码…"))
        // idx counts every entry, including skipped empty ones, so the displayed "n/total" matches
        // the 1-based position in the list.
        var idx = 0
        passwords.forEach { pwd ->
            idx++
            if (pwd.isEmpty()) return@forEach
            if (Native7z.cancelled) return ExtractResult(false, error = "")
            cb(Ev.Stage("" + idx + "/" + passwords.size + ""))
            cb(Ev.Log("" + idx + ""))
            // The output is cleared before each attempt because extraction uses -aos, which skips
            // existing files. Leftovers from a failed password would otherwise stay and could pass
            // the size check.
            outDir.deleteRecursively()
            outDir.mkdirs()
            val r = runExtract(archive, outDir, pwd, cb)
            if (r.ok) return ExtractResult(true, pwd, false, null)
            if (Native7z.cancelled) return ExtractResult(false, error = "")
            // Any error other than a wrong password ends the loop, and the remaining candidates
            // are not tried.
            if (!r.needPassword) return ExtractResult(false, error = r.error ?: "")
        }
        // Reached when every non-empty candidate failed with a password error, or when the list
        // had none to try.
        return ExtractResult(false, needPassword = true, error = "")
    }

    /**
     * Runs 7-Zip twice: first a technical listing (-slt -ba) to vet paths, links, sizes and free
     * space, then the real extraction. The extracted tree is then checked against the listing.
     */
    private fun runExtract(archive: File, outDir: File, pwd: String?, cb: (Ev) -> Unit): SingleResult {
        val binary = Native7z.binary(ctx) ?: return SingleResult(false, error = "")

        // 预检：先逐项检查路径、链接与大小，再创建输出目录。
        val listCmd = mutableListOf(binary, "l", "-slt", "-ba", Native7z.ARG_CHARSET)
        listCmd.addAll(ZipPayload.typeArgs(archive))
        // Both null and an empty string mean no password, so -p is added only for a non-empty
        // value.
        if (!pwd.isNullOrEmpty()) listCmd.add("-p" + pwd)
        listCmd.addAll(listOf("--", archive.absolutePath))
        val listed = Native7z.run(listCmd, timeoutMs = 120_000)
        // Volume errors are checked before password errors, and the extraction result at the end
        // is classified in the same order.
        if (!listed.ok) {
            if (Native7z.isVolumeError(listed.merged)) {
                return SingleResult(false, error = SplitVolumes.message(null, null))
            }
            if (Native7z.isPasswordError(listed.merged)) {
                return SingleResult(false, needPassword = true)
            }
            return SingleResult(false, error = summarize(listed.merged, listed.code))
        }
        val knownTypes = setOf("Symbolic Link", "Hard Link", "Copy Link")
        var sourceEntries = 0
        var totalBytes = 0L
        // Listing lines have the form "Key = Value". Lines without " = " give an empty key and
        // match none of the checks.
        listed.out.lineSequence().forEach { line ->
            val key = line.substringBefore(" = ", "").trim()
            val value = line.substringAfter(" = ", "").trim()
            if (key == "Path") {
                sourceEntries++
                val normalized = value.replace('\\', '/')
                // Backslashes become slashes first. "a\..\b" becomes "a/../b", whose segments
                // contain "..", so the whole archive is refused before anything is written.
                if (normalized.startsWith('/') ||
                    normalized.contains(Regex("^[A-Za-z]:")) ||
                    normalized.split(*charArrayOf('/')).contains("..")) {
                    return SingleResult(false, error = "压缩包含有越界路径，已保留原包")
                }
            }
            // A link-type field with any non-empty value refuses the whole archive.
            if (key in knownTypes && value.isNotEmpty()) {
                return SingleResult(false, error = "压缩包含有链接条目，已保留原包")
            }
            if (key == "Size") {
                val size = value.toLongOrNull() ?: 0L
                // A non-numeric size counts as 0. The check catches negative sizes, and sums that
                // would overflow before the addition happens.
                if (size < 0L || totalBytes > Long.MAX_VALUE - size)
                    return SingleResult(false, error = "压缩包大小异常")
                totalBytes += size
            }
        }
        if (sourceEntries == 0) return SingleResult(false, error = "压缩包中没有文件")
        // The directory is created first because File.usableSpace reports 0 for a path that does
        // not exist.
        outDir.mkdirs()
        // 预留 32 MB 余量。
        if (totalBytes > outDir.usableSpace - 32L * 1024 * 1024)
            return SingleResult(false, error = "存储空间不足，已保留原包")
        cb(Ev.Work(totalBytes, sourceEntries))
        cb(Ev.Percent(0))

        // -y answers prompts, -aos skips existing files, -bsp1 sends progress to stdout and -bb0
        // keeps the log minimal; the progress lines are parsed below.
        val cmd = mutableListOf<String>(
            binary, "x", "-y", "-aos", "-bsp1", "-bb0", Native7z.ARG_CHARSET,
            "-o" + outDir.absolutePath,
        )
        if (!pwd.isNullOrEmpty()) cmd.add("-p" + pwd)
        cmd.addAll(ZipPayload.typeArgs(archive))
        cmd.add(archive.absolutePath)

        Log.d(TAG, "extract: ${archive.name}")
        var sawPassword = false
        // Progress lines become Percent events. Other lines are forwarded only when they look like
        // errors or warnings. A password error seen in the stream is remembered even if the exit
        // output lacks it.
        val res = Native7z.run(cmd) { line ->
            val m = percentRe.find(line)
            if (m != null) {
                val pct = m.groupValues[1].toIntOrNull() ?: 0
                // For " 42% 17 - a.txt", the text after the match is " - a.txt". Trimming,
                // stripping the leading dashes and trimming again leaves "a.txt"; blank remainders
                // become null.
                val rest = line.substring(m.range.last + 1).trim().trimStart(*charArrayOf('-')).trim()
                cb(Ev.Percent(pct.coerceIn(0, 100), rest.takeIf { it.isNotBlank() }))
            } else if (line.isNotBlank() && !line.startsWith("7-Zip") && !line.startsWith("Scanning")) {
                if (Native7z.isPasswordError(line)) sawPassword = true
                if (line.startsWith("ERROR") || line.contains("Error") || line.contains("WARNING")) {
                    cb(Ev.Log(line.trim()))
                }
            }
        }
        return if (res.ok) {
            // 实际输出必须匹配本次预检；任何条目缺失或大小不符都按失败处理。
            val actualRecords = Regex("""\n\s*\n""").split(listed.out.replace("\r\n", "\n"))
            for (record in actualRecords) {
                val fields = record.lineSequence()
                    .filter { it.contains(" = ") }
                    .associate { it.substringBefore(" = ").trim() to it.substringAfter(" = ").trim() }
                val entryPath = fields["Path"] ?: continue
                val actual = File(outDir, entryPath.replace('\\', '/'))
                val isDirectory = fields["Folder"] == "+" ||
                    fields["Attributes"]?.startsWith("D") == true ||
                    fields["Mode"]?.startsWith("d") == true
                if (isDirectory && !actual.isDirectory)
                    return SingleResult(false, error = "" + entryPath)
                if (!isDirectory &&
                    (!actual.isFile || actual.length() != (fields["Size"]?.toLongOrNull() ?: 0L))) {
                    return SingleResult(false, error = "" + entryPath)
                }
            }
            cb(Ev.Percent(100))
            SingleResult(true)
        } else if (Native7z.isVolumeError(res.merged)) {
            SingleResult(false, error = SplitVolumes.message(null, null))
        } else if (sawPassword || Native7z.isPasswordError(res.merged)) {
            SingleResult(false, needPassword = true)
        } else if (Native7z.isNotArchive(res.merged)) {
            SingleResult(false, error = "不是可识别的压缩包")
        } else {
            SingleResult(false, error = summarize(res.merged, res.code))
        }
    }

    /**
     * Drops the banner, scanning and progress lines, then joins the last four remaining lines with
     * " / ". When nothing is left, the text is built from the exit code.
     */
    private fun summarize(output: String, code: Int): String {
        if (Native7z.isVolumeError(output)) return SplitVolumes.message(null, null)
        val lines = output.replace("\r", "\n").lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filter { !it.startsWith("7-Zip") && !it.startsWith("Scanning") && !percentRe.containsMatchIn(it) }
            .toList()
        return lines.takeLast(4).joinToString(" / ")
            .ifBlank { "" + code + "" }
    }

    companion object {
        /** 递归深度上限 */
        const val MAX_DEPTH = 20

        private const val TAG = ""
        /**
         * Prefix for the hidden staging directories used for both the outer and the inner
         * extractions.
         */
        private const val NEST_TMP = ".__nest_"

        /**
         * Below 1024 the value is printed in plain bytes. Otherwise it is divided by 1024 until it
         * is under 1024 or reaches TB: 1536 gives "1.5 KB". Locale.ROOT keeps the decimal point a
         * dot.
         */
        fun formatStatic(bytes: Long): String {
            if (bytes < 1024) return "$bytes" + " B"
            val units = arrayOf("KB", "MB", "GB", "TB")
            var x = bytes.toDouble() / 1024.0
            var i = 0
            while (x >= 1024 && i < units.lastIndex) { x /= 1024.0; i++ }
            return String.format(Locale.ROOT, "%.1f %s", x, units[i])
        }
    }

    /** 唯一子项是含压缩包的目录时，把它提升为目标目录。 */
    private fun flatten(stage: File, target: File): Boolean {
        // An unlistable or empty staging directory counts as failure, so an extraction that
        // produced nothing is not finalized.
        val children = stage.listFiles() ?: return false
        if (children.isEmpty()) return false
        // A lone wrapper directory is promoted only if it holds archives. A rename is tried first,
        // and moving its contents is the fallback.
        if (children.size == 1 && children[0].isDirectory &&
            ArchiveWrapper.archives(children[0]).isNotEmpty()) {
            if (!target.exists() && children[0].renameTo(target)) return true
            return moveChildren(children[0], target)
        }
        return moveChildren(stage, target)
    }

    private fun moveChildren(from: File, to: File): Boolean {
        // The target must not exist yet. So when flatten's rename is skipped because the target
        // exists, this call fails too.
        if (to.exists() || !to.mkdirs()) return false
        val children = from.listFiles() ?: return false
        return try {
            // The first failed move stops the loop. Items already moved stay in the target and the
            // rest stay in the source, which is why execute reports both paths.
            children.forEach { SafeOutput.move(it, File(to, it.name)) }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Result finalization failed; stage retained", e)
            false
        }
    }

    /**
     * Tries "name", then "name (2)" up to "name (999)", and after that appends the current time in
     * milliseconds.
     */
    private fun uniqueDir(root: File, name: String): File {
        val safe = sanitize(name)
        var target = File(root, safe)
        var n = 2
        while (target.exists() && n < 1000) {
            target = File(root, "$safe ($n)"); n++
        }
        if (target.exists()) target = File(root, "$safe-${System.currentTimeMillis()}")
        return target
    }

    fun sanitize(name: String): String {
        // Reserved characters and control characters become "_", and the result is trimmed of
        // trailing dots and spaces. "a:b. " becomes "a_b". An empty result falls back to "unzip",
        // and the length is capped at 120.
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_").trim().trimEnd(*charArrayOf('.', ' '))
        val base = cleaned.ifEmpty { "unzip" }
        return if (base.length > 120) base.substring(0, 120) else base
    }

    fun formatSize(bytes: Long) = formatStatic(bytes)

    /**
     * Breadth-first walk over inner archives. Each queue item is a volume group plus the layer of
     * the archive it was found in. Passwords that work are moved to the front for later groups.
     */
    private fun resolveNested(
        start: File,
        passwords: List<String>,
        cb: (Ev) -> Unit,
    ): NestedResult {
        var knownPasswords = passwords
        var discoveryLayer = 1
        val queue = ArrayDeque<Pair<List<File>, Int>>()
        // A group is identified by its joined absolute paths, so the same set of volumes is never
        // queued twice.
        val queued = HashSet<String>()
        val processed = mutableListOf<File>()
        var failed = 0
        var sawPassword = false

        // Directories are scanned through ArchiveWrapper.archives, with the second argument false
        // only for the start directory. Single files are kept when their signature qualifies.
        // Candidates are grouped by parent path and ArchiveName.groupKey, so the volumes of one
        // archive travel together.
        fun discover(entries: List<File>, extractedLayer: Int) {
            val candidates = entries.flatMap { entry ->
                if (entry.isDirectory) ArchiveWrapper.archives(entry, entry != start)
                else if (ArchiveSignature.isCandidate(entry)) listOf(entry) else emptyList()
            }
            val groups = LinkedHashMap<String, MutableList<File>>()
            candidates.forEach { groups.getOrPut("${it.parentFile!!.absolutePath}|${ArchiveName.groupKey(it.name)}") {
                mutableListOf()
            }.add(it) }
            groups.values.forEach { volumes ->
                val key = volumes.joinToString("|") { it.absolutePath }
                if (queued.add(key)) queue.add(volumes to extractedLayer)
            }
        }
        discover(listOf(start), discoveryLayer)

        while (queue.isNotEmpty() && !Native7z.cancelled) {
            val (volumes, parentLayer) = queue.removeFirst()
            // A group at the depth limit counts as a failure, which also means no intermediate
            // archive is deleted at the end.
            if (parentLayer >= MAX_DEPTH) {
                failed++
                cb(Ev.Log("嵌套达到 $MAX_DEPTH 层，剩余压缩包已保留"))
                continue
            }
            val extracted = extractInPlace(volumes.first().parentFile!!, volumes, parentLayer,
                knownPasswords, cb) { sawPassword = true }
            if (extracted != null) {
                processed += volumes
                extracted.usedPassword?.let { knownPasswords = (listOf(it) + knownPasswords).distinct() }
                // Anything found inside this group is one layer deeper than the group itself.
                discoveryLayer = parentLayer + 1
                discover(extracted.files, discoveryLayer)
            } else failed++
        }
        // Cancellation reports at least one failure, so execute says the intermediates were kept;
        // needPassword is not passed on in this case.
        if (Native7z.cancelled) return NestedResult(failed.coerceAtLeast(1))
        if (failed == 0) {
            cb(Ev.Stage("核验完成，清理中间压缩包"))
            // Deletion happens only when everything succeeded, and only for files canonically
            // inside start. The appended separator keeps a sibling such as "out2" from matching
            // the root "out".
            val protectedRoot = start.canonicalPath + File.separator
            processed.forEach { volume ->
                val path = volume.canonicalPath
                if (path.startsWith(protectedRoot) && volume.isFile && !volume.delete())
                    cb(Ev.Log("中间包暂时无法清理，已保留：${volume.name}"))
            }
        } else cb(Ev.Log("有内层包未完成，全部中间压缩包已保留，最外层原包不受影响"))
        return NestedResult(failed, sawPassword)
    }

    private data class NestedExtraction(val files: List<File>, val usedPassword: String?)

    /**
     * Extracts the main volume into a staging directory beside it and moves each top-level child
     * into dir, renaming on collision. It returns the moved paths for further discovery, or null
     * on failure.
     */
    private fun extractInPlace(
        dir: File,
        group: List<File>,
        nextLevel: Int,
        passwords: List<String>,
        cb: (Ev) -> Unit,
        onNeedPassword: () -> Unit,
    ): NestedExtraction? {
        val mainName = ArchiveName.pickMain(group.map { it.name })
        /**
         * Falls back to the first file when the chosen main name is not in the group.
         */
        val inner = group.firstOrNull { it.name == mainName } ?: group.first()
        /**
         * nextLevel is the layer of the containing archive, so an archive found inside the outer
         * one (layer 1) is shown as layer 2.
         */
        val nextDisplayLayer = nextLevel + 1
        cb(Ev.Stage("", nextDisplayLayer))
        cb(Ev.Log("发现内层压缩包：" + inner.name + "" + nextDisplayLayer + ""))
        val nestedDir = File(dir, NEST_TMP + UUID.randomUUID()).also { it.mkdirs() }
        val res = extractWithPasswords(inner, nestedDir, passwords, cb)
        if (!res.ok) {
            nestedDir.deleteRecursively()
            if (res.needPassword) onNeedPassword(); cb(Ev.Log("" + (res.error ?: ""))); return null
        }

        cb(Ev.Stage("整理本层文件"))
        val moved = mutableListOf<File>()
        (nestedDir.listFiles() ?: emptyArray()).forEach { child ->
            var target = File(dir, child.name)
            var n = 2
            // Collisions get numbered suffixes: "data.zip" becomes "data_2.zip", then
            // "data_3.zip". A name without an extension gets the suffix only, and "a.tar.gz"
            // becomes "a.tar_2.gz".
            while (target.exists()) {
                target = File(dir, child.nameWithoutExtension + "_" + n +
                    (if (child.extension.isEmpty()) "" else ".${child.extension}"))
                n++
            }
            try {
                SafeOutput.move(child, target)
            } catch (e: Exception) {
                Log.w(TAG, "嵌套文件搬移失败 ${child.name}", e)
                // The staging directory is kept, and children already moved stay in dir.
                cb(Ev.Log("整理失败，已保留原包及临时目录：${nestedDir.absolutePath}"))
                return null
            }
            moved += target
        }
        nestedDir.deleteRecursively(); return NestedExtraction(moved, res.usedPassword)
    }

    private fun collapseSameNameDir(root: File) {
        // Runs at most 20 rounds. Each round lifts the contents of a sole child directory that has
        // the root's name, ignoring case, into the root.
        repeat(20) {
            val children = root.listFiles() ?: return
            val backing = children.singleOrNull()?.takeIf {
                it.isDirectory && it.name.equals(root.name, ignoreCase = true)
            } ?: return
            val entries = backing.listFiles() ?: return
            if (entries.isEmpty()) return
            entries.forEach { entry ->
                if (File(root, entry.name).exists() || !entry.renameTo(File(root, entry.name))) return
            }
            // The directory is removed only if it is now empty, since File.delete does not remove
            // non-empty directories.
            backing.delete()
        }
    }

    /** 内层递归结果 */
    private data class NestedResult(val failed: Int = 0, val needPassword: Boolean = false)
}
