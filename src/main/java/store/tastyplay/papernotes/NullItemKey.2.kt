package store.tastyplay.papernotes

/**
 * Yields null for every item, for lists that supply no key.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
