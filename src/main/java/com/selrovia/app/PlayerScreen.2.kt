package com.selrovia.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalComposeUiApi::class)
@androidx.annotation.OptIn(markerClass = [UnstableApi::class])
@Composable
fun PlayerScreen(controller: NavController, bvid: String) {
    val context = LocalContext.current
    val vm: PlayerVm = viewModel()
    // The context is unwrapped at most one level; when no Activity is found, activity stays null
    // and every orientation and window call below is skipped through the safe calls.
    val activity = context as? Activity ?: (context as? android.content.ContextWrapper)?.baseContext as? Activity
    // Load the video and refresh the login status on entry.
    LaunchedEffect(bvid) {
        vm.load(bvid)
        if (BiliAuth.isLoggedIn) BiliAuth.refreshUserStatus()
    }
    val ready = vm.ready
    // Follow state is looked up only for a ready video with a positive owner mid; otherwise it is
    // false.
    val followed = ready != null && ready.ownerMid > 0 && BiliAuth.isFollowing(ready.ownerMid)
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Without a key, remember takes landscape and vm.screenFull only on first composition; later
    // rotations do not reset fullscreen, which changes only through the buttons.
    var fullscreen by remember { mutableStateOf(landscape || vm.screenFull) }
    val bar = rememberNavBar(controller, landscape, "player/$bvid") {
        if (it == "recommend") 0 else null
    }

    // Danmaku clock: updated every 200 ms while a video is ready and danmaku is on.
    val danmakuTime = remember { mutableLongStateOf(0L) }
    // Keyed on ready only, so danmakuOn is checked once each time the video becomes ready;
    // toggling it later neither starts nor stops this loop.
    LaunchedEffect(ready) {
        if (ready == null || !vm.danmakuOn) return@LaunchedEffect
        while (true) {
            // The Long result is scaled by 1000 before it becomes the overlay clock, e.g. 12
            // becomes 12000.
            val m = (vm.flushDanmakuNow() ?: vm.localNow()) * 1000L
            // Negative readings are skipped, so the clock keeps its last good value instead of
            // jumping backwards.
            if (m >= 0L) danmakuTime.longValue = m
            delay(200L)
        }
    }
    val controlsVisible = remember { mutableStateOf(true) }
    val hintVisible = remember { mutableStateOf(true) }
    val scrubText = remember { mutableStateOf<String?>(null) }
    // Every fullscreen change shows the exit hint again.
    LaunchedEffect(fullscreen) { hintVisible.value = true }
    // Keying on hintVisible restarts the 3 s countdown only when the value changes; setting it to
    // true while it is already true keeps the running countdown.
    LaunchedEffect(fullscreen, hintVisible.value) {
        if (fullscreen && hintVisible.value) {
            delay(3000)
            hintVisible.value = false
        }
    }
    BackHandler { controller.popBackStack() }

    // A new player is built for each bvid; the effects keyed on player release the old one when it
    // is replaced.
    val player = remember(bvid) { context.buildPlayer() }
    val touch = remember { VideoSeekTouch(context) }
    val holder = remember { PlayerViewHolder() }
    LaunchedEffect(player) { vm.bindPlayer(player) }
    DisposableEffect(player) {
        player.playWhenReady = true
        // Capture the cover frame when playback pauses and pin it again when playback resumes.
        val pauseListener = object : Player.Listener {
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
                // The cover frame is captured only on pause, and only when controller auto-show is
                // enabled.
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
            vm.scope.launch {
                // The suppression reason is read off the main thread; the AudioManager reads that
                // follow run in vm.scope's own context.
                val suppression = withContext(Dispatchers.Default) { player.playbackSuppressionReason }
                vm.currentDeviceVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                // The device counts as muted if playback is suppressed for an unsuitable output or
                // a transient focus loss, if STREAM_MUSIC is muted (API 23+ only), or if its
                // volume is 0.
                vm.isDeviceMuted =
                    suppression == Player.PLAYBACK_SUPPRESSION_REASON_UNSUITABLE_AUDIO_OUTPUT ||
                    suppression == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && am.isStreamMute(AudioManager.STREAM_MUSIC)) ||
                        am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                if (BuildConfig.DEBUG) Log.d("PlaybackSound",
                    "refreshMuteState music=${am.getStreamVolume(AudioManager.STREAM_MUSIC)} musicMute=${Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && am.isStreamMute(AudioManager.STREAM_MUSIC)} isMuted=${vm.isDeviceMuted}")
            }
        }
        fun updateMuteState(fromUser: Boolean) {
            refreshMuteState()
            // The mute state is refreshed first so onVolumeChange runs after that refresh has been
            // launched.
            vm.onVolumeChange(player, context, fromUser = fromUser)
        }
        // Volume and mute changes are tracked through system broadcasts.
        val muteReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                if (intent == null) return
                if (intent.action == "android.media.STREAM_MUTE_CHANGED_ACTION" ||
                    intent.action == "android.media.VOLUME_CHANGED_ACTION") {
                    // The stream type is -1 when the extra is missing, so only the forced refresh
                    // below runs for such broadcasts.
                    val changedStream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                    if (BuildConfig.DEBUG) Log.d("PlaybackSound",
                        "muteBroadcast action=${intent.action} stream=$changedStream value=${intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)}")
                    fun refreshIfSoundStream(force: Boolean) {
                        if (force || changedStream == AudioManager.STREAM_MUSIC) updateMuteState(fromUser = false)
                    }
                    // The immediate refresh runs for any stream; the delayed ones at 100 ms and
                    // 350 ms run only when the broadcast names STREAM_MUSIC.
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
        // Registration, the initial refresh and unregistration share the same API 23 check, so the
        // receiver is unregistered only when it was registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            context.registerReceiver(muteReceiver, IntentFilter().apply {
                addAction("android.media.STREAM_MUTE_CHANGED_ACTION")
                addAction("android.media.VOLUME_CHANGED_ACTION")
            }, Context.RECEIVER_EXPORTED)
            updateMuteState(fromUser = false)
        }
        onDispose {
            // The listener is removed before stop(), so stopping does not fire onIsPlayingChanged
            // and capture a second cover.
            player.removeListener(pauseListener)
            // A video still playing at disposal gets its cover captured, but only if that frame is
            // newer than the stored one.
            if (vm.controllerAutoShowEnabled && player.isPlaying) vm.captureCover(player, onlyIfNewer = true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.unregisterReceiver(muteReceiver)
            // The view model is unbound before stop, clear and release, so it is not left holding
            // a released player.
            vm.unbindPlayer(player)
            player.stop()
            player.clearMediaItems()
            player.release()
        }
    }

    val screenToggleEnabled = true
    val canAvoidSysBars = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
    // On errors: retry, fall back to another source, or report the failure.
    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            vm.playbackState = state
            if (BuildConfig.DEBUG) Log.d("PlaybackSound",
                "playbackState=$state playWhenReady=${player.playWhenReady} suppression=${player.playbackSuppressionReason}")
            // The hidden playback check runs each time the player reaches STATE_READY.
            if (state == Player.STATE_READY) vm.checkForHiddenPlaybackIssue(player, canAvoidSysBars)
        }
        override fun onPlayerError(error: PlaybackException) {
            // Order of fallbacks: retry first, then an alternate source, and report a fatal error
            // only when both decline.
            if (vm.shouldRetryPlayback(player, error)) vm.retry()
            else if (!vm.openAlternateSource(player, error)) vm.onFatalPlaybackError(context, error)
        }
    }
    DisposableEffect(player) {
        player.addListener(listener)
        // 16 * 1024 * 1024 = 16,777,216 bytes.
        vm.bindCacheThresholds(16 * 1024 * 1024L)
        onDispose {
            player.removeListener(listener)
            vm.unbindCacheThresholds()
        }
    }

    // Switches to landscape while vm.screenFull is set and restores the player orientation when it
    // clears.
    LaunchedEffect(vm.screenFull) { if (vm.screenFull) context.requestLandscape() else context.restorePlayerOrientation() }

    // Portrait is locked outside landscape; fullscreen rotates freely, landscape follows the user setting.
    LaunchedEffect(landscape, fullscreen, screenToggleEnabled) {
        if (!screenToggleEnabled) return@LaunchedEffect
        // Portrait outside landscape; in landscape, fullscreen allows any sensor rotation and
        // windowed mode follows the user's rotation setting.
        when {
            !landscape -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            fullscreen -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }
    // Keyed on Unit, so this runs only when the screen leaves composition and returns orientation
    // control to the system.
    DisposableEffect(Unit) { onDispose {
        // Reset the orientation when leaving the player.
        activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    } }

    val commentListState = rememberLazyListState()
    PipAutoEnter(context, vm)

    // Maximum of the device music stream, falling back to 15.
    val maxVolume: Int = remember {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
        @Suppress("DEPRECATION")
        val max = am?.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) ?: 15
        // A missing AudioManager or a non-positive maximum both fall back to 15.
        if (max <= 0) 15 else max
    }
    CastBroadcaster(vm, maxVolume, player)

    CastDisconnectWatcher(vm, context, player)

    Scaffold(
        containerColor = Color.Black,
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
            Column(
                // Fullscreen: the video column fills the screen; otherwise it shares the row with the comments.
                modifier =
                    Modifier.then(
                        if (fullscreen) {
                            Modifier.fillMaxSize()
                        } else {
                            // With the comment column at 0.9, the video column takes 1.25 / 2.15,
                            // about 58 % of the row width.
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
                        // Returning false leaves the event unconsumed, so the PlayerView and its
                        // touch helper still receive it.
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
                    // The view factory is rebuilt only when player, touch or holder change.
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
                                // The last frame is not kept when the player is reset.
                                v.setKeepContentOnPlayerReset(false)
                                v.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                                // The controller is shown only on demand and hides after 4 s.
                                v.setControllerAutoShow(false)
                                v.setControllerShowTimeoutMs(4000)
                                v.setShowRewindButton(false)
                                v.setShowFastForwardButton(false)
                                v.setShowPreviousButton(false)
                                v.setShowNextButton(false)
                                v.hideController()
                                // Seek and drag gestures are handled by the touch helper.
                                v.setOnTouchListener(touch)
                                v.layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                                // The holder tracks the live PlayerView; onRelease clears it only
                                // for that same view.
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
                                // A newer view may already be in the holder, so it is cleared only
                                // when it still points to this one.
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
                                touch.player = player
                                touch.onScrub = { scrubText.value = it }
                                // Show the controller while dragging.
                                touch.onDrag = { dragging ->
                                    if (dragging) v.showController()
                                }
                                v.setControllerVisibilityListener(
                                    PlayerView.ControllerVisibilityListener { vis ->
                                        controlsVisible.value = vis == View.VISIBLE
                                        // A controller shown in fullscreen also brings the exit
                                        // hint back.
                                        if (fullscreen && vis == View.VISIBLE) hintVisible.value = true
                                        // In landscape the system bars follow the controller.
                                        val window = activity?.window
                                        // In landscape the system bars are shown and hidden
                                        // together with the controller; portrait leaves them
                                        // alone.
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
                    val danmakuOn = vm.danmakuOn
                    DanmakuOverlay(
                        vm.cues,
                        danmakuTime.longValue,
                        danmakuOn,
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
                        ) { Text(if (landscape) "退出全屏  LT/RS 竖屏并退出" else "退出全屏", color = Color.White) }
                    }
                    // The spinner shows only while loading before the first ready state.
                    if (vm.loading && ready == null) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = pink,
                        )
                    }
                }
                // Error, toast, title and page rows appear only outside fullscreen.
                if (!fullscreen) {
                    vm.error?.let { err ->
                        Text(err, color = Color(0xFFFF8A80), modifier = Modifier.padding(12.dp))
                    }
                    vm.toast?.let { msg ->
                        Text(msg, color = pink, modifier = Modifier.padding(12.dp))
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
                                Text(
                                    p.ownerName,
                                    color = pink,
                                    fontSize = 13.sp,
                                    modifier =
                                        androidx.compose.ui.Modifier
                                            .clickable(
                                                enabled = hasMid,
                                                onClick = remember(controller, p) {
                                                    {
                                                        controller.navigate("space/${p.ownerMid}")
                                                    }
                                                },
                                            ),
                                )
                            }
                            // Follow is offered only for a positive owner mid, the same rule used
                            // for followed.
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
                                    color = if (d.running) Color.White.copy(alpha = 0.7f) else pink,
                                    fontSize = 12.sp,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                                )
                            }
                        // The page selector appears only when there is more than one page.
                        if (p.pages.size > 1) {
                            Text(
                                "分 P",
                                color = Color.White.copy(alpha = 0.6f),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            )
                            val onPages = remember(p, vm) { { s: LazyListScope ->
                                s.items(p.pages) { pg ->
                                    val selected = pg.cid == p.cid
                                    // indexOf returns the first equal entry, so equal pages map to
                                    // the first one's index.
                                    TextButton(onClick = { vm.switchPage(p.pages.indexOf(pg)) }) {
                                        Text(
                                            pg.part.ifBlank { "P${pg.page}" },
                                            color = if (selected) pink else Color.White,
                                            maxLines = 1,
                                        )
                                    }
                                }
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
                // The comments share the row with the video only outside fullscreen; in fullscreen
                // the video column fills the screen.
                CommentSection(
                    vm,
                    commentListState,
                    Modifier.weight(0.9f).fillMaxHeight(),
                )
            }
        }
    }
}
