/*
 * Builds the video playback screen: a Media3 player inside a PlayerView with a canvas danmaku
 * layer, the video details, page chips and a comment list, plus dialogs for favorite folders and
 * danmaku settings. PlayerScreen gets one PlayerVm per bvid. Whenever vm.ready changes,
 * buildMediaSource turns its play JSON into a written DASH manifest or a single progressive URL
 * and hands it to the player. Several DisposableEffects attach player listeners and a volume
 * broadcast receiver that copy state into the VM, and they undo this on disposal. A Compose
 * boolean holds the fullscreen state; the back handler, the controller visibility callback and
 * applyFullscreenPlayback read and write it. Downloads pass a permission check in the top bar,
 * then beginDownload picks streams from the same DASH data.
 */
package com.selrovia.app

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * These accessor pairs only read or write the wrapped value, so the state object passed in decides
 * what is meant. Calling setControlsVisible on the fullscreen state, for example, changes
 * fullscreen.
 */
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

/**
 * Sets the whole selection at once. Assigning a new Set object is what makes Compose recompose
 * readers of this state.
 */
private fun MutableState<Set<Long>>.selectedFolderIds(): Set<Long> = this.value

private fun MutableState<Set<Long>>.setSelectedFolderIds(value: Set<Long>) {
    this.value = value
}

/**
 * Reads longValue directly, with no boxing of a Long.
 */
private fun MutableLongState.currentPositionMs(): Long = this.longValue

private fun MutableState<Boolean>.isFullscreenRequested(): Boolean = this.value

private fun MutableState<Boolean>.setFullscreenRequested(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isPipActive(): Boolean = this.value

private fun MutableState<Boolean>.setPipActive(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.currentTitle(): String = this.value

/**
 * Both this helper and pageCount return intValue, so the index or count comes from whichever
 * MutableIntState they are called on.
 */
private fun MutableIntState.selectedPageIndex(): Int = this.intValue

private fun MutableIntState.pageCount(): Int = this.intValue

/**
 * Turns the current PlayReady into a DownloadRequest for VideoDownloads.start. A non-null result
 * from start is shown to the user as the VM toast.
 */
private fun beginDownload(
    activeReady: PlayReady?,
    playerVm: PlayerVm,
    context: Context,
    bvid: String
) {
    // Nothing can be downloaded until the VM has play data. The run block lets the toast
    // assignment and the early return share one line.
    if (activeReady == null) return run { playerVm.toast = "视频还在加载" }
    val dash = activeReady.playJson.optJSONObject("dash")
    // Uses the quality currently playing. A play JSON without a dash object, such as one with only
    // durl entries, gives null here and ends with the "can't download" toast.
    val stream = dash?.let { DashMpd.pickVideo(it.optJSONArray("video"), activeReady.quality) }
    if (stream == null) return run { playerVm.toast = "这个清晰度不能下载" }
    // Audio may be missing. audioUrls then becomes an empty list through orEmpty, while the video
    // URLs are still sent.
    val audio = DashMpd.pickDownloadAudio(dash)
    // Each page is a pair of cid and title. The title of the page matching the playing cid is
    // taken, or null if no page matches.
    val pageTitle = activeReady.pages.find { it.first == activeReady.cid }?.second
    // URL lists put the primary URL first, then the backups. For example, url A with backups B and
    // C gives [A, B, C].
    VideoDownloads.start(
        context,
        DownloadRequest(
            bvid = bvid,
            cid = activeReady.cid,
            qn = activeReady.quality,
            title = activeReady.title,
            pageTitle = pageTitle,
            multiPage = activeReady.pages.size > 1,
            videoUrls = listOf(stream.url) + stream.backupUrls,
            audioUrls = audio?.let { listOf(it.url) + it.backupUrls }.orEmpty()
        )
    )?.let { playerVm.toast = it }
}

/**
 * Both permission launchers report here. A grant starts the download from the VM's ready value at
 * the time of the result; a refusal only sets a toast.
 */
private fun onPermissionResult(
    playerVm: PlayerVm,
    activeReady: PlayReady?,
    context: Context,
    bvid: String,
    granted: Boolean
) {
    if (granted) beginDownload(activeReady, playerVm, context, bvid)
    else playerVm.toast = "需要存储权限才能保存视频"
}

/**
 * Runs whenever fullscreen or portraitVideo changes. It pushes the requested fullscreen state to
 * the activity window and copies that flag into pipActive. It returns a no-op disposal, so nothing
 * is undone when the keys change or the screen leaves.
 */
private fun DisposableEffectScope.fullscreenEffect(
    activity: Activity?,
    portraitVideo: Boolean,
    fullscreenRequested: MutableState<Boolean>,
    pipActive: MutableState<Boolean>
): DisposableEffectResult {
    // With no Activity, which happens when the context is neither an Activity nor a direct wrapper
    // of one, the window is left alone. pipActive is still updated.
    if (activity != null) {
        activity.applyFullscreenPlayback(fullscreenRequested.isFullscreenRequested(), portraitVideo)
    }
    pipActive.setPipActive(fullscreenRequested.isFullscreenRequested())
    return NoopDisposableEffect()
}

/**
 * Detaches the PlayerView from the player and hides it, then stops playback and clears the video
 * surface. This runs on back navigation before the screen is popped.
 */
private fun hidePlaybackSurface(playerViewHolder: PlayerViewHolder, player: ExoPlayer) {
    playerViewHolder.view?.let {
        it.player = null
        it.visibility = View.GONE
    }
    player.stop()
    player.clearVideoSurface()
}

/**
 * When fullscreen is on, the first back press only clears the flag, and the fullscreen effects
 * then restore the window. A later press tears down the surface and pops the navigation stack.
 */
private fun onBackPressed(
    controller: NavController,
    fullscreen: MutableState<Boolean>,
    playerViewHolder: PlayerViewHolder,
    player: ExoPlayer
) {
    if (fullscreen.isFullscreenRequested()) {
        fullscreen.setFullscreenRequested(false)
    } else {
        hidePlaybackSurface(playerViewHolder, player)
        controller.popBackStack()
    }
}

/**
 * Copies the playback state into Compose state and bumps a revision counter on every batch of
 * player events. On disposal it removes the listener and releases the view holder and the player,
 * so the player must not be touched afterwards.
 */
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

        override fun onEvents(eventPlayer: Player, events: Player.Events) {
            // The counter's value has no meaning of its own. Only the change matters, because it
            // forces readers of stateRevision to recompose.
            stateRevision.intValue += 1
        }
    }
    player.addListener(listener)
    return onDispose {
        player.removeListener(listener)
        playerViewHolder.release()
        player.release()
    }
}

