/*
 * Runs a search across three tabs (videos, uploaders and live rooms) and pages through each tab's
 * results. Each tab has its own observable state: list, loading flag, error, more flag, page
 * number, fetch guard and coroutine job. search() starts page 1 for all three tabs at once. The
 * more functions append later pages of the stored query, dropping items whose key is already
 * listed. A new search cancels each tab's running job.
 */
package com.selrovia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchVm(private val repo: BiliRepository) : ViewModel() {
    /**
     * Bound to the input. Paging reads query instead, so editing this after a search does not
     * change later pages.
     */
    var keyword by mutableStateOf("")
    /** The keyword of the last search, which its tabs load more of. */
    private var query = ""

    // 视频
    var videos by mutableStateOf<List<VideoItem>>(emptyList())
    var videoLoading by mutableStateOf(false)
    var videoError by mutableStateOf<String?>(null)
    /**
     * Set only when the last response reported more results; moreVideos does nothing while this is
     * false.
     */
    var videoMore by mutableStateOf(false)
    private var videoPage = 1
    /**
     * True only while a load-more runs. Together with videoLoading, it keeps a second page request
     * from starting.
     */
    private var videoFetching = false
    private var videoJob: Job? = null

    // UP 主
    var users by mutableStateOf<List<UpUser>>(emptyList())
    var userLoading by mutableStateOf(false)
    var userError by mutableStateOf<String?>(null)
    var userMore by mutableStateOf(false)
    private var userPage = 1
    private var userFetching = false
    private var userJob: Job? = null

    // 直播间
    var lives by mutableStateOf<List<LiveRoom>>(emptyList())
    var liveLoading by mutableStateOf(false)
    var liveError by mutableStateOf<String?>(null)
    var liveMore by mutableStateOf(false)
    private var livePage = 1
    private var liveFetching = false
    private var liveJob: Job? = null

    fun search() {
        val k = keyword.trim()
        // A blank or whitespace-only keyword leaves every tab as it is.
        if (k.isEmpty()) return
        // Pages are reset before the three tab searches start, and each tab loads and fails
        // independently. A tab's earlier search or load-more is cancelled.
        query = k
        videoPage = 1; userPage = 1; livePage = 1
        // A cancelled load-more rethrows before its own reset, so the guards must be cleared here
        // or paging would stay blocked.
        videoFetching = false; userFetching = false; liveFetching = false
        videoJob?.cancel()
        videoJob = viewModelScope.launch {
            videoLoading = true; videoError = null
            try {
                val r = repo.searchVideo(k, 1)
                // Duplicates by bvid are dropped first, keeping the first occurrence. Items with a
                // blank bvid are then removed.
                videos = r.first.distinctBy { it.bvid }.filter { it.bvid.isNotBlank() }
                // An empty first page turns load-more off even if the response reports more.
                videoMore = r.second && videos.isNotEmpty()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { videoError = e.message }
            // A cancelled job never gets here because of the rethrow; the job replacing it sets
            // the flag for itself.
            videoLoading = false
        }
        userJob?.cancel()
        userJob = viewModelScope.launch {
            userLoading = true; userError = null
            try {
                val r = repo.searchUser(k, 1)
                users = r.first.distinctBy { it.mid }.filter { it.mid > 0 }
                userMore = r.second && users.isNotEmpty()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { userError = e.message }
            userLoading = false
        }
        liveJob?.cancel()
        liveJob = viewModelScope.launch {
            liveLoading = true; liveError = null
            try {
                val r = repo.searchLive(k, 1)
                lives = r.first.distinctBy { it.roomId }.filter { it.roomId > 0 }
                liveMore = r.second && lives.isNotEmpty()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { liveError = e.message }
            liveLoading = false
        }
    }

    fun moreVideos() {
        if (!videoMore || videoFetching || videoLoading) return
        videoFetching = true
        // Kept in videoJob so that a new search() cancels this page load.
        videoJob = viewModelScope.launch {
            try {
                val next = videoPage + 1
                val r = repo.searchVideo(query, next)
                val merged = plusDistinct(videos, r.first) { it.bvid }
                // For example, with [a, b] listed and the page returning [b, a], nothing new is
                // merged, so paging stops rather than repeating the page. A reply of [b, c] gives
                // [a, b, c] and moves to the next page.
                if (merged.size == videos.size) videoMore = false
                else { videos = merged; videoPage = next; videoMore = r.second }
            } catch (e: CancellationException) { throw e } catch (_: Exception) { videoMore = false }
            videoFetching = false
        }
    }

    fun moreUsers() {
        if (!userMore || userFetching || userLoading) return
        userFetching = true
        userJob = viewModelScope.launch {
            try {
                val next = userPage + 1
                val r = repo.searchUser(query, next)
                // The mid is turned into a String because plusDistinct compares String keys.
                val merged = plusDistinct(users, r.first) { it.mid.toString() }
                if (merged.size == users.size) userMore = false
                else { users = merged; userPage = next; userMore = r.second }
            } catch (e: CancellationException) { throw e } catch (_: Exception) { userMore = false }
            userFetching = false
        }
    }

    /**
     * Works like moreVideos, with items keyed by roomId.
     */
    fun moreLives() {
        if (!liveMore || liveFetching || liveLoading) return
        liveFetching = true
        liveJob = viewModelScope.launch {
            try {
                val next = livePage + 1
                val r = repo.searchLive(query, next)
                val merged = plusDistinct(lives, r.first) { it.roomId.toString() }
                if (merged.size == lives.size) liveMore = false
                else { lives = merged; livePage = next; liveMore = r.second }
            } catch (e: CancellationException) { throw e } catch (_: Exception) { liveMore = false }
            liveFetching = false
        }
    }
}

/** The list followed by the items of more whose key it does not hold yet. */
internal fun <T> plusDistinct(list: List<T>, more: List<T>, key: (T) -> String): List<T> =
    (list + more).distinctBy(key)
