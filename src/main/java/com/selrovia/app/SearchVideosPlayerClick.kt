/*
 * Click handler that opens the player route for a video, and does nothing when bvid is blank.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class SearchVideosPlayerClick(
    private val item: VideoItem,
    private val nav: NavController
) : () -> Unit {
    override fun invoke() {
        if (item.bvid.isNotBlank()) nav.navigate("player/${item.bvid}")
    }
}
