/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package xyz.allavel.unzip

class AppScreenItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