/**
 * Flips one folder's membership by building a new set. For example, {1, 2} toggled with folder 2
 * gives {1}; toggled with folder 3 it gives {1, 2, 3}.
 */
private fun toggleFolder(folder: FavFolder, selectedFolderIds: MutableState<Set<Long>>) {
    selectedFolderIds.setSelectedFolderIds(
        selectedFolderIds.selectedFolderIds().let {
            if (it.contains(folder.id)) it - folder.id else it + folder.id
        }
    )
}

/**
 * Takes the checkbox's explicit value rather than flipping. Adding an id that is already present,
 * or removing one that is absent, leaves the set as it was.
 */
private fun setFolderChecked(
    folder: FavFolder,
    ids: MutableState<Set<Long>>,
    checked: Boolean
) {
    ids.setSelectedFolderIds(
        ids.selectedFolderIds().let { if (checked) it + folder.id else it - folder.id })
}

/**
 * Sends the selected ids as a list, in the set's iteration order, and closes the dialog. The
 * selection is not reset, so it is still there the next time the dialog opens.
 */
private fun confirmFavorite(
    playerVm: PlayerVm,
    ids: MutableState<Set<Long>>,
    favoriteSheet: MutableState<Boolean>
) {
    playerVm.favorite(ids.selectedFolderIds().toList())
    favoriteSheet.setFavoriteSheetOpen(false)
}

