/*
 * Renders the grid cell at an index as a VideoCard, with one handler that opens the video and
 * another for its uploader.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

class SearchVideosItemContent(private val items: List<VideoItem>, private val nav: NavController)
{
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int)
    {
        // Throws if index falls outside items.
        val item = items[index]
        VideoCard(
            item = item,
            onClick = remember(item, nav) { SearchVideosPlayerClick(item, nav) },
            onUp = remember(item, nav) { SearchVideosUpClick(item, nav) }
        )
    }
}
