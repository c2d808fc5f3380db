/*
 * Draws one tappable avatar cell of a horizontal live strip: a circular 48dp picture with a red
 * dot at its lower right corner, and a one-line name beneath it. The room is read from the list
 * using the index the lazy list passes in, and a tap hands that room to the supplied callback.
 */
package com.selrovia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LiveStripItemContent(
    private val items: List<LiveRoom>,
    private val onOpenLive: (LiveRoom) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must fall within items, so the item count given to the lazy list has to match
        // this list.
        val room = items[index]
        // The fixed 76dp width keeps the cells uniform, and because clickable comes before
        // padding, taps on the padded area also count.
        Column(
            modifier = Modifier
                .width(76.dp)
                .clickable { onOpenLive(room) }
                .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box {
                // Shows face, falling back to cover when face is empty or only whitespace.
                CoverImage(
                    room.face.ifBlank { room.cover },
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                )
                // Live indicator dot
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF4D4F))
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Long names are cut to one line and end with an ellipsis.
            Text(
                text = room.uname,
                color = Color.White,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
