/*
 * Carries what one download needs: ids, titles, and lists of video and audio URLs.
 */
package com.selrovia.app

data class DownloadRequest(
    val bvid: String,
    val cid: Long,
    val qn: Int,
    val title: String,
    val pageTitle: String?,
    val multiPage: Boolean,
    val videoUrls: List<String>,
    val audioUrls: List<String>
) {
    /**
     * Joins bvid, cid and qn with colons, e.g. "BV1", 42 and 80 give "BV1:42:80".
     */
    val key: String = "$bvid:$cid:$qn"
}
