/*
 * Holds one parsed danmaku: time offset in milliseconds, mode, colour and text.
 */
package com.selrovia.app

data class DanmakuCue(
    val timeMs: Int,
    val mode: Int,
    val color: Int,
    val content: String,
)
