package com.selrovia.app

/** Local danmaku rendering preferences. */
data class DanmakuPrefs(
    /** Danmaku text/fill opacity. */
    val opacity: Float = 0.85f,
    /** How much of the screen height danmaku may occupy. */
    val area: Float = 1.0f,
    /** Font scale around the current base size. */
    val fontScale: Float = 1.0f,
    /** Scroll speed multiplier. */
    val speed: Float = 1.0f,
    val showScroll: Boolean = true,
    val showTop: Boolean = true,
    val showBottom: Boolean = true,
)
