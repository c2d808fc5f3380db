/*
 * Turns horizontal drags on the player view into seeks. ACTION_DOWN records the start x and
 * position, and moves past the touch slop start a drag and update the target. ACTION_UP seeks
 * once, while ACTION_CANCEL ends the drag without seeking. A null player passes every event
 * through.
 */
package com.selrovia.app

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.media3.common.Player
import kotlin.math.abs

/**
 * Horizontal drag over the video seeks: the full view width spans 90 s. While dragging, onScrub
 * gets the target label (null when the drag ends) and onDrag reports the drag state. Taps pass on
 * to the view.
 */
class VideoSeekTouch(context: Context) : View.OnTouchListener {
    var player: Player? = null
    var onScrub: (String?) -> Unit = {}
    var onDrag: (Boolean) -> Unit = {}
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var startMs = 0L
    private var targetMs = 0L
    private var dragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val p = player ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; startMs = p.currentPosition; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                if (!dragging && abs(dx) > slop) { dragging = true; onDrag(true) }
                if (dragging) {
                    val duration = p.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
                    // The view width spans 90 s: on a 1080 px view, a 540 px drag from 60 s
                    // targets 105 s, clamped to 0 and the duration, or only to 0 when the duration
                    // is unknown.
                    targetMs = (startMs + (dx / v.width.coerceAtLeast(1) * 90_000f).toLong()).coerceIn(0L, duration)
                    onScrub("${formatDuration((targetMs / 1000).toInt())} / ${formatDuration((p.duration.coerceAtLeast(0) / 1000).toInt())}")
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                if (event.actionMasked == MotionEvent.ACTION_UP) p.seekTo(targetMs)
                dragging = false
                onScrub(null)
                onDrag(false)
                return true
            }
        }
        // False until the slop is crossed, so those events stay with the view; from then on they
        // are consumed.
        return dragging
    }
}
