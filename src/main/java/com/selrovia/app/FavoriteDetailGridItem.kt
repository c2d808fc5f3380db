/*
 * Renders one grid cell of a favorites detail list as a video card that opens playback on click
 * and the uploader's page on the uploader tap.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

internal class FavoriteDetailGridItem(
    private val items: List<VideoItem>,
    private val nav: NavController
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // The index must fall inside items; an out-of-range index throws.
        val item = items[index]
        VideoCard(
            item = item,
            onClick = remember(item, nav) { PlayVideoAction(item, nav) },
            onUp = remember(item, nav) { OpenUploaderAction(item, nav) }
        )
    }
}
