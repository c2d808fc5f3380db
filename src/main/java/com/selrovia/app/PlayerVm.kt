package com.selrovia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Player screen state: the stream to play, the danmaku cues fed to the overlay, the comment feed
// and favorites.
class PlayerVm(private val repo: BiliRepository, private val bvid: String) : ViewModel() {
    var ready by mutableStateOf<PlayReady?>(null)
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)

    var danmakuOn by mutableStateOf(repo.session.danmakuEnabled)
    var danmakuPrefs by mutableStateOf(repo.session.danmakuPrefs)
    var cues by mutableStateOf<List<DanmakuCue>>(emptyList())
    var folders by mutableStateOf<List<FavFolder>>(emptyList())
    var toast by mutableStateOf<String?>(null)

    var comments by mutableStateOf<List<CommentItem>>(emptyList())
    var commentCount by mutableStateOf(0)
    var commentMore by mutableStateOf(false)
    var commentLoading by mutableStateOf(false)
    var commentError by mutableStateOf<String?>(null)
    private var commentPage = 1
    private var commentFetching = false  // guards load-more so we don't fire two requests

    init { load() }

    fun load(cid: Long? = null, qn: Int? = null) {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                // Explicit quality first, then the current stream's quality so switching part
                // keeps it, then 80.
                val r = repo.loadPlay(bvid, cid, qn = qn ?: ready?.quality ?: 80)
                ready = r
                loading = false // show the video before the danmaku arrives
                // Duration is floored to whole seconds but kept at least 1: 500 ms gives 1, 90500
                // ms gives 90.
                cues = repo.loadDanmaku(
                    r.cid,
                    durationSec = (r.durationMs / 1000).toInt().coerceAtLeast(1),
                    aid = r.aid,
                )
                // First page of comments.
                loadComments(reset = true)
            } catch (e: Exception) { error = e.message; loading = false }
        }
    }

    /** Load (reset → page 1) or append (next page) the comment feed. */
    fun loadComments(reset: Boolean) {
        val aid = ready?.aid ?: return
        // A non-positive aid has no comment feed, so nothing is fetched.
        if (aid <= 0L) return
        // Reset restarts at page 1 and clears commentMore, so load-more is refused until the first
        // page answers; load-more needs another page and no request in flight.
        if (reset) { commentPage = 1; comments = emptyList(); commentLoading = true; commentError = null; commentMore = false }
        else { if (!commentMore || commentFetching || commentLoading) return; commentFetching = true }
        viewModelScope.launch {
            try {
                val (list, more, count) = repo.loadComments(aid, commentPage)
                commentCount = count
                // Pages can overlap, so appended items are deduplicated by rpid, keeping the
                // earlier copy.
                comments = if (reset) list else (comments + list).distinctBy { it.rpid }
                commentMore = more
                // An empty page leaves the page number as is, so the same page is requested next
                // time.
                if (list.isNotEmpty()) commentPage += 1
            } catch (e: Exception) { if (reset) commentError = e.message; commentMore = false }
            // Runs after success or failure; a failure also stops paging, and only a reset failure
            // sets an error.
            commentLoading = false; commentFetching = false
        }
    }

    fun setDanmakuEnabled(on: Boolean) { danmakuOn = on; repo.session.danmakuEnabled = on }

    fun toggleDanmaku() = setDanmakuEnabled(!danmakuOn)

    fun updateDanmakuPrefs(next: DanmakuPrefs) { danmakuPrefs = next; repo.session.danmakuPrefs = next }

    fun loadFolders() {
        viewModelScope.launch {
            try { folders = repo.favoriteFolders() } catch (e: Exception) { toast = e.message }
        }
    }

    fun favorite(ids: List<Long>) {
        val rid = ready?.aid ?: return
        viewModelScope.launch {
            try {
                repo.addFavorite(rid, ids)
                toast = "已收藏"
            } catch (e: Exception) { toast = e.message }
        }
    }
}
