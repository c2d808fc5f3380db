/*
 * Maps a list index to the key computed for that page pair.
 */
package com.selrovia.app

internal class PageItemsKey(
    private val key: (Pair<Long, String>) -> Any, private val items: List<Pair<Long, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
