/*
 * Orders map entries by integer key, largest first.
 */
package com.selrovia.app

internal class PlayKeyDescending : Comparator<Map.Entry<Int, *>> {
    override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>): Int =
        compareValues(b.key, a.key)
}
