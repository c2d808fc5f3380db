/*
 * Adapts a per-room content-type lambda to lookup by lazy list index.
 */
package com.selrovia.app

internal class LiveStripContentType(
    private val contentType: (LiveRoom) -> Any?,
    private val items: List<LiveRoom>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
