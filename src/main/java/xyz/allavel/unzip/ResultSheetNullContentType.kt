/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package xyz.allavel.unzip

object ResultSheetNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
