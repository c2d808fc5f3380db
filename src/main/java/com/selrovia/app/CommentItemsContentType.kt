/*
 * Maps a list index to the content type computed for that comment item.
 */
package com.selrovia.app

internal class CommentItemsContentType(
    private val contentType: (CommentItem) -> Any?,
    private val items: List<CommentItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
