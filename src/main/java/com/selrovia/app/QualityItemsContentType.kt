package com.selrovia.app

/**
 * Maps a list index to the content type of that quality pair.
 */
internal class QualityItemsContentType(
    private val contentType: (Pair<Long, String>) -> Any?,
    private val items: List<Pair<Long, String>>
) : (Int) -> Any? {
    override fun invoke(item: Int): Any? = contentType(items[item])
}
