package store.tastyplay.papernotes

// Default per-item lambda for the folder list: yields no value.
internal object FolderPickerItemsKeyDefault : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(value: Any?): Nothing? = null
}
