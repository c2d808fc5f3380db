package com.selrovia.app

import androidx.navigation.NavController

internal class FollowingsUserNavAction2(
    private val nav: NavController,
    private val user: UpUser
) : () -> Unit {
    override fun invoke() {
        // Builds the same "up/{mid}" route as FollowingsUserNavAction1.
        nav.navigate("up/${user.mid}")
    }
}
