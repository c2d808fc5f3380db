package com.selrovia.app

// Maps a list index to the content type of the item at that index
class SearchUsersListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index at or beyond items.size throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
