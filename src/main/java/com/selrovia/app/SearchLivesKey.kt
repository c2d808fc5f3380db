/*
 * Maps a grid index to the key computed for that room.
 */
package com.selrovia.app

internal class SearchLivesKey(
    private val key: (LiveRoom) -> Any,
    private val items: List<LiveRoom>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
