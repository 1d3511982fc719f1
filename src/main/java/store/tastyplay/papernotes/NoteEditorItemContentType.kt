package store.tastyplay.papernotes

class NoteEditorItemContentType(
    private val items: List<CheckItem>,
) : (Int) -> Any? {
    /**
     * An out-of-range index still throws, because the item is read before returning null.
     */
    override fun invoke(index: Int): Any? {
        // Only touches the item; no content type is assigned.
        items[index]

        return null
    }
}
