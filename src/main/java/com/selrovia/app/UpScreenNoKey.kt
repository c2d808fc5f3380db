package com.selrovia.app

/**
 * Ignores its argument and always returns null, for any item.
 */
object UpScreenNoKey: (Any?) -> Nothing?
{
    override fun invoke(item: Any?): Nothing? = null
}
