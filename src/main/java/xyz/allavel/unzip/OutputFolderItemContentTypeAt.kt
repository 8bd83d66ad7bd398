/*
 * Turns an item-level content-type function into an index-based one by passing it the File found
 * at that index in items.
 */
package xyz.allavel.unzip

import java.io.File

class OutputFolderItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<File>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
