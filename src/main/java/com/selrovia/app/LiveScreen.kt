/*
 * Plays a room's live HLS stream on a Compose screen, either inline beside the room details or in
 * fullscreen. A keyed view model supplies the play URL, title, name, loading flag and error. When
 * the URL changes, an effect builds an HLS source over an HTTP factory with fixed browser-style
 * headers and starts the single remembered player. The PlayerView is hosted through AndroidView
 * and tracked in a holder, so both disposal and leave() can detach it, while fullscreen state
 * drives the activity's window mode and two chrome flags that show or hide the fullscreen buttons.
 */
package com.selrovia.app

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun LiveScreen(roomId: Long, nav: NavController) {
  val context = LocalContext.current
  // activity is null when the context is not an Activity; every window and volume call below uses
  // safe calls, so those steps are then skipped.
  val activity = context as? Activity
  val repo = context.repo()
  val key = "live-$roomId"
  // The ViewModel is keyed by room id, so each room gets its own LiveVm, built with this
  // repository and roomId.
  val vm: LiveVm = viewModel(key = key, factory = object : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LiveVm(repo, roomId) as T
  })
  // fullscreen is the mode the user picked; fullscreenChrome shows the exit button while in
  // fullscreen; inlineChrome mirrors the PlayerView controller's visibility and gates the
  // enter-fullscreen button.
  var fullscreen by remember { mutableStateOf(false) }
  var fullscreenChrome by remember { mutableStateOf(false) }
  var inlineChrome by remember { mutableStateOf(false) }
  // Both stay zero until the player reports a size, which keeps portraitPlayback false before the
  // first frame; for example 720x1280 gives true and 1920x1080 gives false.
  val videoW = remember { mutableIntStateOf(0) }
  val videoH = remember { mutableIntStateOf(0) }
  // Keeps the current PlayerView so code outside the AndroidView callbacks, namely the player's
  // dispose handler and leave(), can detach it from the player.
  val holder = remember { LiveViewHolder() }
  val portraitPlayback = videoH.intValue > videoW.intValue && videoW.intValue > 0
  // One player lives as long as this screen's composition; it is released in the player effect's
  // onDispose and must not be used afterwards.
  val player = remember { PlaybackAudio.createPlayer(context) }
  // Every playlist and segment request goes through this factory with a desktop browser user agent
  // and fixed Referer and Origin headers; redirects that switch between http and https are
  // followed.
  val httpFactory = remember {
    DefaultHttpDataSource.Factory()
      .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Safari/537.36")
      .setAllowCrossProtocolRedirects(true)
      .setDefaultRequestProperties(
        mapOf(
          "Referer" to "https://live.bilibili.com",
          "Origin" to "https://live.bilibili.com",
          "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Safari/537.36",
        ),
      )
  }

  // Reruns when either the mode or the orientation flips, so a stream that turns portrait while in
  // fullscreen reapplies the window mode; entering fullscreen also shows the exit button at once,
  // and leaving clears it.
  DisposableEffect(fullscreen, portraitPlayback) {
    activity?.applyFullscreenPlayback(fullscreen, portraitPlayback)
    fullscreenChrome = fullscreen
    onDispose { }
  }
  // Keyed on both flags, so each new showing restarts the four-second timer and any change during
  // the delay cancels the pending hide; outside fullscreen nothing is hidden here.
  LaunchedEffect(fullscreenChrome, fullscreen) {
    if (!fullscreen) return@LaunchedEffect
    if (fullscreenChrome) {
      delay(4000)
      fullscreenChrome = false
    }
  }
  // Runs once per screen: volume keys control media volume and the screen stays on. The previous
  // stream is read first so the FullscreenRestoreEffect result, which serves as this effect's
  // dispose handler, receives it.
  DisposableEffect(Unit) {
    val previousStream = activity?.volumeControlStream
    activity?.volumeControlStream = android.media.AudioManager.STREAM_MUSIC
    activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    FullscreenRestoreEffect(activity, previousStream)
  }
  DisposableEffect(player) {
    val listener = object : Player.Listener {
      override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Swap dimensions when the frame still has to be rotated by a quarter turn
        val effectiveWidth = if (
          videoSize.unappliedRotationDegrees == 90 ||
          videoSize.unappliedRotationDegrees == 270
        ) {
          videoSize.height
        } else {
          videoSize.width
        }
        val effectiveHeight = if (
          videoSize.unappliedRotationDegrees == 90 ||
          videoSize.unappliedRotationDegrees == 270
        ) {
          videoSize.width
        } else {
          videoSize.height
        }
        // Zero sizes, reported before any frame is known, are ignored so the last real size stays
        // in effect.
        if (effectiveWidth > 0 && effectiveHeight > 0) {
          videoW.intValue = effectiveWidth
          videoH.intValue = effectiveHeight
        }
      }
    }
    player.addListener(listener)
    // The listener is removed first so no size callback writes state during teardown, and the view
    // is detached before the player is released.
    onDispose {
      player.removeListener(listener)
      holder.view?.player = null
      player.release()
    }
  }

  // Keyed on the URL alone, so recomposition with the same URL does not rebuild the source; a new
  // URL replaces the current source and restarts playback, while a null URL leaves the player as
  // it is.
  LaunchedEffect(vm.play?.url) {
    val url = vm.play?.url ?: return@LaunchedEffect
    val mediaSource = HlsMediaSource.Factory(httpFactory)
      .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
    player.setMediaSource(mediaSource)
    player.prepare()
    player.playWhenReady = true
  }

  // The first back press only leaves fullscreen; a back press outside fullscreen stops playback
  // and pops the screen.
  BackHandler {
    if (fullscreen) {
      fullscreen = false
    } else {
      leave(holder, player, nav)
    }
  }

  Scaffold(
    topBar = {
      if (!fullscreen) {
        TopAppBar(
          title = {
            Text(
              vm.play?.uname?.takeIf { it.isNotBlank() } ?: "直播",
              color = Color.White,
              maxLines = 1,
            )
          },
          colors = TopAppBarDefaults.topAppBarColors(
            containerColor = bg,
            titleContentColor = Color.White,
          ),
        )
      }
    },
    contentWindowInsets = WindowInsets(0, 0, 0, 0),
  ) { padding ->
      val contentModifier = if (fullscreen) Modifier else Modifier.padding(padding)
      // Inline, the player and info columns split the width at weights 1.4 and 0.8, giving the
      // player about 64 percent; in fullscreen the info column is dropped and the player fills the
      // screen.
      Row(
        modifier = contentModifier
          .fillMaxSize()
          .background(Color.Black),
      ) {
        Column(modifier = if (fullscreen) Modifier.fillMaxSize() else Modifier.weight(1.4f).fillMaxHeight()) {
          val playerModifier = Modifier.fillMaxWidth().fillMaxSize().background(Color.Black)
          // Returning false lets the touch still reach the PlayerView; a finger lift in fullscreen
          // only re-shows the exit button, which restarts the hide timer.
          Box(
            modifier = playerModifier.pointerInteropFilter { event ->
              if (fullscreen && event.action == MotionEvent.ACTION_UP) {
                fullscreenChrome = true
              }
              false
            },
          ) {
            // factory runs once per created view and update on each recomposition; both bind the
            // player and record the view in the holder, so a recreated view is rebound.
            AndroidView(
                  factory = { ctx ->
                    val v = LayoutInflater.from(ctx).inflate(R.layout.player_view, null, false) as PlayerView
                    v.player = player
                    v.setShutterBackgroundColor(android.graphics.Color.BLACK)
                    v.setKeepContentOnPlayerReset(false)
                    v.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    v.controllerAutoShow = false
                    v.setShowRewindButton(false)
                    v.setShowFastForwardButton(false)
                    v.setShowPreviousButton(false)
                    v.setShowNextButton(false)
                    v.hideController()
                    v.layoutParams = android.view.ViewGroup.LayoutParams(
                      android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                      android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    holder.view = v
                    v
                  },
                  modifier = Modifier.fillMaxSize(),
                  onRelease = { view ->
                    view.player = null
                    if (holder.view === view) {
                      // The holder is cleared only when it still points at this view, so a newer
                      // view already recorded by factory or update is kept.
                      holder.view = null
                    }
                  },
                  update = { v ->
                    v.player = player
                    holder.view = v
                    v.setControllerVisibilityListener(
                      PlayerView.ControllerVisibilityListener { visibility ->
                        val visible = visibility == View.VISIBLE
                        // Inline, the controller's visibility alone decides whether the fullscreen
                        // button appears.
                        inlineChrome = visible
                        // In fullscreen the window mode is applied again on every controller show
                        // or hide, and the exit button follows the controller; update replaces
                        // this listener on each recomposition, so it reads the current flags.
                        if (fullscreen) {
                          activity?.applyFullscreenPlayback(true, portraitPlayback)
                          fullscreenChrome = visible
                        }
                      },
                    )
                  },
                )
            if (!fullscreen && inlineChrome) {
              IconButton(
                onClick = { fullscreen = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
              ) { Icon(Icons.Outlined.Fullscreen, contentDescription = null) }
            }
            if (fullscreen && fullscreenChrome) {
              TextButton(
                onClick = { fullscreen = false },
                modifier = Modifier
                  .align(Alignment.TopStart)
                  .padding(12.dp)
                  .background(Color(0x99000000), RoundedCornerShape(20.dp)),
              ) {
                Icon(Icons.Outlined.FullscreenExit, contentDescription = null, tint = Color.White)
                Spacer(Modifier.width(4.dp))
                Text("退出全屏", color = Color.White)
              }
            }
            // Drawn last in the Box, so the spinner sits above the video and the buttons.
            if (vm.loading) {
              CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Pink,
              )
            }
          }
        }
        if (!fullscreen) {
          Column(
            modifier = Modifier
              .weight(0.8f)
              .fillMaxHeight()
              .padding(28.dp),
          ) {
            // When both an error and room details exist, the error text appears above them.
            vm.error?.let { Text(it, color = Color(0xFFFF8A80)); Spacer(Modifier.height(12.dp)) }
            vm.play?.let { live ->
              Text(live.title, color = Color.White, fontSize = 22.sp)
              if (live.uname.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(live.uname, color = Pink, fontSize = 16.sp)
              }
            }
          }
        }
      }
    }
}

/**
 * Detaches and hides the view, stops playback and clears the video surface, then pops the back
 * stack; the player itself is released later by the player effect's onDispose when the screen
 * leaves composition.
 */
private fun leave(holder: LiveViewHolder, player: ExoPlayer, nav: NavController) {
  holder.view?.let { view ->
    view.player = null
    view.visibility = View.GONE
  }
  player.stop()
  player.clearVideoSurface()
  nav.popBackStack()
}