/**
 * Entry point for the player route. It creates and wires the player, its VM and all effects, and
 * lays out the video column beside the comment column; in fullscreen, the video column alone fills
 * the screen.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalMaterial3Api::class)
@androidx.annotation.OptIn(markerClass = [UnstableApi::class])
@Composable
fun PlayerScreen(bvid: String, controller: NavController, followed: Boolean = false) {
    val context = LocalContext.current
    // The repository is captured by the factory below and is also used later to find the cache
    // directory for DASH manifests.
    val repo = context.repo()
    // One PlayerVm per video, built with this repository and bvid, as LiveScreen builds LiveVm.
    val vm: PlayerVm = viewModel(key = "player-$bvid", factory = object : ViewModelProvider.Factory {
        // The cast is unchecked because create ignores modelClass and always builds a PlayerVm.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PlayerVm(repo, bvid) as T
    })
    // Looks for the Activity in the context itself or one ContextWrapper level below. Anything
    // wrapped more deeply gives null, and every Activity-dependent step is then skipped.
    val activity = context as? Activity ?: (context as? android.content.ContextWrapper)?.baseContext as? Activity
    // The top bar: the action buttons for
    // danmaku, settings, quality selection, download and the folder list.
    val favoriteSheet = remember { mutableStateOf(false) }
    // foldersOpen delegates to the same state object as favoriteSheet. When confirmFavorite closes
    // favoriteSheet, it therefore also closes the dialog guarded by foldersOpen.
    var foldersOpen by favoriteSheet
    // The menu and settings flags live in PlayerScreen's scope, so the local top-bar composable
    // can set them and the dialogs further down read them.
    var qualityMenuOpen by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }

    // A local composable, so it can read and write settingsOpen, qualityMenuOpen and foldersOpen
    // without taking them as parameters.
    @Composable
    fun RowScope.PlayerTopBarActions(
        vm: PlayerVm,
        downloading: Boolean,
        context: Context,
        storageLauncher: ManagedActivityResultLauncher<String, Boolean>,
        notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
        ready: PlayReady?,
        source: String
    ) {
        TextButton(
            onClick = PlayerTopBarDanmakuToggle(vm)
        ) {
            Text(
                if (vm.danmakuOn) "弹幕开" else "弹幕关",
                color = if (vm.danmakuOn) Pink else Color.White.copy(alpha = 0.6f)
            )
        }
        IconButton(onClick = { settingsOpen = true }) {
            moreIcon()
        }
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { qualityMenuOpen = true }) {
                // The label is the description paired with ready.quality in the qualities list.
                // Before ready exists, or if that number is not in the list, a generic label is
                // shown.
                val qText = ready?.qualities?.firstOrNull { it.first == ready.quality }?.second ?: "清晰度"
                Text(qText, color = Color.White)
            }
            // Lists the quality pairs from ready, or nothing while ready is null. Choosing one
            // reloads through vm.load with the current cid and the chosen quality number; a new
            // ready then rebuilds the media source.
            DropdownMenu(
                expanded = qualityMenuOpen,
                onDismissRequest = { qualityMenuOpen = false }
            ) {
                (ready?.qualities ?: emptyList()).forEach { (qn, desc) ->
                    DropdownMenuItem(
                        text = { Text(desc) },
                        onClick = {
                            qualityMenuOpen = false
                            vm.load(ready?.cid, qn)
                        }
                    )
                }
            }
        }
        // Checks run in this order: cancel if a download is running; on API 28 or lower, request
        // storage permission if it is missing; on API 33 or higher, request notification
        // permission if it is missing; otherwise start. On API 30, for example, a click goes
        // straight to beginDownload.
        IconButton(onClick = {
            if (downloading) {
                // Cancelling only sets a flag on VideoDownloads. Nothing here waits for the
                // running download to stop.
                VideoDownloads.cancelRequested = true
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The grant or refusal comes back through onPermissionResult, which starts the
                // download on a grant.
                storageLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Uses the same result handling as storage, so granting notifications starts the
                // download at once.
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                beginDownload(ready, vm, context, source)
            }
        }) {
            // downloading comes from VideoDownloads.current?.running at the call site, so the
            // spinner appears for any running download, not only this video's.
            if (downloading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Pink,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Outlined.Download,
                    contentDescription = "下载",
                    tint = Color.White
                )
            }
        }
        // Folders are requested again every time, before the dialog opens.
        IconButton(onClick = {
            vm.loadFolders()
            foldersOpen = true
        }) { folderIcon() }
    }
    // On entry: the route's followed flag stands for the owner, the login status is refreshed, and
    // once the video is ready the server is asked whether the signed-in user follows its owner.
    LaunchedEffect(bvid) {
        // Set on every entry, so the flag passed by the route overrides whatever an earlier screen
        // left in BiliAuth.
        BiliAuth.routeFollowed = followed
        if (BiliAuth.isLoggedIn) BiliAuth.refreshUserStatus()
        // first suspends until ready has an owner mid above zero. If that never happens, the
        // coroutine stays suspended until bvid changes or the screen leaves.
        BiliAuth.refreshFollowing(snapshotFlow { vm.ready?.ownerMid ?: 0L }.first { it > 0 })
    }
    // Reading vm.ready here makes the whole screen recompose when the VM publishes new play data.
    val ready = vm.ready
    // Follow state: for a ready video with a positive owner mid, BiliAuth's answer (the server's,
    // or the route's flag until it is in); otherwise false.
    val followed = ready != null && ready.ownerMid > 0 && BiliAuth.isFollowing(ready.ownerMid)
    // Landscape is read from the current configuration, so a rotation recomposes with the new
    // value.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // fullscreen starts true if the screen is composed in landscape or the VM has screenFull set.
    // Because the state is remembered, later rotations do not reset it.
    val fullscreenState = remember { mutableStateOf(landscape || vm.screenFull) }
    var fullscreen by fullscreenState
    val bar = rememberNavBar(controller, landscape, "player/$bvid") {
        if (it == "recommend") 0 else null
    }

    // Danmaku clock: updated every 200 ms while a video is ready and danmaku is on.
    val danmakuTime = remember { mutableLongStateOf(0L) }
    // The key is ready alone, so danmakuOn is checked only when the effect starts. The loop ends
    // only when ready changes or the screen leaves.
    LaunchedEffect(ready) {
        if (ready == null || !vm.danmakuOn) return@LaunchedEffect
        while (true) {
            // The VM gives seconds as a Long, and they become milliseconds here: 12 gives 12000.
            // The flushed value is used when it is non-null; otherwise the local clock is used.
            val m = (vm.flushDanmakuNow() ?: vm.localNow()) * 1000L
            // Negative readings are skipped, so the overlay keeps the last good time instead of
            // jumping back.
            if (m >= 0L) danmakuTime.longValue = m
            delay(200L)
        }
    }
    // controlsVisible follows the PlayerView controller through handleModeChange. hintVisible
    // decides whether the fullscreen exit button shows. scrubText is the seek label, and null
    // hides it.
    val controlsVisible = remember { mutableStateOf(true) }
    val hintVisible = remember { mutableStateOf(true) }
    val scrubText = remember { mutableStateOf<String?>(null) }
    // Every switch into or out of fullscreen shows the exit hint again.
    LaunchedEffect(fullscreen) { hintVisible.value = true }
    // hintVisible is part of the key, so a touch that brings the hint back restarts the 3 s timer.
    // Outside fullscreen no timer runs, and the hint stays true but is not drawn.
    LaunchedEffect(fullscreen, hintVisible.value) {
        if (fullscreen && hintVisible.value) {
            delay(3000)
            hintVisible.value = false
        }
    }

    // Each bvid gets a new player. The old one is released by the effects keyed on player when the
    // key changes.
    val player = remember(bvid) { PlaybackAudio.createPlayer(context) }
    // The touch helper and view holder are not keyed on bvid. They outlive a video change and are
    // rebound to the new player in the AndroidView update.
    val touch = remember { VideoSeekTouch(context) }
    val holder = remember { PlayerViewHolder() }
    // Declared before the effect below, so it is disposed after it and releases the player last.
    val playbackWidth = remember { mutableIntStateOf(0) }
    val playbackHeight = remember { mutableIntStateOf(0) }
    // The size listener feeds playbackWidth and playbackHeight. PlayerReleaseEffect supplies the
    // disposal that removes it and releases the holder and player.
    DisposableEffect(player) {
        val sizeListener = PlayerListener(playbackWidth, playbackHeight)
        player.addListener(sizeListener)
        PlayerReleaseEffect(player, sizeListener, holder)
    }
    // Portrait is true only when the height is greater than the width and a width is known.
    // 1080x1920 gives true; 0x0, before the first size report, gives false.
    val portraitVideo = playbackHeight.intValue > playbackWidth.intValue && playbackWidth.intValue > 0
    // Binds the VM once for each player instance, when that player is first composed.
    LaunchedEffect(player) { vm.bindPlayer(player) }
    // playWhenReady is set before any source arrives. prepare() in the ready effect then starts
    // playback as soon as buffering allows.
    DisposableEffect(player) {
        player.playWhenReady = true
        // Capture the cover frame when playback pauses and pin it again when playback resumes.
        val pauseListener = object : Player.Listener {
            // The VM only ever sees volumes between 0 and 1.
            override fun onVolumeChanged(volume: Float) {
                vm.currentVolume = volume.coerceIn(0f, 1f)
            }

            override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {
                vm.currentDeviceVolume = volume
                vm.isDeviceMuted = muted
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                if (BuildConfig.DEBUG) Log.d("PlaybackSound",
                    "isPlaying=$playing session=${player.audioSessionId} playbackSuppression=${player.playbackSuppressionReason} systemMuted=${vm.isDeviceMuted} deviceVolume=${vm.currentDeviceVolume}")
                // A cover frame is captured on pause only when controllerAutoShowEnabled is set.
                // The pin on resume happens regardless of that setting.
                if (vm.controllerAutoShowEnabled && !playing) vm.captureCover(player)
                if (playing) vm.pinCoverForResume()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (BuildConfig.DEBUG) Log.d("PlaybackSound",
                    "playWhenReady=$playWhenReady reason=$reason playbackState=${vm.playbackState} session=${player.audioSessionId}")
            }

            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                if (BuildConfig.DEBUG) Log.d("PlaybackSound", "audioSession=$audioSessionId")
            }

            override fun onPlayerError(error: PlaybackException) {
                if (BuildConfig.DEBUG) Log.d("PlaybackSound", "playbackError=${error.errorCodeName}", error)
            }
        }
        player.addListener(pauseListener)
        // Seed the volume state before the first callback arrives.
        vm.currentVolume = player.volume.coerceIn(0f, 1f)
        @Suppress("DEPRECATION")
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The device mute state is read from STREAM_MUSIC only.
        fun refreshMuteState() {
            // Each call launches a separate coroutine on vm.scope. Several broadcasts close
            // together can therefore run several refreshes, and the last one to finish wins.
            vm.scope.launch {
                // The player may only be read on its own (main) thread, like the AudioManager reads
                // that follow in vm.scope's own context.
                val suppression = player.playbackSuppressionReason
                vm.currentDeviceVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Muted counts as true when any of these hold: the output is unsuitable, audio
                // focus is briefly lost, the music stream's mute flag is set (API 23 or later), or
                // the music volume is 0.
                vm.isDeviceMuted =
                    suppression == Player.PLAYBACK_SUPPRESSION_REASON_UNSUITABLE_AUDIO_OUTPUT ||
                    suppression == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && am.isStreamMute(AudioManager.STREAM_MUSIC)) ||
                        am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                if (BuildConfig.DEBUG) Log.d("PlaybackSound",
                    "refreshMuteState music=${am.getStreamVolume(AudioManager.STREAM_MUSIC)} musicMute=${Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && am.isStreamMute(AudioManager.STREAM_MUSIC)} isMuted=${vm.isDeviceMuted}")
            }
        }
        // Both broadcasts and registration come through here. The refresh is only launched, so
        // vm.onVolumeChange may run before the new volume and mute values are stored.
        fun updateMuteState(fromUser: Boolean) {
            refreshMuteState()
            vm.onVolumeChange(player, context, fromUser = fromUser)
        }
        // Volume and mute changes are tracked through system broadcasts.
        val muteReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                if (intent == null) return
                if (intent.action == "android.media.STREAM_MUTE_CHANGED_ACTION" ||
                    intent.action == "android.media.VOLUME_CHANGED_ACTION") {
                    // The stream type is -1 when the extra is absent. Such a broadcast then
                    // matches no stream in the later samples.
                    val changedStream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                    if (BuildConfig.DEBUG) Log.d("PlaybackSound",
                        "muteBroadcast action=${intent.action} stream=$changedStream value=${intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)}")
                    // force refreshes for any stream. Otherwise only a music-stream change
                    // refreshes.
                    fun refreshIfSoundStream(force: Boolean) {
                        if (force || changedStream == AudioManager.STREAM_MUSIC) updateMuteState(fromUser = false)
                    }
                    // The first refresh happens for any stream. The 100 ms and 350 ms follow-ups
                    // happen only when the broadcast named the music stream.
                    refreshIfSoundStream(force = true)
                    // Sample again after short delays in case the first read is stale.
                    vm.scope.launch {
                        delay(100)
                        refreshIfSoundStream(force = false)
                    }
                    vm.scope.launch {
                        delay(350)
                        refreshIfSoundStream(force = false)
                    }
                }
            }
        }
        // Registration and unregistration both check API 23, so the receiver is always
        // unregistered exactly when it was registered. Below API 23, only player callbacks update
        // the volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            context.registerReceiver(muteReceiver, IntentFilter().apply {
                addAction("android.media.STREAM_MUTE_CHANGED_ACTION")
                addAction("android.media.VOLUME_CHANGED_ACTION")
            }, Context.RECEIVER_EXPORTED)
            updateMuteState(fromUser = false)
        }
        // Disposal removes the listener, captures a last cover only if the player is still playing
        // and the frame is newer, unregisters the receiver, unbinds the VM, then stops and clears
        // the media items. Releasing the player is left to the size effect declared above.
        onDispose {
            player.removeListener(pauseListener)
            if (vm.controllerAutoShowEnabled && player.isPlaying) vm.captureCover(player, onlyIfNewer = true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.unregisterReceiver(muteReceiver)
            vm.unbindPlayer(player)
            player.stop()
            player.clearMediaItems()
        }
    }

    val screenToggleEnabled = true
    // True on API 33 or later. It is passed to the hidden-playback check each time the player
    // reaches READY.
    val canAvoidSysBars = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    // On errors: retry, fall back to another source, or report the failure.
    val listener = object : Player.Listener {
        // Every state change is mirrored into the VM. Only READY triggers the check for hidden
        // playback problems.
        override fun onPlaybackStateChanged(state: Int) {
            vm.playbackState = state
            if (BuildConfig.DEBUG) Log.d("PlaybackSound",
                "playbackState=$state playWhenReady=${player.playWhenReady} suppression=${player.playbackSuppressionReason}")
            if (state == Player.STATE_READY) vm.checkForHiddenPlaybackIssue(player, canAvoidSysBars)
        }
        // Errors go down a chain: retry if the VM allows it; otherwise try another source; only
        // when that returns false is the error handled as fatal.
        override fun onPlayerError(error: PlaybackException) {
            if (vm.shouldRetryPlayback(player, error)) vm.retry()
            else if (!vm.openAlternateSource(player, error)) vm.onFatalPlaybackError(context, error)
        }
    }
    // A new listener object is built on every composition, but the effect is keyed on player. Only
    // the first instance is added, and that same instance is removed.
    DisposableEffect(player) {
        player.addListener(listener)
        // The threshold is 16 * 1024 * 1024 = 16,777,216 bytes.
        vm.bindCacheThresholds(16 * 1024 * 1024L)
        onDispose {
            player.removeListener(listener)
            vm.unbindCacheThresholds()
        }
    }

    // Runs on every change of vm.screenFull, asking for landscape when it is set and restoring the
    // player orientation when it clears.
    LaunchedEffect(vm.screenFull) { if (vm.screenFull) context.requestLandscape() else context.restorePlayerOrientation() }

    // Portrait is locked outside landscape; fullscreen rotates freely, landscape follows the user setting.
    LaunchedEffect(landscape, fullscreen, screenToggleEnabled) {
        // screenToggleEnabled is the constant true above, so this guard never returns.
        if (!screenToggleEnabled) return@LaunchedEffect
        // Order matters. Portrait is tested first, so a fullscreen flag in portrait still locks
        // portrait. fullscreenEffect also writes requestedOrientation, and whichever effect writes
        // last decides the value.
        when {
            !landscape -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            fullscreen -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }
    // The Unit key means the body runs only when the screen leaves composition.
    DisposableEffect(Unit) { onDispose {
        // Reset the orientation when leaving the player.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    } }

    // Hoisted so the load-more collector and CommentSection read the same list state.
    val commentListState = rememberLazyListState()
    PipAutoEnter(context, vm)

    // Maximum of the device music stream, falling back to 15.
    val maxVolume: Int = remember {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        @Suppress("DEPRECATION")
        val max = am?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 15
        // A maximum of zero or less is replaced by 15, the same value used when no AudioManager is
        // available.
        if (max <= 0) 15 else max
    }
    CastBroadcaster(vm, maxVolume, player)

    CastDisconnectWatcher(vm, context, player)

    // Back leaves fullscreen first, then the screen.
    BackHandler { onBackPressed(controller, fullscreenState, holder, player) }
    // Inside this screen, pipActive is written only by fullscreenEffect.
    val pipActive = remember { mutableStateOf(false) }
    // portraitVideo is part of the key, so a size report that flips the shape re-applies the
    // orientation while in fullscreen.
    DisposableEffect(fullscreen, portraitVideo) { fullscreenEffect(activity, portraitVideo, fullscreenState, pipActive) }
    // Each new stream (a part or quality switch) becomes the player's source.
    val dataSourceFactory = remember {
        // One factory serves both DASH and progressive sources. Every HTTP request it makes
        // carries the fixed user agent and Referer header.
        DefaultDataSource.Factory(
            context,
            DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Safari/537.36")
                .setDefaultRequestProperties(mapOf("Referer" to "https://www.bilibili.com")),
        )
    }
    // Each new ready, such as after a quality or page switch, replaces the player's source and
    // prepares it. Because playWhenReady was set, playback starts without another call.
    LaunchedEffect(ready) {
        val play = ready ?: return@LaunchedEffect
        val source = buildMediaSource(play, bvid, dataSourceFactory, repo)
        // When no source can be built, the error is shown and the player keeps whatever source it
        // had before.
        if (source == null) { vm.error = "没有可播放的视频流"; return@LaunchedEffect }
        player.setMediaSource(source)
        player.prepare()
    }
    // More comments are loaded when the list nears its end.
    LaunchedEffect(commentListState) {
        // True when the last visible index is within three of the end. With 20 items and index 17
        // visible, 17 >= 17 is true. An empty list gives 0 >= -3, which is also true.
        snapshotFlow {
            val info = commentListState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }.collect(CommentsLoadMoreCollector(vm))
    }
    // Both launchers read vm.ready when the result arrives, not the ready that existed at the
    // click.
    val storageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        onPermissionResult(vm, vm.ready, context, bvid, it)
    }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        onPermissionResult(vm, vm.ready, context, bvid, it)
    }
    // The selection starts empty and is not filled from the server. It survives closing the
    // dialog.
    val selectedFolders = remember { mutableStateOf<Set<Long>>(emptySet()) }
    if (foldersOpen) {
        AlertDialog(
            onDismissRequest = { foldersOpen = false },
            title = { Text("收藏到") },
            text = {
                LazyColumn {
                    // Lazy list keys must be unique, so each folder id may appear only once in
                    // vm.folders.
                    items(vm.folders, key = { it.id }) { folder ->
                        Row(Modifier.fillMaxWidth().clickable { toggleFolder(folder, selectedFolders) }, verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox sets an explicit state, while the row click toggles.
                            // Both write the same selection set.
                            Checkbox(folder.id in selectedFolders.value, { setFolderChecked(folder, selectedFolders, it) })
                            Text(folder.title)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { confirmFavorite(vm, selectedFolders, favoriteSheet) }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { foldersOpen = false }) { Text("取消") } },
        )
    }
    if (settingsOpen) {
        Dialog(onDismissRequest = { settingsOpen = false }) {
            Surface(color = Color(0xFF202020), shape = RoundedCornerShape(12.dp)) {
                DanmakuSettingsPane(vm.danmakuOn, vm.danmakuPrefs, DanmakuSettingsToggle(vm), DanmakuSettingsPrefsUpdate(vm))
            }
        }
    }

    // Both bars are dropped in fullscreen, and the content then ignores the Scaffold padding. The
    // download spinner flag comes from VideoDownloads.current.
    Scaffold(
        containerColor = Color.Black,
        topBar = {
            if (!fullscreen) TopAppBar(
                title = {},
                actions = {
                    PlayerTopBarActions(vm, VideoDownloads.current?.running == true, context, storageLauncher, notificationLauncher, ready, bvid)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black),
            )
        },
        bottomBar = { if (!fullscreen) NavBottomNavigation(controller, bar) },
    ) { padding ->
        Row(
            modifier =
                Modifier
                    // Fullscreen fills the whole screen; otherwise the scaffold padding applies.
                    .then((if (fullscreen) Modifier else Modifier.padding(padding)).fillMaxSize())
                    .background(Color.Black),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Outside fullscreen the weights 1.25 and 0.9 split the row, giving the video column
            // 1.25 / 2.15, about 58% of the width.
            Column(
                // Fullscreen: the video column fills the screen; otherwise it shares the row with the comments.
                modifier =
                    Modifier.then(
                        if (fullscreen) {
                            Modifier.fillMaxSize()
                        } else {
                            Modifier.weight(1.25f).fillMaxHeight()
                        },
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // In fullscreen, a finished touch shows the exit hint again; events are never consumed.
                val touchFilter = remember {
                    { event: MotionEvent ->
                        if (fullscreen && event.action == MotionEvent.ACTION_UP) hintVisible.value = true
                        // The lambda is remembered once but reads the delegated fullscreen state
                        // at each event, so it always sees the current value.
                        false
                    }
                }
                // Video area with the danmaku overlay on top.
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .then(
                                if (fullscreen) Modifier.fillMaxSize()
                                else Modifier.aspectRatio(16f / 9f),
                            )
                            .background(Color.Black)
                    .pointerInteropFilter(onTouchEvent = touchFilter),
                contentAlignment = Alignment.TopStart,
            ) {
                    // The factory depends on player, touch and holder, so a new player produces a
                    // new factory lambda. The inflated view is configured once here and registered
                    // in the holder.
                    val factory =
                        remember(player, touch, holder) {
                            factory@{ ctx: Context ->
                                val v =
                                    LayoutInflater.from(ctx).inflate(
                                        R.layout.player_view,
                                        null,
                                        false,
                                    ) as PlayerView
                                v.player = player
                                v.setShutterBackgroundColor(android.graphics.Color.BLACK)
                                // The player is not kept on reset, so the last frame of a previous
                                // stream is not shown.
                                v.setKeepContentOnPlayerReset(false)
                                v.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                                // The controller is shown only on demand and hides after 4 s.
                                v.setControllerAutoShow(false)
                                v.setControllerShowTimeoutMs(4000)
                                v.setShowRewindButton(false)
                                v.setShowFastForwardButton(false)
                                v.setShowPreviousButton(false)
                                v.setShowNextButton(false)
                                // The controller starts hidden. It appears through the touch
                                // helper's drag callback or the PlayerView's own handling.
                                v.hideController()
                                // Seek and drag gestures are handled by the touch helper.
                                v.setOnTouchListener(touch)
                                v.layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                                // The holder keeps the live view so the back handler and onRelease
                                // can detach it from the player.
                                holder.view = v
                                v
                            }
                        }
                    // On release the view is detached from the player and hidden.
                    val onRelease =
                        remember(holder) {
                            { v: PlayerView ->
                                v.player = null
                                v.visibility = View.GONE
                                // The holder is cleared only if it still points to this view, so a
                                // newer view that has already registered is not lost.
                                if (holder.view === v) holder.view = null
                            }
                        }
                    AndroidView(
                        factory = factory,
                        // Rebinds the player, the holder and the touch callbacks to the current view.
                        update = remember(player, holder, touch, activity, landscape) {
                            { v: PlayerView ->
                                v.player = player
                                holder.view = v
                                // The touch helper gets the current player so its seek gestures
                                // act on the right instance.
                                touch.player = player
                                touch.onScrub = { scrubText.value = it }
                                // Show the controller while dragging.
                                touch.onDrag = { dragging ->
                                    if (dragging) v.showController()
                                }
                                // The visibility listener captures activity, landscape and
                                // portraitVideo as they were when this update lambda was
                                // remembered.
                                v.setControllerVisibilityListener(
                                    PlayerView.ControllerVisibilityListener { vis ->
                                        handleModeChange(activity, portraitVideo, controlsVisible, fullscreenState, hintVisible, vis)
                                        // In landscape the system bars follow the controller.
                                        val window = activity?.window
                                        // Only in landscape do the system bars follow the
                                        // controller. In portrait they are left to the fullscreen
                                        // effect.
                                        if (landscape && window != null) {
                                            val bars = WindowCompat.getInsetsController(window, window.decorView)
                                            if (vis == View.VISIBLE) bars.show(WindowInsetsCompat.Type.systemBars())
                                            else bars.hide(WindowInsetsCompat.Type.systemBars())
                                        }
                                    },
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = onRelease,
                    )
                    // Reading danmakuTime here recomposes the overlay on every clock update, about
                    // every 200 ms.
                    DanmakuOverlay(
                        vm.cues,
                        danmakuTime.longValue,
                        vm.danmakuOn,
                        vm.danmakuPrefs,
                        Modifier.fillMaxSize(),
                    )
                    // Seek label shown in the center while scrubbing.
                    scrubText.value?.let { t ->
                        Text(
                            text = t,
                            color = Color.White,
                            fontSize = 16.sp,
                            modifier =
                                Modifier
                                    .align(Alignment.Center)
                                    .background(Color(0x99000000), RoundedCornerShape(8.dp))
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                    // Fullscreen button, shown with the controller outside fullscreen.
                    if (!fullscreen && controlsVisible.value) {
                        IconButton(
                            modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                            onClick = {
                                fullscreen = true
                            },
                        ) {
                            Icon(Icons.Filled.Fullscreen, "全屏", tint = Color.White)
                        }
                    }
                    // Exit button, shown in fullscreen while the hint is visible.
                    if (fullscreen && hintVisible.value) {
                        TextButton(
                            onClick = { fullscreen = false },
                            modifier =
                                Modifier.align(Alignment.TopStart).padding(12.dp)
                                    .background(Color(0x99000000), RoundedCornerShape(20.dp)),
                        ) { FullscreenExitLabel(landscape) }
                    }
                    // The spinner shows only before the first ready. Later reloads keep the old
                    // details and show no spinner.
                    if (vm.loading && ready == null) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = Pink,
                        )
                    }
                }
                // Errors, toasts, details and page chips are all hidden in fullscreen.
                if (!fullscreen) {
                    vm.error?.let { err ->
                        Text(err, color = Color(0xFFFF8A80), modifier = Modifier.padding(12.dp))
                    }
                    vm.toast?.let { msg ->
                        Text(msg, color = Pink, modifier = Modifier.padding(12.dp))
                    }
                    ready?.let { p ->
                        Row(
                            modifier =
                                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    p.title,
                                    color = Color.White,
                                    maxLines = 2,
                                )
                                Spacer(Modifier.height(4.dp))
                                // The owner name opens the owner's page when a mid is known.
                                val hasMid = p.ownerMid > 0
                                // The owner name is clickable only when a mid is known. The
                                // remembered onClick is rebuilt when the controller or the play
                                // data changes.
                                Text(
                                    p.ownerName,
                                    color = Pink,
                                    fontSize = 13.sp,
                                    modifier =
                                        Modifier
                                            .clickable(
                                                enabled = hasMid,
                                                onClick = remember(controller, p) {
                                                    {
                                                        navigateUp(controller, p)
                                                    }
                                                },
                                            ),
                                )
                            }
                            // followed is the BiliAuth-derived value computed above, not the route
                            // parameter.
                            if (p.ownerMid > 0) {
                                FollowButton(
                                    p.ownerMid,
                                    followed,
                                    true,
                                )
                            }
                        }
                        // Download state of this video and page.
                        VideoDownloads.current
                            ?.takeIf { it.bvid == bvid && it.cid == p.cid }
                            ?.let { d ->
                                Text(
                                    d.label,
                                    color = if (d.running) Color.White.copy(alpha = 0.7f) else Pink,
                                    fontSize = 12.sp,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                                )
                            }
                        // The page row appears only for videos with more than one page.
                        if (p.pages.size > 1) {
                            Text(
                                "分 P",
                                color = Color.White.copy(alpha = 0.6f),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            )
                            // Page items are keyed by each page's cid, the first value of the
                            // pair. The content lambda is rebuilt when the play data or the VM
                            // changes.
                            val onPages = remember(p, vm) { { s: LazyListScope ->
                                s.items(
                                    p.pages.size,
                                    key = PageItemsKey({ it.first }, p.pages),
                                    contentType = PageItemsContentType(PageItemsDefaultContentType, p.pages),
                                ) { PageItemsContent(p.pages, p, vm).invoke(this, it) }
                            } }
                            LazyRow(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                content = onPages,
                            )
                        }
                    }
                }
            }
            // Comment column beside the video outside fullscreen.
            if (!fullscreen) {
                // The comment column takes the 0.9 weight beside the video's 1.25 and shares the
                // list state with the load-more collector.
                CommentSection(
                    vm,
                    commentListState,
                    Modifier.weight(0.9f).fillMaxHeight(),
                )
            }
        }
    }
}

/**
 * Draws the danmaku cues visible at positionMs onto a canvas. Each cue gets a lane from a map
 * remembered across recompositions, so a cue keeps its row for as long as it is on screen.
 */
