/*
 * Holds the signed-in user's followings list. init first resolves the user id through navMid and
 * then fetches page 1. loadMore requests the page after the current one and appends it, advancing
 * page only after a successful fetch.
 */
package com.selrovia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class FollowingsVm(private val repo: BiliRepository) : ViewModel() {
    var items by mutableStateOf<List<UpUser>>(emptyList())
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var hasMore by mutableStateOf(false)
    /**
     * vmid stays 0 if init fails, which keeps loadMore disabled.
     */
    private var vmid = 0L; private var page = 1; private var fetching = false
    init {
        viewModelScope.launch {
            try {
                vmid = repo.navMid()
                val (list, more) = repo.followings(vmid, 1); items = list; hasMore = more
            } catch (e: Exception) { error = e.message }
            loading = false
        }
    }
    fun loadMore() {
        if (!hasMore || fetching || loading || vmid == 0L) return
        fetching = true
        viewModelScope.launch {
            try {
                val (more, hm) = repo.followings(vmid, page + 1)
                items = items + more; page++; hasMore = hm
            } catch (_: Exception) { }
            fetching = false
        }
    }
}
