/*
 * Maps a list index to the content type computed for that page pair.
 */
package com.selrovia.app

internal class PageItemsContentType(
    private val contentType: (Pair<Long, String>) -> Any?,
    private val items: List<Pair<Long, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
