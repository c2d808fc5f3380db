package com.selrovia.app

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlin.math.abs

@Composable
private fun DanmakuOverlay(
    list: List<DanmakuCue>,
    positionMs: Long,
    enabled: Boolean,
    prefs: DanmakuPrefs,
    modifier: Modifier = Modifier,
) {
    if (!enabled || list.isEmpty()) return
    // Speed is clamped to 0.5..2, so a cue stays visible for 4000..16000 ms; for example, speed 1
    // gives 8000 ms and speed 2 gives 4000 ms.
    val visibleMs = (8_000f / prefs.speed.coerceIn(0.5f, 2f)).toInt().coerceAtLeast(2_000)
    val laneMap = remember { mutableMapOf<String, Int>() }
    // Re-filter the visible cues only every 80 ms of playback
    val tick = positionMs / 80
    // Recomputed only when the 80 ms tick changes, so positionMs here is the value from the first
    // frame of that tick.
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
        val areaHeight = size.height * prefs.area.coerceIn(0.25f, 1f)
        // An area of 1 gives 8 lanes. An area of 0.25 gives 2, which is raised to 3.
        val totalLanes = (8 * prefs.area).toInt().coerceIn(3, 12)
        val laneHeight = areaHeight / totalLanes
        // Lanes already held by still-active cues are marked taken, so a new cue avoids them.
        val occupied = active.mapNotNull { laneMap["${it.timeMs}|${it.content}|${it.mode}"] }.toMutableSet()
        active.forEach { d ->
            val key = "${d.timeMs}|${d.content}|${d.mode}"
            // The lane is stored per cue, so it keeps the same row on every frame while visible.
            val lane = laneMap.getOrPut(key) {
                val laneRange = when (d.mode) {
                    // Bottom cues (mode 4) use the lower third; with 8 lanes that is lanes 5..7.
                    // Top cues (mode 5) use lanes 0..1.
                    4 -> (totalLanes * 2 / 3 until totalLanes)
                    5 -> (0 until (totalLanes / 3).coerceAtLeast(1))
                    else -> 0 until totalLanes
                }
                (laneRange.firstOrNull { it !in occupied } ?: (abs(key.hashCode()) % totalLanes))
                    .coerceIn(0, totalLanes - 1)
                    .also {
                        occupied.add(it)
                    }
            }
            val progress = ((positionMs - d.timeMs).toFloat() / visibleMs).coerceIn(0f, 1f)
            val y = lane * laneHeight + prefs.fontScale * 28f
            val x = if (d.mode == 4 || d.mode == 5) {
                (size.width - 480f) / 2f
            } else {
                // As progress runs from 0 to 1, x runs from the right edge to -480, fully off
                // screen for text up to 480 px wide.
                size.width - progress * (size.width + 480f)
            }
            val paint = android.graphics.Paint().apply {
                // The cue colour is forced opaque here so that opacity alone decides alpha.
                color = 0xFF000000.toInt() or (d.color and 0x00FFFFFF)
                alpha = (255 * prefs.opacity.coerceIn(0.1f, 1f)).toInt()
                textSize = 48f * prefs.fontScale
                isAntiAlias = true
                setShadowLayer(3f, 1f, 1f, 0xCC000000.toInt())
            }
            drawContext.canvas.nativeCanvas.drawText(d.content, x, y, paint)
        }
    }
}

fun Activity.applyFullscreenPlayback(enabled: Boolean, portraitVideo: Boolean = false, leavingPlayer: Boolean = false) {
    requestedOrientation = when {
        leavingPlayer -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        !enabled -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        portraitVideo -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
    WindowCompat.setDecorFitsSystemWindows(window, !enabled)
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (enabled) {
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val attrs = window.attributes
        attrs.layoutInDisplayCutoutMode = if (enabled) {
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        } else {
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        // The attributes are assigned back so the window applies the cutout mode.
        window.attributes = attrs
    }
}

private fun buildMediaSource(
    play: PlayReady,
    bvid: String,
    dataSourceFactory: DefaultDataSource.Factory,
    repo: BiliRepository,
): MediaSource? {
    // DASH is preferred. Its streams are written to a local MPD file, and it returns null when no
    // video track is picked.
    val dash = play.playJson.optJSONObject("dash")
    if (dash != null) {
        val videoUrl = DashMpd.pickVideo(dash.optJSONArray("video"), play.quality) ?: return null
        val audioUrl = DashMpd.pickAudio(dash)
        val mpd = DashMpd.build(videoUrl, audioUrl, play.durationMs)
        val file = DashMpd.write(repo.cacheDir(), bvid, play.cid, mpd)
        return DashMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)))
    }
    val durl = play.playJson.optJSONArray("durl")
    // Only the first durl entry is played. A blank or missing URL returns null.
    val url = durl?.optJSONObject(0)?.optString("url").orEmpty()
    if (url.isBlank()) return null
    return ProgressiveMediaSource.Factory(dataSourceFactory)
        .createMediaSource(MediaItem.fromUri(url))
}
