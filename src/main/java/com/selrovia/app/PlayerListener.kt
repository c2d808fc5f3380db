package com.selrovia.app

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

internal class PlayerListener(
    private val playbackWidth: MutableIntState,
    private val playbackHeight: MutableIntState
) : Player.Listener {
    private var lastGood = 0L
    /**
     * Set on a seek, a move to the next item or a replaced source, so the next event accepts the
     * new position instead of reverting it.
     */
    private var ignoreRollback = false

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK ||
            reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION ||
            reason == Player.DISCONTINUITY_REASON_REMOVE
        ) {
            lastGood = newPosition.positionMs
            ignoreRollback = true
        }
    }

    override fun onEvents(player: Player, events: Player.Events) {
        val pos = player.currentPosition
        if (ignoreRollback) {
            ignoreRollback = false
            lastGood = pos
            return
        }
        // Jump back to the last known position if playback suddenly falls back near the start.
        if (lastGood > 1500 && pos < 800 && lastGood - pos > 1500) {
            player.seekTo(lastGood)
            return
        }
        // Zero is never stored, so a reset cannot erase the last good position.
        if (pos > 0) lastGood = pos
    }

    override fun onVideoSizeChanged(size: VideoSize) {
        var w = size.width
        var h = size.height
        // Rotated streams report their size before rotation.
        if (size.unappliedRotationDegrees == 90 || size.unappliedRotationDegrees == 270) {
            val t = w
            w = h
            h = t
        }
        // Zero sizes are ignored so the last real dimensions stay.
        if (w > 0 && h > 0) {
            playbackWidth.intValue = w
            playbackHeight.intValue = h
        }
    }
}
