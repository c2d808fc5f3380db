/*
 * Adapts a per-item key function into a lookup by index over items.
 */
package com.selrovia.app

internal class FavoritesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
