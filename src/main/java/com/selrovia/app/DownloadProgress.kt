/*
 * Records the state of one download under its key, with a running flag and a display label.
 */
package com.selrovia.app

data class DownloadProgress(
    val key: String,
    val bvid: String,
    val cid: Long,
    val qn: Int,
    val running: Boolean,
    val label: String
)
