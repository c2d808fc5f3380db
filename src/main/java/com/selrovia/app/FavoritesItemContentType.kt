/*
 * Adapts a per-item content-type function into a lookup by index over items.
 */
package com.selrovia.app

internal class FavoritesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
