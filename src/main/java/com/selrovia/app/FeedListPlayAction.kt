/*
 * Behaves like FeedCardPlayAction for list rows: navigates to player/{bvid}?followed=1 unless bvid
 * is blank.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class FeedListPlayAction(private val item: VideoItem, private val nav: NavController) : () -> Unit {
    override fun invoke() {
        if (item.bvid.isNotBlank()) nav.navigate("player/${item.bvid}?followed=1")
    }
}
