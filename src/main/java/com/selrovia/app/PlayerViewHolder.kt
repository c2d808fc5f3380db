package com.selrovia.app

import androidx.media3.ui.PlayerView

/**
 * Mutable slot so release code can detach whichever view is set.
 */
internal class PlayerViewHolder {
    var view: PlayerView? = null

    /** Detaches the view from its player and empties the slot. */
    fun release() {
        view?.player = null
        view = null
    }
}
