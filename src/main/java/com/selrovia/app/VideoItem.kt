package com.selrovia.app

/**
 * A video as the feed, search, uploader and favourite lists show it; play, danmaku and duration are
 * display text.
 */
data class VideoItem(
    val bvid: String,
    val title: String,
    val cover: String,
    val author: String,
    val mid: String,
    val play: String = "",
    val danmaku: String = "",
    val duration: String = "",
)
