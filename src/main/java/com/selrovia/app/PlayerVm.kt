package com.selrovia.app

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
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
                readyAt = SystemClock.elapsedRealtime()
                alternates = r.playJson.optJSONArray("durl")?.optJSONObject(0)?.optJSONArray("backup_url")
                    ?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } }.orEmpty()
                retried = false
                loading = false // show the video before the danmaku arrives
                // Duration is floored to whole seconds but kept at least 1: 500 ms gives 1, 90500
                // ms gives 90.
                // A failed danmaku request leaves the video playable and the comments still load.
                cues = try {
                    repo.loadDanmaku(
                        r.cid,
                        durationSec = (r.durationMs / 1000).toInt().coerceAtLeast(1),
                        aid = r.aid,
                    )
                } catch (e: Exception) { emptyList() }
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

    // Playback state the screen mirrors from the bound player.
    var screenFull by mutableStateOf(false)
    var playbackState by mutableStateOf(Player.STATE_IDLE)
    var currentVolume by mutableStateOf(1f)
    var currentDeviceVolume by mutableStateOf(0)
    var isDeviceMuted by mutableStateOf(false)
    val controllerAutoShowEnabled = false
    val scope get() = viewModelScope
    private var player: Player? = null
    private var readyAt = 0L
    private var coverMs = -1L
    private var cacheThresholdBytes = 0L
    private var alternates: List<String> = emptyList()
    private var retried = false

    fun bindPlayer(p: Player) { player = p }

    fun unbindPlayer(p: Player) { if (player === p) player = null }

    /** Seconds played by the bound player, or null while it is not ready. */
    fun flushDanmakuNow(): Long? = player?.takeIf { it.playbackState == Player.STATE_READY }?.currentPosition?.div(1000)

    /** Seconds since the stream became ready. */
    fun localNow(): Long = if (ready == null) -1 else (SystemClock.elapsedRealtime() - readyAt) / 1000

    fun captureCover(p: Player, onlyIfNewer: Boolean = false) {
        if (!onlyIfNewer || p.currentPosition > coverMs) coverMs = p.currentPosition
    }

    fun pinCoverForResume() { player?.takeIf { coverMs > 0 && it.currentPosition < coverMs }?.seekTo(coverMs) }

    fun onVolumeChange(p: Player, context: Context, fromUser: Boolean) {
        currentVolume = p.volume
        if (fromUser && isDeviceMuted) toast = "设备已静音"
    }

    /** Playback runs but nothing can be heard. */
    fun checkForHiddenPlaybackIssue(p: Player, canAvoidSysBars: Boolean) {
        if (p.playWhenReady && (isDeviceMuted || p.volume == 0f)) toast = "正在播放，但设备已静音"
    }

    /** A network error is retried once per stream. */
    fun shouldRetryPlayback(p: Player, error: PlaybackException): Boolean =
        !retried && error.errorCode in 2000..2999

    fun retry() { retried = true; player?.prepare() }

    /** Plays the next backup URL of the durl stream; false when none is left. */
    fun openAlternateSource(p: Player, error: PlaybackException): Boolean {
        val next = alternates.firstOrNull() ?: return false
        alternates = alternates.drop(1)
        p.setMediaItem(MediaItem.fromUri(next))
        p.prepare()
        return true
    }

    fun onFatalPlaybackError(context: Context, e: PlaybackException) { error = "播放失败：${e.errorCodeName}" }

    fun bindCacheThresholds(bytes: Long) { cacheThresholdBytes = bytes }

    fun unbindCacheThresholds() { cacheThresholdBytes = 0L }
}
