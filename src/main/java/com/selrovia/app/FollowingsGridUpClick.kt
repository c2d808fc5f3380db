/*
 * Click action that navigates to the "up/{mid}" route built from the user's mid.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class FollowingsGridUpClick(
    private val nav: NavController,
    private val user: UpUser
) : () -> Unit {
    override fun invoke() {
        nav.navigate("up/${user.mid}")
    }
}
