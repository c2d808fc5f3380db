/*
 * Turns a per-item key function into an index-based one; idx must lie within items.
 */
package com.selrovia.app

internal class FeedItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
