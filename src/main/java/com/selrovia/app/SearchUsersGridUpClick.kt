/*
 * Click handler that navigates to the up/ route built from the captured user's mid.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class SearchUsersGridUpClick(
    private val nav: NavController,
    private val user: UpUser
) : () -> Unit {
    override fun invoke() {
        nav.navigate("up/${user.mid}")
    }
}