@Composable
private fun DanmakuOverlay(
    list: List<DanmakuCue>,
    positionMs: Long,
    enabled: Boolean,
    prefs: DanmakuPrefs,
    modifier: Modifier = Modifier,
) {
    // Draws nothing while disabled or when there are no cues.
    if (!enabled || list.isEmpty()) return
    // Display time is 8000 ms divided by the clamped speed: speed 1 gives 8000, speed 2 gives
    // 4000, speed 0.5 gives 16000.
    val visibleMs = (8_000f / prefs.speed.coerceIn(0.5f, 2f)).toInt().coerceAtLeast(2_000)
    // Not keyed, so lane assignments survive list and preference changes for as long as the
    // overlay stays composed.
    val laneMap = remember { mutableMapOf<String, Int>() }
    // Re-filter the visible cues only every 80 ms of playback
    val tick = positionMs / 80
    // A cue is kept when its type is enabled, its age is between 0 and visibleMs inclusive, and
    // its mode is 1 to 6. A cue at 10000 ms is kept at position 15000 with an 8000 ms window.
    val active = remember(list, tick, prefs, visibleMs) {
        list.filter { d ->
            val age = positionMs - d.timeMs
            val showByType = when (d.mode) {
                4 -> prefs.showBottom
                5 -> prefs.showTop
                else -> prefs.showScroll
            }
            showByType && age in 0..visibleMs && d.mode in 1..6
        }
    }
    Canvas(modifier) {
        // The drawing height is the clamped area fraction of the canvas: 0.5 of 1000 px gives 500
        // px.
        val areaHeight = size.height * prefs.area.coerceIn(0.25f, 1f)
        // Lanes are 8 times the area, kept between 3 and 12: area 1 gives 8, 0.5 gives 4, and 0.25
        // gives 2, which is raised to 3.
        val totalLanes = (8 * prefs.area).toInt().coerceIn(3, 12)
        val laneHeight = areaHeight / totalLanes
        // Lanes already held by cues in the active set are marked first, so new cues in this frame
        // avoid them.
        val occupied = active.mapNotNull { laneMap["${it.timeMs}|${it.content}|${it.mode}"] }.toMutableSet()
        active.forEach { d ->
            val key = "${d.timeMs}|${d.content}|${d.mode}"
            // Cues are keyed by time, content and mode, so identical cues share one lane. Once
            // set, a lane never changes.
            val lane = laneMap.getOrPut(key) {
                // With 8 lanes, bottom cues use lanes 5 to 7, top cues use 0 and 1, and scroll
                // cues use any lane. When all are taken, a lane comes from the key's hash modulo
                // the lane count. A negative result, from abs of Int.MIN_VALUE, is clamped to lane
                // 0.
                val laneRange = when (d.mode) {
                    4 -> (totalLanes * 2 / 3 until totalLanes)
                    5 -> (0 until (totalLanes / 3).coerceAtLeast(1))
                    else -> 0 until totalLanes
                }
                (laneRange.firstOrNull { it !in occupied } ?: (abs(key.hashCode()) % totalLanes))
                    .coerceIn(0, totalLanes - 1)
                    .also {
                        // Marked at once, so later cues drawn in the same frame skip this lane.
                        occupied.add(it)
                    }
            }
            // Progress runs from 0 when the cue appears to 1 at the end of its window.
            val progress = ((positionMs - d.timeMs).toFloat() / visibleMs).coerceIn(0f, 1f)
            // The text baseline is the lane's top plus 28 px times fontScale: lane 2 with 100 px
            // lanes at scale 1 gives 228.
            val y = lane * laneHeight + prefs.fontScale * 28f
            // Fixed cues are centred as if 480 px wide. Scroll cues move from the right edge to
            // -480: at width 1920 and progress 0.5, x = 1920 - 0.5 * 2400 = 720.
            val x = if (d.mode == 4 || d.mode == 5) {
                (size.width - 480f) / 2f
            } else {
                size.width - progress * (size.width + 480f)
            }
            val paint = android.graphics.Paint().apply {
                // The cue's RGB is kept and its alpha is forced to opaque. The next line then sets
                // alpha from the opacity setting.
                color = 0xFF000000.toInt() or (d.color and 0x00FFFFFF)
                // Opacity is clamped to 0.1 through 1, so 0.5 gives an alpha of 127.
                alpha = (255 * prefs.opacity.coerceIn(0.1f, 1f)).toInt()
                textSize = 48f * prefs.fontScale
                isAntiAlias = true
                setShadowLayer(3f, 1f, 1f, 0xCC000000.toInt())
            }
            drawContext.canvas.nativeCanvas.drawText(d.content, x, y, paint)
        }
    }
}

