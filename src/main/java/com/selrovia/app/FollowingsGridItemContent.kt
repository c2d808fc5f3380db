/*
 * Shows one followings grid cell by taking the UpUser at the index and passing it to UpRow with a
 * FollowingsGridUpClick callback.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

class FollowingsGridItemContent(
    private val items: List<Any?>,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // A null entry, a non-UpUser entry or a bad index throws here.
        val user = items[index] as UpUser
        // The click action is remembered until nav or user changes.
        UpRow(
            user = user,
            onClick = remember(nav, user) { FollowingsGridUpClick(nav, user) },
        )
    }
}
