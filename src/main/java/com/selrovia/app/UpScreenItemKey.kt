/*
 * Index-to-key adapter that looks up items and applies key.
 */
package com.selrovia.app

class UpScreenItemKey(private val key: (Any?) -> Any, private val items: List<Any?>): (Int) -> Any
{
    override fun invoke(index: Int): Any = key(items[index])
}
