/*
 * Turns a per-item contentType function into an index-based lookup through items[idx].
 */
package com.selrovia.app

internal class FeedItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
