/*
 * Navigates to the route up/ followed by the video's mid, and does nothing when mid is blank.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class OpenUploaderAction(
    private val item: VideoItem,
    private val nav: NavController
) : () -> Unit {
    override fun invoke() {
        if (item.mid.isNotBlank()) nav.navigate("up/${item.mid}")
    }
}
