/*
 * A content-type function that returns null for any item it is given.
 */
package com.selrovia.app

internal object FavoriteDetailNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
