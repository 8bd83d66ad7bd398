package xyz.allavel.unzip

/**
 * Yields null for every item, whatever its type or value.
 */
object AppScreenItemsDefaultKey : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
