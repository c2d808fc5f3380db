/*
 * Describes one DASH stream: its URL and backup URLs, bandwidth, codecs and MIME type; size,
 * sample rate and channels may be null.
 */
package com.selrovia.app

data class DashStream(
    val url: String,
    val backupUrls: List<String>,
    val bandwidth: Int,
    val codecs: String,
    val mimeType: String,
    val width: Int?,
    val height: Int?,
    val initialization: String?,
    val indexRange: String?,
    val sampleRate: Int? = null,
    val channels: Int? = null
)
