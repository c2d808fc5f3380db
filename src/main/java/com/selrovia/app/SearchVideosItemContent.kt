package com.selrovia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

/**
 * Draws the card for one grid index, reading from the items list given at construction.
 */
class SearchVideosItemContent(private val items: List<VideoItem>, private val nav: NavController)
{
    @Composable
    operator fun invoke(scope: LazyGridItemScope, item: Int)
    {
        with(scope)
        {
            val it = items[item]
            // Both actions are remembered per item and nav, so recomposition reuses them until
            // either changes.
            val action1 = remember(it, nav) { SearchVideosPlayerClick(it, nav) }
            val action2 = remember(it, nav) { SearchVideosUpClick(it, nav) }
            VideoCard(it, action1, action2)
        }
    }
}
