/*
 * Navigates to the up/{mid} route for the card's item; a blank mid makes the tap do nothing.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class FeedCardUpAction(private val item: VideoItem, private val nav: NavController) : () -> Unit {
    override fun invoke() {
        if (item.mid.isNotBlank()) nav.navigate("up/${item.mid}")
    }
}
