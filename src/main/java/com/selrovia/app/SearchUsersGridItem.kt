/*
 * Renders the user at a lazy grid index as an UpRow, with a click handler from
 * SearchUsersGridUpClick.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

class SearchUsersGridItem(
    private val items: List<UpUser>,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val user = items[index]
        // Keyed on nav and user, so recomposition reuses the same handler until either of them
        // changes.
        val onClick = remember(nav, user) { SearchUsersGridUpClick(nav, user) }
        UpRow(user, onClick)
    }
}
