package com.selrovia.app

internal class FeedItemContentTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * Maps an index to its item's content type; idx must be within items.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
