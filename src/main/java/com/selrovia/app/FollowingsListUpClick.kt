package com.selrovia.app

import androidx.navigation.NavController

internal class FollowingsListUpClick(
    private val nav: NavController,
    private val user: UpUser
) : () -> Unit {
    override fun invoke() {
        // Builds the same "up/{mid}" route as FollowingsGridUpClick.
        nav.navigate("up/${user.mid}")
    }
}
