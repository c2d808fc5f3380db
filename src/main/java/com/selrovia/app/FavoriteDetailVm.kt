/*
 * Holds one favorite folder's video list as Compose state: creation loads page 1, and loadMore
 * appends later pages only once that load has ended.
 */
package com.selrovia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class FavoriteDetailVm(private val repo: BiliRepository, private val id: Long) : ViewModel() {
    var items by mutableStateOf<List<VideoItem>>(emptyList())
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var hasMore by mutableStateOf(false)
    private var page = 1
    private var fetching = false

    init { viewModelScope.launch {
        try { val pg = repo.favoriteVideos(id, 1); items = pg.first; hasMore = pg.second }
        catch (e: Exception) { error = e.message }
        loading = false
    } }

    fun loadMore() {
        // Ignores calls while the first load runs, while another page fetch is in flight, or once
        // the last response reported no more pages.
        if (!hasMore || fetching || loading) return
        fetching = true
        viewModelScope.launch {
            try {
                val pg = repo.favoriteVideos(id, page + 1)
                // page advances only on success, so after a failed fetch the next call asks for
                // the same page again.
                items = items + pg.first; page += 1; hasMore = pg.second
            } catch (e: Exception) {}
            fetching = false
        }
    }
}
