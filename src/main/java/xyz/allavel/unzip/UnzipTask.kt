/*
 * Holds a read-only snapshot of one task's state, progress counters, timestamps, log and outcome.
 */
package xyz.allavel.unzip

/**
 * Only startedAt defaults to the clock at construction; copy() keeps the existing startedAt unless
 * one is passed.
 */
data class UnzipTask(
    val id: Long,
    val name: String,
    val subtitle: String,
    val state: TaskState = TaskState.QUEUED,
    val percent: Int = 0,
    val detail: String = "",
    val outputPath: String? = null,
    val error: String? = null,
    val fileCount: Int = 0,
    val bytes: Long = 0,
    val log: List<String> = emptyList(),
    val startedAt: Long = System.currentTimeMillis(),
    val executionStartedMs: Long = 0,
    val finishedAt: Long = 0,
    val stageStartedAt: Long = 0,
    val updatedAt: Long = 0,
    val stage: String = "等待处理",
    val layer: Int = 1,
    val determinate: Boolean = false,
    val doneBytes: Long = 0,
    val totalBytes: Long = 0,
    val totalFiles: Int = 0
) {
    /**
     * NEED_PASSWORD also counts as finished, so a task waiting for a password reads as ended,
     * while QUEUED and any other state give false.
     */
    val finished: Boolean get() = state == TaskState.DONE || state == TaskState.FAILED || state == TaskState.CANCELLED || state == TaskState.NEED_PASSWORD
}
