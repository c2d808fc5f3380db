/*
 * Navigates to the route player/ followed by the video's bvid, and does nothing when bvid is
 * blank.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class PlayVideoAction(
    private val item: VideoItem,
    private val nav: NavController
) : () -> Unit {
    override fun invoke() {
        if (item.bvid.isNotBlank()) nav.navigate("player/${item.bvid}")
    }
}
