/*
 * Navigates to the favorites route built from the folder id, for example favorites/42.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class OpenFavFolderAction(
    private val nav: NavController,
    private val folder: FavFolder
) : () -> Unit {
    override fun invoke() = nav.navigate("favorites/${folder.id}")
}
