/*
 * Walks a directory tree breadth-first from root and collects every file that
 * ArchiveSignature.isCandidate accepts, tolerating only subdirectories, small note files and
 * ".__nest_" entries beside them. Any rejected item aborts the whole walk with an empty list
 * instead of a partial result.
 */
package xyz.allavel.unzip

import java.io.File
import java.nio.file.Files

/** Finds archives wrapped in a plain directory layout; game directories or unexpected files reject it. */
object ArchiveWrapper {
    private val notes = setOf("txt", "url", "nfo", "html")
    private val gameDirs = setOf("data", "www", "assets", "renpy", "lib", "libs", "resources", "node_modules", "game")

    /**
     * With protectRootName false the root may carry a game-directory name; deeper directories are
     * always checked.
     */
    fun archives(root: File, protectRootName: Boolean = true): List<File> {
        val out = mutableListOf<File>()
        val queue = ArrayDeque<Pair<File, Int>>().also { it.add(root to 0) }
        // Counts children across all directories, so the 1000 cap bounds the whole tree, not one
        // folder.
        var visited = 0
        while (queue.isNotEmpty()) {
            val (directory, depth) = queue.removeFirst()
            if (depth > 6 || Files.isSymbolicLink(directory.toPath())) return emptyList()
            if ((depth > 0 || protectRootName) && directory.name.lowercase() in gameDirs) return emptyList()
            // Lowercase sorting makes the output order stable; a null listing, such as an
            // unreadable directory, rejects everything.
            directory.listFiles()?.sortedBy { it.name.lowercase() }?.forEach { child ->
                visited++
                if (visited > 1000 || Files.isSymbolicLink(child.toPath())) return emptyList()
                // Nested work entries are skipped.
                if (child.name.startsWith(".__nest_")) return@forEach
                // Order matters: a file accepted as a candidate is collected even when its
                // extension is in notes.
                when {
                    child.isDirectory -> queue.add(child to depth + 1)
                    ArchiveSignature.isCandidate(child) -> out += child
                    // Small note files beside the archives are tolerated.
                    child.isFile && child.extension.lowercase() in notes && child.length() <= 2048L * 1024 -> {}
                    else -> return emptyList()
                }
            } ?: return emptyList()
        }
        return out
    }
}
