/*
 * Turns an item-level key function into an index-based one by passing it the File at that index.
 */
package xyz.allavel.unzip

import java.io.File

class OutputFolderItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<File>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
