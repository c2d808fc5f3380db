/*
 * Builds a file name for a download and merges a separately fetched video file and an optional
 * audio file into one MP4. mux takes the first video track, and the first audio track if there is
 * one. It adds their formats to a MediaMuxer, writes every video sample and then every audio
 * sample, and releases all three objects in finally. Sample copying checks
 * VideoDownloads.cancelRequested before each sample and throws CancellationException once it is
 * set.
 */
package com.selrovia.app

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

/**
 * Joins the title (or bvid if blank), the page title only for multi-page requests, and the quality
 * name with underscores. File-name-illegal characters and line breaks become spaces, and
 * whitespace runs collapse. The result is trimmed and cut to 80 characters. A title "A/B" on a
 * single page yields "A B_" plus the quality name.
 */
internal fun fileBaseName(request: DownloadRequest): String {
    val part = request.pageTitle?.takeIf { request.multiPage && it.isNotBlank() }
    val base = buildString {
        append(request.title.ifBlank { request.bvid })
        if (!part.isNullOrBlank()) {
            append("_")
            append(part)
        }
        append("_")
        append(qualityName(request.qn))
    }
        .replace(Regex("[\\\\/:*?\"<>|\\n\\r]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(80)
    return base.ifBlank { request.bvid }
}

internal fun mux(video: File, audio: File?, output: File) {
    val extractor = MediaExtractor()
    var audioExtractor: MediaExtractor? = null
    var muxer: MediaMuxer? = null
    try {
        extractor.setDataSource(video.absolutePath)
        val videoTrack = findTrack(extractor, "video/")
        if (videoTrack < 0) throw IOException("这个清晰度不能保存成视频文件")
        extractor.selectTrack(videoTrack)
        if (audio != null) {
            // Held by audioExtractor from the start, so the finally block releases it when the
            // file can't be read.
            val candidate = MediaExtractor()
            audioExtractor = candidate
            candidate.setDataSource(audio.absolutePath)
            val audioTrack = findTrack(candidate, "audio/")
            if (audioTrack >= 0) {
                candidate.selectTrack(audioTrack)
            } else {
                // 音频文件里没有音轨：不带音频继续合成
                audioExtractor = null
                candidate.release()
            }
        }
        muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val outVideo = muxer.addTrack(extractor.getTrackFormat(videoTrack))
        val outAudio = if (audioExtractor != null) {
            // findTrack runs again on the same extractor and returns the index already selected
            // above.
            muxer.addTrack(audioExtractor.getTrackFormat(findTrack(audioExtractor, "audio/")))
        } else -1
        muxer.start()
        extractor.writeSamples(muxer, outVideo)
        if (audioExtractor != null && outAudio >= 0) audioExtractor.writeSamples(muxer, outAudio)
        muxer.stop()
    } finally {
        runCatching { muxer?.release() }
        runCatching { extractor.release() }
        runCatching { audioExtractor?.release() }
    }
    // Reached only when muxing did not throw; an empty or absent output still counts as failure.
    if (!output.exists() || output.length() <= 0L) throw IOException("合成视频失败")
}

private fun findTrack(extractor: MediaExtractor, prefix: String): Int {
    for (i in 0 until extractor.trackCount) {
        // A track with no MIME string is treated as empty and never matches.
        val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).orEmpty()
        if (mime.startsWith(prefix)) return i
    }
    return -1
}

private fun MediaExtractor.writeSamples(muxer: MediaMuxer, track: Int) {
    val buffer = ByteBuffer.allocate(2 * 1024 * 1024)
    val info = MediaCodec.BufferInfo()
    while (!VideoDownloads.cancelRequested) {
        val size = readSampleData(buffer, 0)
        // A negative size means the track has no more samples, so the copy ends normally.
        if (size < 0) return
        info.offset = 0
        info.size = size
        // Negative sample times are clamped to 0.
        info.presentationTimeUs = sampleTime.coerceAtLeast(0L)
        info.flags = sampleFlags
        muxer.writeSampleData(track, buffer, info)
        advance()
    }
    // Reached only when the cancel flag stopped the loop, which leaves a partly written output.
    throw CancellationException()
}
