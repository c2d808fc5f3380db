package com.selrovia.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class FeedItemSpanLookup(private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>, private val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Turns the per-item span function into a per-index one; idx must be within items.
     */
    override fun invoke(s: LazyGridItemSpanScope, idx: Int): GridItemSpan = span(s, items[idx])
}
