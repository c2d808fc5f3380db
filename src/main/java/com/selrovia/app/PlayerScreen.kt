package com.selrovia.app

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavController

private fun MutableState<Boolean>.isControlsVisible(): Boolean = this.value

private fun MutableState<Boolean>.setControlsVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isFullscreen(): Boolean = this.value

private fun MutableState<Boolean>.setFullscreen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isMuted(): Boolean = this.value

private fun MutableState<Boolean>.setMuted(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isFavoriteSheetOpen(): Boolean = this.value

private fun MutableState<Boolean>.setFavoriteSheetOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Set<Long>>.selectedFolderIds(): Set<Long> = this.value

private fun MutableLongState.currentPositionMs(): Long = this.longValue

@Suppress("FunctionName", "LocalVariableName")
private fun MutableState<Boolean>.isFullscreenRequested(): Boolean = this.value

@Suppress("FunctionName", "LocalVariableName")
private fun MutableState<Boolean>.setFullscreenRequested(value: Boolean) {
    this.value = value
}

@Suppress("FunctionName", "LocalVariableName")
private fun MutableState<Boolean>.isPipActive(): Boolean = this.value

@Suppress("FunctionName", "LocalVariableName")
private fun MutableState<Boolean>.setPipActive(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.currentTitle(): String = this.value

private fun MutableIntState.selectedPageIndex(): Int = this.intValue

private fun MutableIntState.pageCount(): Int = this.intValue

private fun beginDownload(
    activeReady: PlayReady?,
    playerVm: PlayerVm,
    context: Context,
    requestTitle: String
) {
    if (activeReady == null) return playerVm.setToast("视频还在加载")
    val dash = activeReady.playJson.optJSONObject("dash")
    // The stream is chosen for the current quality. A missing "dash" object or no matching stream
    // gives the same "can't download" toast.
    val stream = dash?.let { DashMpd.pickVideo(it.optJSONArray("video"), activeReady.quality) }
    if (stream == null) return playerVm.setToast("这个清晰度不能下载")
    // Audio may be absent, and then audioUrls is empty rather than the download being refused.
    val audio = DashMpd.pickDownloadAudio(dash)
    // The part title comes from the page whose id equals the playing cid. It is null when none
    // matches.
    val pageTitle = activeReady.pages.find { it.first.toLong() == activeReady.cid }?.second
    VideoDownloads.start(
        context,
        DownloadRequest(
            bvid = requestTitle,
            cid = activeReady.cid,
            quality = activeReady.quality,
            title = activeReady.title,
            pageTitle = pageTitle,
            multiPart = activeReady.pages.size > 1,
            videoUrls = listOf(stream.url) + stream.backupUrls,
            audioUrls = audio?.let { listOf(it.url) + it.backupUrls }.orEmpty()
        )
    )?.let { playerVm.setToast(it) }
}

private fun onPermissionResult(
    playerVm: PlayerVm,
    activeReady: PlayReady?,
    context: Context,
    s: String,
    granted: Boolean
) {
    // The download starts only when permission was granted.
    if (granted) beginDownload(activeReady, playerVm, context, s)
    else playerVm.setToast("需要存储权限才能保存视频")
}

private fun DisposableEffectScope.fullscreenEffect(
    activity: Activity?,
    requestTitle: Boolean,
    fullscreenRequested: MutableState<Boolean>,
    pipActive: MutableState<Boolean>
): DisposableEffectResult {
    if (activity != null) {
        activity.applyFullscreenPlayback(fullscreenRequested.isFullscreenRequested(), requestTitle)
    }
    pipActive.setPipActive(fullscreenRequested.isFullscreenRequested())
    return onDispose {}
}

private fun hidePlaybackSurface(playerViewHolder: PlayerViewHolder, player: ExoPlayer) {
    // The view is detached from the player and hidden before playback stops and the video surface
    // is cleared.
    playerViewHolder.view?.let {
        it.player = null
        it.visibility = View.GONE
    }
    player.stop()
    player.clearVideoSurface()
}

private fun onBackPressed(
    controller: NavController,
    fullscreen: MutableState<Boolean>,
    playerViewHolder: PlayerViewHolder,
    player: ExoPlayer
) {
    // The first back press only leaves fullscreen. A later press tears down playback and leaves
    // the screen.
    if (fullscreen.isFullscreenRequested()) {
        fullscreen.setFullscreenRequested(false)
    } else {
        hidePlaybackSurface(playerViewHolder, player)
        controller.popBackStack()
    }
}

private fun DisposableEffectScope.playerListenerEffect(
    player: ExoPlayer,
    stateRevision: MutableIntState,
    playbackState: MutableIntState,
    playerViewHolder: PlayerViewHolder
): DisposableEffectResult {
    // Mirrors player events into Compose state so the UI recomposes
    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            playbackState.intValue = state
        }

        // Counts every batch of player events, so readers of stateRevision recompose even when no
        // single mirrored value changed.
        override fun onEvents(eventPlayer: Player, events: Player.Events) {
            stateRevision.intValue += 1
        }
    }
    player.addListener(listener)
    // The listener is removed before the player is released, and the player is released together
    // with its view holder, so neither can be reused after this effect leaves.
    return onDispose {
        player.removeListener(listener)
        playerViewHolder.release()
        player.release()
    }
}

private fun toggleFolder(folder: FavFolder, selectedFolderIds: MutableState<Set<Long>>) {
    selectedFolderIds.setSelectedFolderIds(
        selectedFolderIds.selectedFolderIds().let {
            // Selecting an already-selected folder removes it, and the Set keeps ids free of
            // duplicates.
            if (it.contains(folder.id)) it - folder.id else it + folder.id
        }
    )
}

private fun setFolderChecked(
    folder: FavFolder,
    ids: MutableState<Set<Long>>,
    checked: Boolean
) {
    // Repeating the same checked value leaves the selection unchanged.
    ids.setSelectedFolderIds(
        ids.selectedFolderIds().let { if (checked) it + folder.id else it - folder.id })
}

private fun confirmFavorite(
    playerVm: PlayerVm,
    ids: MutableState<Set<Long>>,
    favoriteSheet: MutableState<Boolean>
) {
    // The sheet closes right after the request is issued, whatever its result.
    playerVm.favorite(ids.selectedFolderIds().toList())
    favoriteSheet.setFavoriteSheetOpen(false)
}
