/*
 * Bundles the play data, quality choices, owner and page list that are needed to play one part of
 * a video.
 */
package com.selrovia.app

import org.json.JSONObject

/**
 * 单个分 P 的播放数据。
 */
data class PlayReady(
    val playJson: JSONObject,
    val durationMs: Long,
    val cid: Long,
    val quality: Int,
    val qualities: List<Pair<Int, String>>,
    val title: String,
    val ownerName: String,
    val ownerMid: Long,
    val aid: Long,
    val pages: List<Pair<Long, String>>,
    /** 视频宽高，用于判断竖屏视频。 */
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
) {
    /**
     * A size of 0 or an unknown width counts as not portrait, even when the height is larger.
     */
    val portrait: Boolean get() = videoHeight > videoWidth && videoWidth > 0
}
