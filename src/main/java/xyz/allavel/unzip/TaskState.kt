/*
 * Enumerates the states a task can take; no transitions are defined here.
 */
package xyz.allavel.unzip

enum class TaskState {
    QUEUED, PREPARING, RUNNING, DONE,
    FAILED, NEED_PASSWORD, CANCELLED
}
