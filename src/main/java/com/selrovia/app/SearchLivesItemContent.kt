/*
 * Renders one search result room in a grid as a LiveResultRow whose tap handler opens that room's
 * live route.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class SearchLivesItemContent(
    private val items: List<LiveRoom>,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val room = items[index]
        LiveResultRow(
            room,
            {
                // Taps do nothing on rooms that are not live or whose id is zero or below.
                if (room.living && room.roomId > 0) nav.navigate("live/${room.roomId}")
            }
        )
    }
}
