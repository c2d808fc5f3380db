/*
 * Draws one favorites-folder row in a lazy list and binds each click target to a small action
 * object. Tapping the row opens the folder through the NavController. The rename and delete
 * buttons pass the folder, together with the caller's MutableState holders, to their actions.
 */
package com.selrovia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

// One row of the favorites folder list: cover, title, item count, rename and (for non-default folders) delete.
@Composable
internal fun LazyItemScope.FavoritesItemContent(
    items: List<FavFolder>,
    index: Int,
    nav: NavController,
    titleDraft: MutableState<String>,
    editor: MutableState<FavFolder?>,
    deleting: MutableState<FavFolder?>
) {
    // Throws IndexOutOfBoundsException unless index is in 0 until items.size.
    val f = items[index]
    // Keyed on nav and f, so the click handler is rebuilt only when the controller or this row's
    // folder changes.
    val openAction = remember(nav, f) { OpenFavFolderAction(nav, f) }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = openAction).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CoverImage(f.cover, Modifier.size(80.dp, 50.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the cover and the buttons, which
        // keeps the icons at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(f.title, color = Color.White)
            // Shows the count followed by a fixed label, e.g. a count of 3 renders "3 个内容".
            Text("${f.count} 个内容", color = Color.White.copy(0.5f), fontSize = 12.sp)
        }
        // Keyed on f alone, so titleDraft and editor are captured on first creation and are not
        // re-captured if the caller later passes different holders.
        val renameAction = remember(f) { EditFolderAction(f, titleDraft, editor) }
        IconButton(onClick = renameAction) {
            Icon(Icons.Default.Edit, contentDescription = null, tint = Color.White)
        }
        // Default folders get no delete button, so a DeleteFolderAction is never built for them.
        if (!f.isDefault) {
            val deleteAction = remember(f) { DeleteFolderAction(f, deleting) }
            IconButton(onClick = deleteAction) {
                Icon(Icons.Default.Delete, contentDescription = null, tint = Color.White)
            }
        }
    }
}
