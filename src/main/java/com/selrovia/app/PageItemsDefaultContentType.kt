/*
 * Default page content-type function: whatever the item, it returns null.
 */
package com.selrovia.app

internal object PageItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
