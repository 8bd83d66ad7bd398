/*
 * Runs a single background queue of archive extraction tasks and publishes each task's progress as
 * a list the UI can observe. enqueue and enqueueFolder resolve display names, merge split volumes
 * into one task, add a queued entry to items and send its id into an unbounded channel. One worker
 * coroutine, started by init, takes ids in order, copies the inputs into a per-task cache folder,
 * runs UnzipEngine on them and maps its events and outcome onto that task's entry. Every write to
 * items is made under stateLock, and cancellation works through a global flag that is cleared
 * before each job. init must run first; until then the public calls return without doing anything.
 */
package xyz.allavel.unzip

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.InterruptedIOException
import kotlin.io.deleteRecursively
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object UnzipTasks {
    private const val TAG = "UnzipTasks"
    /**
     * Upper bound on the processing-record lines kept for one task; the oldest lines are dropped
     * first.
     */
    private const val MAX_LOGS = 300

    /**
     * Guards nextId and every read-modify-write of _items, so two threads cannot each publish a
     * list that drops the other's change.
     */
    private val stateLock = Any()
    /**
     * With SupervisorJob, a failing child such as an enqueue scan does not cancel the scope, so
     * the worker keeps running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _items = MutableStateFlow<List<UnzipTask>>(emptyList())
    val items = _items.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Set once by init; while it is null, the public methods return early.
     */
    private var app: Context? = null
    private var nextId = 1L
    /**
     * Unlimited capacity means send never suspends. Ids are consumed in FIFO order by one worker,
     * so tasks run one at a time.
     */
    private val queue = Channel<Long>(capacity = Channel.UNLIMITED)
    private var workerStarted = false

    /**
     * uris and names are parallel lists: names[i] is the display name of uris[i]. outputName is
     * the name shown for the task and its notifications.
     */
    private class PendingJob(
        val uris: List<Uri>,
        val names: List<String>,
        val outputName: String,
    )

    // 待执行的任务规格，按 id 存放，worker 从这里取。
    private val pending = java.util.concurrent.ConcurrentHashMap<Long, PendingJob>()

    /**
     * Keeps only the application context, so a passed Activity is not held. A second call is
     * ignored.
     */
    fun init(ctx: Context) {
        if (app != null) return
        app = ctx.applicationContext
        startWorker()
    }

    private fun startWorker() {
        // Prevents a second consumer from being launched on the same channel.
        if (workerStarted) return
        workerStarted = true
        scope.launch {
            for (id in queue) {
                // Nothing in this object removes entries from pending, which is what lets
                // retryWithPassword send the same id again.
                val job = pending[id] ?: continue
                // 用户已取消的任务跳过。
                if (_items.value.firstOrNull { it.id == id }?.state == TaskState.CANCELLED) continue
                // The cancel flag is shared by all jobs. If it were not cleared here, a cancel
                // from the previous task would stop this one at its first check.
                Native7z.resetCancel()
                _busy.value = true
                // 每任务兜底：异常不能穿透 worker 协程，否则循环终止、后续任务不再被消费。
                try {
                    runJob(id, job)
                } catch (e: Exception) {
                    Log.e(TAG, "job fail", e)
                    update(id) { it.copy(
                        state = TaskState.FAILED,
                        error = e.message ?: "未知错误",
                        finishedAt = SystemClock.elapsedRealtime(),
                    ) }
                } finally {
                    // Recomputed rather than set to false, because other entries may still be
                    // queued.
                    _busy.value = _items.value.any { !it.finished }
                }
            }
        }
    }

    /** 从系统文件夹取文件入队。 */
    fun enqueueFolder(tree: Uri) {
        // Does nothing before init.
        val ctx = app ?: return
        // 扫描目录放后台协程。
        scope.launch {
            try {
                val files = IncomingFiles.folderFiles(ctx, tree)
                if (files.isEmpty()) {
                    // An empty folder is raised as an exception so it reaches the same toast as a
                    // scan failure.
                    throw IllegalStateException("文件夹内未找到压缩包或分卷，请选择实际存放文件的文件夹")
                }
                enqueue(files)
            } catch (e: Exception) {
                // Toast must be shown on the main thread.
                withContext(Dispatchers.Main) {
                    Toast.makeText(ctx, e.message ?: "读取文件夹失败，请重新选择", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * 入队。按 ArchiveName.groupKey 分组，同组的分卷合成一个任务。
     */
    fun enqueue(uris: List<Uri>) {
        val ctx = app ?: return
        if (uris.isEmpty()) return
        scope.launch {
            // Duplicate uris are dropped, and so is any uri whose name cannot be resolved.
            // Example: a.7z.001, a.7z.002 and b.zip give two groups, kept in first-seen order by
            // the LinkedHashMap.
            val resolved = uris.distinct().mapNotNull { uri ->
                queryName(ctx, uri)?.let { uri to it }
            }
            if (resolved.isEmpty()) return@launch
            val groups = LinkedHashMap<String, MutableList<Pair<Uri, String>>>()
            for ((uri, name) in resolved) {
                groups.getOrPut(ArchiveName.groupKey(name)) { mutableListOf() }.add(uri to name)
            }
            for ((_, list) in groups) {
                val names = list.map { it.second }
                // The output name is derived from the volume that pickMain chooses from the group.
                val outName = ArchiveName.baseDisplayName(ArchiveName.pickMain(names))
                val id = synchronized(stateLock) { nextId++ }
                val sub = if (names.size > 1) "分卷 ${names.size} 个" else names.first()
                val placeholder = UnzipTask(id = id, name = outName, subtitle = sub)
                // The spec and the placeholder entry are both stored before the id is sent. This
                // way the worker finds the job, and its cancelled check sees the entry.
                pending[id] = PendingJob(list.map { it.first }, names, outName)
                synchronized(stateLock) { _items.value = _items.value + placeholder }
                queue.send(id)
            }
        }
    }

    /**
     * Works only while the entry is still listed and its spec is still in pending.
     */
    fun retryWithPassword(id: Long, password: String) {
        // 密码加入自定义密码列表后重新入队。
        val ctx = app ?: return
        _items.value.firstOrNull { it.id == id } ?: return
        val job = pending[id] ?: return
        // Resets the entry so it looks like a freshly queued task, including the log and timing
        // fields.
        update(id) { it.copy(
            state = TaskState.QUEUED,
            percent = 0,
            detail = "",
            error = null,
            log = emptyList(),
            executionStartedMs = 0,
            finishedAt = 0,
            stage = "等待处理",
            layer = 1,
            determinate = false,
        ) }
        pending[id] = job
        // The id is sent only after the password has been stored.
        scope.launch {
            val existing = Prefs.customPasswords(ctx)
            Prefs.setCustomPasswords(ctx, existing + password)
            queue.send(id)
        }
    }

    /**
     * A queued task needs no global cancel: marking it CANCELLED is enough, because the worker
     * skips such ids. The global flag would also stop whatever job is currently running.
     */
    fun cancel(id: Long) {
        val cur = _items.value.firstOrNull { it.id == id }
        // 只有正在执行的任务才触发全局取消。
        if (cur?.state in setOf(TaskState.PREPARING, TaskState.RUNNING)) {
            Native7z.cancel()
        }
        update(id) { it.copy(state = TaskState.CANCELLED, detail = "已取消", finishedAt = SystemClock.elapsedRealtime()) }
    }

    fun remove(id: Long) {
        // Only finished entries are removed; an active task stays listed.
        synchronized(stateLock) { _items.value = _items.value.filterNot { it.id == id && it.finished } }
    }

    fun clearFinished() {
        synchronized(stateLock) { _items.value = _items.value.filterNot { it.finished } }
    }

    /**
     * 在 stateLock 内修改 _items，避免多线程的更新互相覆盖。
     */
    private fun update(id: Long, transform: (UnzipTask) -> UnzipTask) {
        synchronized(stateLock) {
            // Builds a new list, so the StateFlow sees a changed value and emits it.
            _items.value = _items.value.map { if (it.id == id) transform(it) else it }
        }
    }

    /**
     * The foreground service is started per job and stopped in finally. The work folder is deleted
     * even when runJobInner throws.
     */
    private suspend fun runJob(id: Long, job: PendingJob) {
        val ctx = app ?: return
        UnzipService.start(ctx)
        // 正常结束或抛出异常都要停止前台服务。
        try {
            runJobInner(id, job, ctx)
        } finally {
            UnzipService.stop(ctx)
            // Also when the output folder or the engine throws, the copied inputs are removed.
            File(ctx.cacheDir, "work/$id").deleteRecursively()
        }
    }

    private suspend fun runJobInner(id: Long, job: PendingJob, ctx: Context) {
        val startedAt = SystemClock.elapsedRealtime()
        update(id) { it.copy(state = TaskState.PREPARING, percent = 0, detail = "正在读取文件…", executionStartedMs = startedAt, finishedAt = 0, stageStartedAt = startedAt, stage = "读取文件", determinate = false) }

        // 大小预登记，用于准备阶段按字节算百分比；任一大小未知则按未知处理。
        val sizes = job.uris.map { querySize(ctx, it) }
        // If any size is unknown, progress is treated as unknown. Example: sizes [10, null] give
        // totalBytes 0, so the copy stage stays indeterminate.
        val totalBytes = if (sizes.any { it == null }) 0L else sizes.sumOf { it!! }
        // Clears leftovers from an earlier run of the same id, such as a retry.
        val workDir = File(ctx.cacheDir, "work/$id").apply { deleteRecursively() }
        val inputsDir = File(workDir, "in").apply { mkdirs() }
        // The trailing separator makes the check below reject names that resolve outside "in",
        // including siblings such as "in2".
        val inputsRoot = inputsDir.canonicalPath + File.separator

        // 分卷不全时直接失败。
        val missing = SplitVolumes.missing(job.names)
        // Missing split volumes fail the task before any copying starts.
        if (missing != null) {
            val message = SplitVolumes.message(missing, job.names.size)
            update(id) { it.copy(
                state = TaskState.FAILED,
                detail = message,
                error = message,
                log = listOf("本次实际收到 ${job.names.size} 个文件：${job.names.joinToString("、")}", message),
                finishedAt = SystemClock.elapsedRealtime(),
            ) }
            workDir.deleteRecursively()
            return
        }

        val files = ArrayList<File>()
        var doneBytes = 0L
        // 复制阶段进度节流 200ms。
        var lastCopyTickAt = 0L
        for ((index, uri) in job.uris.withIndex()) {
            // A cancel stops the loop before the next file is copied.
            if (Native7z.cancelled) break
            val name = job.names[index]
            val dest = File(inputsDir, name)
            update(id) { it.copy(detail = "复制 $name（${index + 1}/${job.uris.size}）") }
            // Bytes from files already copied, so progress accumulates across inputs.
            val baseline = doneBytes
            // 取消时 copyTo 抛 InterruptedIOException，此处按取消结束任务。
            try {
                if (!dest.canonicalPath.startsWith(inputsRoot)) {
                    throw IllegalArgumentException("无效文件名：$name")
                }
                copyTo(ctx, uri, dest) { read ->
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastCopyTickAt >= 200) {
                        lastCopyTickAt = now
                        val copied = baseline + read
                        // Capped at 99, so 100 appears only after extraction. Example: 150 of 300
                        // bytes gives 50.
                        val pct = if (totalBytes > 0) ((copied.toDouble() / totalBytes) * 100).toInt().coerceIn(0, 99) else 0
                        update(id) { it.copy(
                            percent = pct,
                            updatedAt = now,
                            determinate = totalBytes > 0,
                            doneBytes = copied,
                            totalBytes = totalBytes,
                        ) }
                        UnzipService.update(
                            ctx,
                            job.outputName,
                            "读取文件 · ${formatSize(copied)} / ${if (totalBytes > 0) formatSize(totalBytes) else "大小未知"}",
                            if (totalBytes > 0) pct else null,
                        )
                    }
                }
                // Counts the file's real length rather than the queried size.
                doneBytes += dest.length()
                files += dest
            } catch (e: Exception) {
                Log.e(TAG, "copy fail $name", e)
                // The cancel flag decides between CANCELLED with no error and FAILED.
                update(id) { it.copy(state = if (Native7z.cancelled) TaskState.CANCELLED else TaskState.FAILED, error = if (Native7z.cancelled) null else "读取失败：$name", finishedAt = SystemClock.elapsedRealtime()) }
                workDir.deleteRecursively()
                return
            }
        }

        // Reached after a break caused by cancelling between files.
        if (Native7z.cancelled) {
            update(id) { it.copy(state = TaskState.CANCELLED, detail = "已取消") }
            workDir.deleteRecursively()
            return
        }
        if (files.isEmpty()) {
            update(id) { it.copy(state = TaskState.FAILED, error = "文件读取失败") }
            workDir.deleteRecursively()
            return
        }

        // May throw for an unwritable chosen folder. The worker's catch then marks the task
        // FAILED.
        val outRoot = resolveOutRoot(ctx)
        val engine = UnzipEngine(ctx)

        // 进入解压阶段：重置进度。
        update(id) { it.copy(state = TaskState.RUNNING, percent = 0, detail = "解压中…", stage = "识别压缩包", determinate = false, doneBytes = 0, totalBytes = 0) }
        // 界面进度节流 150ms。
        var lastEventAt = 0L
        // 通知节流 900ms。
        var lastNotifyAt = 0L
        // 处理记录只保留最近 MAX_LOGS 行。
        val recent = ArrayDeque<String>()
        // 处理记录首行列出本次收到的文件。
        recent.addLast("本次实际收到 ${job.names.size} 个文件：${job.names.joinToString("、")}")
        update(id) { it.copy(log = recent.toList()) }
        val request = UnzipEngine.Request(
            workRoot = workDir,
            outputRoot = outRoot,
            displayName = job.outputName,
            files = files,
            passwords = Prefs.passwords(ctx),
            nested = Prefs.nested(ctx),
        )
        val outcome = engine.execute(request) { event ->
            when (event) {
                is UnzipEngine.Ev.Percent -> {
                    val now = SystemClock.elapsedRealtime()
                    // Values 0 and 100 always pass the throttle, so the start and end of a stage
                    // are never skipped.
                    if (now - lastEventAt > 150 || event.value == 100 || event.value == 0) {
                        lastEventAt = now
                        update(id) { it.copy(
                            percent = event.value,
                            detail = event.current ?: it.detail,
                            updatedAt = now,
                            determinate = true,
                            doneBytes = (it.totalBytes.toDouble() * event.value / 100).toLong(),
                        ) }
                        if (now - lastNotifyAt > 900 || event.value == 100) {
                            lastNotifyAt = now
                            // The layer comes from the entry because Stage events are what update
                            // it.
                            val layer = _items.value.firstOrNull { it.id == id }?.layer ?: 1
                            UnzipService.update(ctx, job.outputName, "第 ${layer} 层 · ${event.value}% · 已用${TaskProgress.elapsed((now - startedAt) / 1000)}", event.value)
                        }
                    }
                }
                // 已知总字节数与文件数：切到确定进度。
                is UnzipEngine.Ev.Work -> {
                    // 重置节流，下一次进度立即刷新。
                    lastEventAt = 0
                    update(id) { it.copy(
                        percent = 0,
                        detail = "解压中，完成后自动检查内层包",
                        stageStartedAt = SystemClock.elapsedRealtime(),
                        stage = "正在解压",
                        determinate = true,
                        doneBytes = 0L,
                        totalBytes = event.totalBytes,
                        totalFiles = event.totalFiles,
                    ) }
                }
                is UnzipEngine.Ev.Stage -> {
                    val at = SystemClock.elapsedRealtime()
                    update(id) { it.copy(
                        percent = 0,
                        detail = event.label,
                        stageStartedAt = at,
                        stage = event.label,
                        layer = event.layer ?: it.layer,
                        determinate = false,
                        doneBytes = 0,
                        totalBytes = 0,
                        totalFiles = 0,
                    ) }
                    // Stage notifications carry no percent, so the notification shows
                    // indeterminate progress.
                    UnzipService.update(ctx, job.outputName, "${event.label} · 已用${TaskProgress.elapsed((at - startedAt) / 1000)}", null)
                }
                is UnzipEngine.Ev.Log -> {
                    // Appending, trimming and taking the snapshot happen as one step on the deque.
                    synchronized(recent) {
                        recent.addLast(event.line)
                        while (recent.size > MAX_LOGS) recent.removeFirst()
                        update(id) { it.copy(log = recent.toList()) }
                    }
                }
            }
        }

        // 用户主动点了取消：无论 outcome 判成成功或失败，都保持取消状态。
        if (!Native7z.cancelled) {
            // cancel() always marks the entry, so checking the state as well covers a cancel that
            // did not raise the global flag.
            val cur = _items.value.firstOrNull { it.id == id }
            if (cur?.state != TaskState.CANCELLED) {
                if (outcome.ok) {
                    val humanBytes = engine.formatSize(outcome.bytes)
                    val nestedNote = if (outcome.nestedFailed > 0) " · ${outcome.nestedFailed} 个内层包未解开" else ""
                    val doneDetail = outcome.error
                        ?: if (outcome.nestedFailed > 0) "有 ${outcome.nestedFailed} 个内层包未完成，已解出内容和原包均保留"
                        else "完成 · ${outcome.fileCount} 个文件 · ${humanBytes}"
                    update(id) { it.copy(
                        state = if (outcome.needPassword) TaskState.NEED_PASSWORD
                            else if (outcome.nestedFailed > 0) TaskState.FAILED else TaskState.DONE,
                        percent = if (outcome.nestedFailed > 0) it.percent else 100,
                        detail = doneDetail,
                        outputPath = outcome.outputDir?.absolutePath,
                        error = outcome.error ?: if (outcome.nestedFailed > 0) "有内层包未完成，请查看处理记录" else null,
                        fileCount = outcome.fileCount,
                        bytes = outcome.bytes,
                        finishedAt = SystemClock.elapsedRealtime(),
                    ) }
                    // The last argument is true only when every inner archive was opened.
                    UnzipService.completed(
                        ctx,
                        id,
                        job.outputName,
                        outcome.error ?: "${outcome.fileCount} 个文件 · $humanBytes$nestedNote",
                        outcome.nestedFailed == 0,
                    )
                } else {
                    update(id) { it.copy(
                        state = if (outcome.needPassword) TaskState.NEED_PASSWORD else TaskState.FAILED,
                        detail = outcome.error ?: "解压失败",
                        outputPath = outcome.outputDir?.absolutePath,
                        error = outcome.error ?: "解压失败",
                        finishedAt = SystemClock.elapsedRealtime(),
                    ) }
                    UnzipService.completed(ctx, id, job.outputName, outcome.error ?: "解压失败", false)
                }
                workDir.deleteRecursively()
                return
            }
        }
        // Reached on any cancel. outputPath is kept so the partial output can still be opened.
        update(id) { it.copy(
            state = TaskState.CANCELLED,
            detail = "已取消，原包与已解出的内容已保留",
            outputPath = outcome.outputDir?.absolutePath,
        ) }
        workDir.deleteRecursively()
    }

    /** 确保输出目录可写。默认目录不可写时降级到 fallbackOutDir；用户手选的目录不可写则报错，
     *  不自动换路径保存。 */
    private fun resolveOutRoot(ctx: Context): File {
        val selected = File(Prefs.outDirPath(ctx))
        try {
            if (!selected.isDirectory && !selected.mkdirs()) throw IllegalStateException("无法创建输出目录")
            OutputFolders.checkWritable(selected)
            return selected
        } catch (e: Exception) {
            Log.w(TAG, "outDir not writable: ${selected.absolutePath}", e)
            // Only the default folder falls back. A folder the user chose and that cannot be
            // written fails the task, with its path in the message.
            val keepsChosenLocation = selected.absolutePath != Prefs.defaultOutDir().absolutePath
            if (keepsChosenLocation) {
                throw IllegalStateException("所选输出目录无法写入，请在设置中重新选择：${selected.absolutePath}", e)
            }
        }
        // 默认目录不可写，降级到备用目录。
        return Prefs.fallbackOutDir(ctx)
    }

    private fun querySize(ctx: Context, uri: Uri): Long? {
        return try {
            // File.length returns 0 for a missing file. For content uris, a null or negative SIZE
            // gives null.
            if (uri.scheme == "file") uri.path?.let { File(it).length() }
            else runCatching {
                ctx.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                    ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0).takeIf { n -> n >= 0 } else null }
            }.getOrNull()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME. If the query returns nothing or throws, it uses the
     * text after the last '/' of the last path segment.
     */
    private fun queryName(ctx: Context, uri: Uri): String? = try {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx)
            else null
        } ?: uri.lastPathSegment?.substringAfterLast('/')
    } catch (e: Exception) {
        Log.w(TAG, "queryName fail $uri", e)
        uri.lastPathSegment?.substringAfterLast('/')
    }

    /**
     * Reads in 256 KiB chunks and checks the cancel flag before each read. The
     * InterruptedIOException it throws is handled as a cancel by the caller. onCopied receives the
     * running total.
     */
    private suspend fun copyTo(ctx: Context, uri: Uri, dest: File, onCopied: (Long) -> Unit) = withContext(Dispatchers.IO) {
        dest.parentFile?.mkdirs()
        val input = ctx.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法打开 $uri")
        input.use { stream ->
            dest.outputStream().use { out ->
                val buf = ByteArray(256 * 1024)
                var copied = 0L
                while (true) {
                    if (Native7z.cancelled) throw InterruptedIOException("已取消")
                    val len = stream.read(buf)
                    if (len < 0) break
                    out.write(buf, 0, len)
                    copied += len
                    onCopied(copied)
                }
            }
        }
        // 空文件视为读取失败。
        if (dest.length() == 0L) throw IllegalStateException("空文件: ${dest.name}")
    }

    /**
     * Delegates to the engine's formatter, so sizes are shown the same way everywhere.
     */
    fun formatSize(bytes: Long): String = UnzipEngine.formatStatic(bytes)
}
