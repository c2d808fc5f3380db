package com.selrovia.app

/**
 * Yields null for every item, so all items share one content type.
 */
internal object FeedItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
