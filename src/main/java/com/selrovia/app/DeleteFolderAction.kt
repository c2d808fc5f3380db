/*
 * Marks a folder as pending deletion by storing it in shared Compose state when invoked.
 */
package com.selrovia.app

import androidx.compose.runtime.MutableState

internal class DeleteFolderAction(
    private val folder: FavFolder,
    private val deleting: MutableState<FavFolder?>
) : () -> Unit {
    override fun invoke() {
        deleting.value = folder
    }
}