/**
 * Sets orientation, system bars and cutout mode on the window in one call. Leaving the player or
 * disabling fullscreen unlocks the orientation; a portrait video locks portrait; anything else
 * uses sensor landscape.
 */
fun Activity.applyFullscreenPlayback(enabled: Boolean, portraitVideo: Boolean = false, leavingPlayer: Boolean = false) {
    requestedOrientation = when {
        leavingPlayer -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        !enabled -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        portraitVideo -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
    // In fullscreen the decor no longer fits the system windows, so content draws behind the
    // hidden bars.
    WindowCompat.setDecorFitsSystemWindows(window, !enabled)
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (enabled) {
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars come back briefly after a swipe, then hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
    // Display cutout mode exists only on API 28 and later, so older devices skip this step.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val attrs = window.attributes
        attrs.layoutInDisplayCutoutMode = if (enabled) {
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        } else {
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        // The attributes are assigned back to the window, because changing the fields on the copy
        // alone does not apply them.
        window.attributes = attrs
    }
}

/**
 * DASH data is preferred. A manifest is built from the chosen streams, written to a cache file
 * named by bvid and cid, and played from that file. Otherwise the first durl entry is played as a
 * progressive stream, and null means neither is usable.
 */
private fun buildMediaSource(
    play: PlayReady,
    bvid: String,
    dataSourceFactory: DefaultDataSource.Factory,
    repo: BiliRepository,
): MediaSource? {
    val dash = play.playJson.optJSONObject("dash")
    if (dash != null) {
        // When no matching DASH video exists, the function returns null. It does not fall back to
        // durl.
        val videoUrl = DashMpd.pickVideo(dash.optJSONArray("video"), play.quality) ?: return null
        val audioUrl = DashMpd.pickAudio(dash)
        val mpd = DashMpd.build(videoUrl, audioUrl, play.durationMs)
        // The manifest is written for each bvid and cid, so switching quality for the same page
        // writes to the same place.
        val file = DashMpd.write(repo.cacheDir(), bvid, play.cid, mpd)
        return DashMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)))
    }
    val durl = play.playJson.optJSONArray("durl")
    // Only the first durl entry is played. A missing array, a missing object or an empty url all
    // give an empty string.
    val url = durl?.optJSONObject(0)?.optString("url").orEmpty()
    // A blank URL returns null, and the caller shows the "no playable stream" error.
    if (url.isBlank()) return null
    return ProgressiveMediaSource.Factory(dataSourceFactory)
        .createMediaSource(MediaItem.fromUri(url))
}

