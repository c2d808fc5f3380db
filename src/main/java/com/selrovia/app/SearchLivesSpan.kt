/*
 * Adapts a per-room span function to span lookup by grid index.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SearchLivesSpan(
    private val span: LazyGridItemSpanScope.(LiveRoom) -> GridItemSpan,
    private val items: List<LiveRoom>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Runs span with the grid's scope as its receiver, so the function can read scope values such
     * as maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = with(scope) {
        span(items[index])
    }
}
