/*
 * Content type function that returns null for every item.
 */
package com.selrovia.app

object UpScreenNullContentType: (Any?) -> Nothing?
{
    override fun invoke(item: Any?): Nothing? = null
}
