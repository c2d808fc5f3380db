/*
 * Click handler that navigates to the up/ route for the video's mid, and ignores clicks when mid
 * is blank.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class SearchVideosUpClick(
    private val item: VideoItem,
    private val nav: NavController
) : () -> Unit {
    override fun invoke() {
        if (item.mid.isNotBlank()) nav.navigate("up/${item.mid}")
    }
}
