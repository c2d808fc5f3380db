package com.selrovia.app

/**
 * Yields null for every item, so no item gets an explicit key.
 */
internal object FeedItemNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
