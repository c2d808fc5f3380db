/*
 * Mutable holder for one PlayerView reference, null until assigned.
 */
package com.selrovia.app

import androidx.media3.ui.PlayerView

internal class LiveViewHolder
{
    var view: PlayerView? = null
}
