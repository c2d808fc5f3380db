/*
 * Shows one feed grid cell: the index picks a VideoItem from the shared list, and FeedVideoRow
 * displays it with remembered FeedCardPlayAction and FeedCardUpAction callbacks.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

class FeedPageGridItemContent(
    private val items: List<Any?>,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // A null entry, a non-VideoItem entry or an out-of-range index throws here.
        val item = items[index] as VideoItem
        // Each action is remembered on item and nav, so it is rebuilt only when either changes.
        FeedVideoRow(
            item = item,
            onClick = remember(item, nav) { FeedCardPlayAction(item, nav) },
            onUpClick = remember(item, nav) { FeedCardUpAction(item, nav) },
        )
    }
}
