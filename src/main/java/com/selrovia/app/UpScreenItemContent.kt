/*
 * Renders a grid cell at an index as a VideoCard whose click handler is remembered per item, nav
 * and vm, so it is rebuilt only when one of them changes.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

class UpScreenItemContent(private val items: List<VideoItem>, private val nav: NavController, private val vm: UpVm)
{
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int)
    {
        val item = items[index]
        val onClick = remember(item, nav, vm) { UpScreenVideoClick(item, nav, vm) }
        VideoCard(item, onClick)
    }
}
