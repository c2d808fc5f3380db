/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.selrovia.app

internal object CommentItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
