/*
 * A tap callback for one room that opens its live route only when the room is live and its id is
 * positive.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class OpenLiveAction(
    private val room: LiveRoom,
    private val nav: NavController
) : () -> Unit {
    override fun invoke() {
        if (room.living && room.roomId > 0L) {
            nav.navigate("live/${room.roomId}")
        }
    }
}
