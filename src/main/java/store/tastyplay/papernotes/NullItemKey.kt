package store.tastyplay.papernotes

/**
 * Key function that returns null for every item, whatever is passed.
 * Yields null for every item, for lists that supply no key.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
