/*
 * Draws one entry of a lazy list of (cid, label) pairs as tappable text. Tapping loads that cid at
 * the current quality through the view model, and the entry for the playing cid is drawn in Pink
 * while the others are white.
 */
package com.selrovia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PageItemsContent(
    private val items: List<Pair<Long, String>>,
    private val info: PlayReady,
    private val vm: PlayerVm
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val (cid, label) = items[index]
        // The entry for the currently playing cid is highlighted.
        val color = if (cid == info.cid) {
            Pink
        } else {
            Color.White
        }
        // Padding comes after clickable, so the tap area includes the padding around the label.
        Text(
            text = label,
            modifier = Modifier.clickable { vm.load(cid, info.quality) }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            color = color
        )
    }
}
