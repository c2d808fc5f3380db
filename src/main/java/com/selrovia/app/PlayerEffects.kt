/*
 * Ties the video player to the activity and the audio system. It covers orientation requests,
 * picture-in-picture auto-enter while the player is ready, copying the player's volume to the
 * music stream, and pausing when audio output becomes noisy. The composables do their work in
 * effects that end or undo it when they leave composition or their keys change.
 */
package com.selrovia.app

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import kotlinx.coroutines.flow.drop
import kotlin.math.roundToInt

// Small player helpers: orientation, picture-in-picture, and the player's link to the music stream.

fun Context.requestLandscape() {
    (this as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
}

/**
 * Hands orientation back to the system; like requestLandscape, it does nothing when the context is
 * not an Activity.
 */
fun Context.restorePlayerOrientation() {
    (this as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

/** Lets the activity enter picture-in-picture by itself while the video plays. */
@Composable
fun PipAutoEnter(context: Context, vm: PlayerVm) {
    val activity = context as? Activity ?: return
    // Counts as playing whenever the player reports STATE_READY; buffering, idle and ended turn
    // auto-enter off.
    val playing = vm.playbackState == Player.STATE_READY
    // Keyed on playing, so the params are rewritten each time readiness flips, and onDispose turns
    // auto-enter off. setAutoEnterEnabled exists only from API 31, hence both version checks.
    DisposableEffect(activity, playing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.setPictureInPictureParams(PictureInPictureParams.Builder().setAutoEnterEnabled(playing).build())
        }
        onDispose {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.setPictureInPictureParams(PictureInPictureParams.Builder().setAutoEnterEnabled(false).build())
            }
        }
    }
}

/** Keeps the music stream in step with the player's volume when that volume changes. */
@Composable
fun CastBroadcaster(vm: PlayerVm, maxVolume: Int, player: Player) {
    val context = LocalContext.current
    LaunchedEffect(player) {
        val am = ContextCompat.getSystemService(context, AudioManager::class.java) ?: return@LaunchedEffect
        // drop(1) skips the value present at start, so opening the player leaves the system volume
        // alone. Each later change is scaled: 0.5 with maxVolume 15 gives 7.5, which rounds to 8.
        // Flag 0 shows no volume UI.
        snapshotFlow { vm.currentVolume }.drop(1).collect {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (it * maxVolume).roundToInt(), 0)
        }
    }
}

/** Pauses the player when the audio output goes away (headphones unplugged, Bluetooth lost). */
@Composable
fun CastDisconnectWatcher(vm: PlayerVm, context: Context, player: Player) {
    DisposableEffect(context, player) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) player.pause()
            }
        }
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_EXPORTED,
        )
        // Unregistered when the effect leaves or when context or player changes, before a new
        // receiver is registered.
        onDispose { context.unregisterReceiver(receiver) }
    }
}
