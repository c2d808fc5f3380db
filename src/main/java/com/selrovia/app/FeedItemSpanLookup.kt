/*
 * Adapts a per-item span function for index-based lazy-grid span lookups, passing the scope
 * through unchanged; an idx outside items throws.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class FeedItemSpanLookup(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(s: LazyGridItemSpanScope, idx: Int): GridItemSpan = span(s, items[idx])
}
