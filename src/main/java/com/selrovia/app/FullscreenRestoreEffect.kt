/*
 * Undoes the player screen's window changes on dispose: it clears keep-screen-on, leaves
 * fullscreen playback and restores the saved volume stream.
 */
package com.selrovia.app

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class FullscreenRestoreEffect(
    private val activity: Activity?,
    private val previousVolumeStream: Int?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity?.applyFullscreenPlayback(enabled = false, leavingPlayer = true)
        // A null saved stream leaves the activity's current volume control stream as it is.
        if (previousVolumeStream != null) {
            activity?.volumeControlStream = previousVolumeStream
        }
    }
}