// The controller's visibility callback: a visible controller turns controlsVisible on; while in
// fullscreen, fullscreen playback is re-applied.
private fun handleModeChange(
    activity: Activity?,
    portraitVideo: Boolean,
    controlsVisible: MutableState<Boolean>,
    fullscreen: MutableState<Boolean>,
    hintVisible: MutableState<Boolean>,
    visibility: Int,
) {
    val visible = visibility == View.VISIBLE
    controlsVisible.value = visible
    // Only controlsVisible follows every visibility change. Re-applying playback and the exit
    // hint happen only while in fullscreen.
    if (fullscreen.value) {
        if (activity != null) {
            // This always passes fullscreen = true, whatever the visibility.
            activity.applyFullscreenPlayback(true, portraitVideo)
        }
        // This runs even when activity is null, so the exit hint still follows the controller when
        // no window change is made.
        hintVisible.value = visible
    }
}

/**
 * Content of the fullscreen exit button, laid out in the TextButton's row as an icon, a 4 dp gap
 * and a label.
 */
@Composable
private fun RowScope.FullscreenExitLabel(expanded: Boolean) {
    Icon(Icons.Outlined.FullscreenExit, null, tint = Color.White)
    Spacer(Modifier.width(4.dp))
    Text("退出全屏", color = Color.White)
}

