/*
 * Starts editing a folder: it copies the folder's title into the draft first, then sets the folder
 * as the one being edited.
 */
package com.selrovia.app

import androidx.compose.runtime.MutableState

internal class EditFolderAction(
    private val folder: FavFolder,
    private val titleDraft: MutableState<String>,
    private val editor: MutableState<FavFolder?>
) : () -> Unit {
    override fun invoke() {
        titleDraft.value = folder.title
        editor.value = folder
    }
}
