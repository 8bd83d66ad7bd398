/*
 * Turns a per-file content-type function into an index lookup over a list of files.
 */
package xyz.allavel.unzip

import java.io.File

class ResultSheetContentType(
    private val contentType: (File) -> Any?,
    private val items: List<File>
) : (Int) -> Any? {

    override fun invoke(i: Int) = contentType(items[i])
}
