/*
 * On dispose, removes the listener, detaches any held player view and then releases the player.
 */
package com.selrovia.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseEffect(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val playerViewHolder: PlayerViewHolder
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        // Clearing the view's player first means the view no longer points at the player once it
        // is released.
        playerViewHolder.view?.player = null
        player.release()
    }
}