/**
 * Navigates to the route built from the owner's mid, for example "up/123".
 */
private fun navigateUp(controller: NavController, ready: PlayReady) {
    controller.navigate("up/${ready.ownerMid}")
}

/**
 * Lists the comments under a header that includes the count when it is positive. The when picks
 * the first match: loading with no comments shows a spinner; an error with no comments shows the
 * message; an empty list shows a placeholder; otherwise the items are listed.
 */
@Composable
private fun CommentSection(
    vm: PlayerVm,
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    // This state is the one the load-more collector watches, so scrolling here triggers paging.
    LazyColumn(modifier.fillMaxSize(), state) {
        item {
            Text(
                if (vm.commentCount > 0) "评论 ${formatCount(vm.commentCount.toLong())}" else "评论",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.White,
            )
        }
        when {
            // Once comments exist, neither loading nor an error replaces the list.
            vm.commentLoading && vm.comments.isEmpty() -> item { LoadingIndicator() }
            vm.commentError != null && vm.comments.isEmpty() -> item {
                Text(vm.commentError.orEmpty(), Modifier.padding(16.dp), color = Color.White.copy(alpha = .5f))
            }
            vm.comments.isEmpty() -> item {
                Text("暂无评论", Modifier.padding(16.dp), color = Color.White.copy(alpha = .5f))
            }
            else -> items(
                vm.comments.size,
                key = CommentItemsKey({ it.rpid }, vm.comments),
                contentType = CommentItemsContentType(CommentItemsDefaultContentType, vm.comments),
            ) { CommentItemsContent(vm.comments).invoke(this, it) }
        }
    }
}

