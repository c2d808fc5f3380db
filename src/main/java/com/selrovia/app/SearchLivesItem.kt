/*
 * Renders the live room at a lazy list index as a LiveResultRow, and an index outside items
 * throws.
 */
package com.selrovia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

class SearchLivesItem(
    private val items: List<LiveRoom>,
    private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val room = items[index]
        // Remembered with room and nav as keys, so the OpenLiveAction handler is rebuilt only when
        // either one changes.
        val onClick = remember(room, nav) { OpenLiveAction(room, nav) }
        LiveResultRow(room, onClick)
    }
}
