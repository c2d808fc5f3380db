/*
 * Holds the home feed state for Compose screens. refresh loads the first page and, alongside it,
 * the followed live rooms, while loadMore appends later pages using the cursor string returned
 * with each page. Both read and write the shared offset, so a page fetched for an older cursor is
 * discarded once a refresh has replaced it.
 */
package com.selrovia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class FeedVm(private val repo: BiliRepository) : ViewModel() {
    var items by mutableStateOf<List<VideoItem>>(emptyList())
    var lives by mutableStateOf<List<LiveRoom>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var hasMore by mutableStateOf(false)
    /**
     * Cursor for the next page; while it is blank, loadMore does nothing.
     */
    private var offset = ""
    private var fetchingMore = false

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            try {
                // Clearing the cursor first makes any in-flight loadMore fail its offset check.
                loading = true; error = null; offset = ""
                val (list, off, more) = repo.getFeed()
                items = list; offset = off; hasMore = more
            } catch (e: Exception) { error = e.message }
            loading = false
        }
        viewModelScope.launch {
            // A failure here is ignored, so the previous live list stays in place.
            try { lives = repo.followingLives() } catch (_: Exception) { }
        }
    }
    fun loadMore() {
        // Prevents overlapping page requests and any request during a refresh.
        if (!hasMore || fetchingMore || loading || offset.isBlank()) return
        fetchingMore = true
        // Captured so the result can be matched against the cursor it was fetched for.
        val from = offset
        viewModelScope.launch {
            try {
                val (more, off, hm) = repo.getFeed(from)
                // Dropped when a refresh has replaced the cursor meanwhile, since the page follows the
                // old list.
                if (offset == from) { items = items + more; offset = off; hasMore = hm }
            } catch (_: Exception) { }
            fetchingMore = false
        }
    }
}
