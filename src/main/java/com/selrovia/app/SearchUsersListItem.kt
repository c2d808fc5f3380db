/*
 * Renders the user at a lazy list index as an UpRow, with a click handler from
 * SearchUsersListUpClick.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

class SearchUsersListItem(
    private val items: List<UpUser>,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Keyed on nav and user, so recomposition reuses the handler until either one changes.
        val onClick = remember(nav, user) { SearchUsersListUpClick(nav, user) }
        UpRow(user, onClick)
    }
}
