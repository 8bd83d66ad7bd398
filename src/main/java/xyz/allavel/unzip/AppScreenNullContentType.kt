package xyz.allavel.unzip

/**
 * Yields null for every item, whatever its type or value.
 */
object AppScreenNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
