/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.selrovia.app

object FollowingsListNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
