/*
 * Maps a list index to the key computed for that comment item.
 */
package com.selrovia.app

internal class CommentItemsKey(private val key: (CommentItem) -> Any, private val items: List<CommentItem>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
