package com.selrovia.app

// Maps a list index to the key of the item at that index
class SearchUsersListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index at or beyond items.size throws; key receives the item itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