/**
 * Draws one comment or reply. Replies are indented 52 dp instead of 16 dp and have a 24 dp avatar
 * instead of 32 dp.
 */
@Composable
internal fun CommentRow(item: CommentItem, reply: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = if (reply) 52.dp else 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
    ) {
        CoverImage(item.face, Modifier.size(if (reply) 24.dp else 32.dp).clip(CircleShape))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = Color.White.copy(alpha = .55f), fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            Text(item.message, color = Color.White, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                buildString {
                    append(item.time)
                    // The like count is appended only when it is positive. For example, a time
                    // followed by the formatted count and the suffix.
                    if (item.like > 0) append("  ·  ${formatCount(item.like.toLong())} 赞")
                },
                color = Color.White.copy(alpha = .4f),
                fontSize = 11.sp,
            )
        }
    }
}

// Danmaku settings: on/off toggle, opacity, display area, font size, speed and the shown danmaku types.
@Composable
private fun DanmakuSettingsPane(
    danmakuOn: Boolean,
    prefs: DanmakuPrefs,
    onToggle: () -> Unit,
    onPrefsChange: (DanmakuPrefs) -> Unit,
) {
    // The pane holds no state of its own. Each control copies prefs with one field changed and
    // passes the copy to onPrefsChange.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .padding(bottom = 24.dp)
    ) {
        Text("弹幕设置", color = Color.White, fontSize = 16.sp)
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("显示弹幕", modifier = Modifier.weight(1f), color = Color.White)
            TextButton(onClick = onToggle) {
                Text(
                    if (danmakuOn) "开" else "关",
                    color = if (danmakuOn) Pink else Color.White.copy(alpha = 0.6f),
                )
            }
        }

        Text(
            "不透明度 ${(prefs.opacity * 100).toInt()}%",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
        // The 0.1 to 1 range matches the clamp the overlay applies to opacity.
        Slider(
            value = prefs.opacity,
            onValueChange = { onPrefsChange(prefs.copy(opacity = it)) },
            valueRange = 0.1f..1f,
        )

        Text("显示区域", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The four area choices are 0.25, 0.5, 0.75 and 1. The overlay turns them into 3, 4, 6
            // and 8 lanes.
            for ((value, label) in listOf(0.25f to "1/4", 0.5f to "半屏", 0.75f to "3/4", 1f to "全屏")) {
                // Floats are compared within 0.01, so a stored area close to a choice still marks
                // that chip as selected.
                FilterChip(
                    selected = abs(prefs.area - value) < 0.01f,
                    onClick = { onPrefsChange(prefs.copy(area = value)) },
                    label = { Text(label) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        Text(
            "字号 ${"%.0f".format(prefs.fontScale * 100)}%",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
        // The label shows the scale as a whole percent: 1.25 shows 125%.
        Slider(
            value = prefs.fontScale,
            onValueChange = { onPrefsChange(prefs.copy(fontScale = it)) },
            valueRange = 0.7f..1.6f,
        )

        Text(
            "速度 ${"%.1f".format(prefs.speed)}x",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
        // The 0.5 to 2 range matches the overlay's speed clamp, giving display times from 16000
        // down to 4000 ms.
        Slider(
            value = prefs.speed,
            onValueChange = { onPrefsChange(prefs.copy(speed = it)) },
            valueRange = 0.5f..2f,
        )

        Text("屏蔽类型", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip flips one show flag. The overlay reads showScroll for every mode except 4
            // (bottom) and 5 (top).
            FilterChip(
                selected = prefs.showScroll,
                onClick = { onPrefsChange(prefs.copy(showScroll = !prefs.showScroll)) },
                label = { Text("滚动") },
            )
            FilterChip(
                selected = prefs.showTop,
                onClick = { onPrefsChange(prefs.copy(showTop = !prefs.showTop)) },
                label = { Text("顶部") },
            )
            FilterChip(
                selected = prefs.showBottom,
                onClick = { onPrefsChange(prefs.copy(showBottom = !prefs.showBottom)) },
                label = { Text("底部") },
            )
        }
    }
}

