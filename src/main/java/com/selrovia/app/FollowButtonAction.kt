package com.selrovia.app

import androidx.compose.runtime.MutableState

// Unfollows the user (relation act 2); the loading flag is cleared whether or not the request succeeds.
suspend fun followButtonAction(repo: BiliRepository, mid: Long, loading: MutableState<Boolean>, following: MutableState<Boolean>) {
    loading.value = true
    try {
        repo.modifyRelation(mid, 2)
        // Reached only if modifyRelation returns without throwing; on failure following keeps its
        // value.
        following.value = false
    } catch (_: Exception) {
    }
    loading.value = false
}
