package com.selrovia.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

/**
 * The one running download: the request VideoDownloadService picks up, its state as the player
 * shows it, and the cancel flag that the service checks.
 */
object VideoDownloads {
    @Volatile var pending: DownloadRequest? = null
    @Volatile var epoch = 0
    @Volatile var cancelRequested = false
    var current by mutableStateOf<DownloadProgress?>(null)
        private set

    /** Starts the service for the request; returns a message when it can't start, else null. */
    fun start(context: Context, request: DownloadRequest): String? {
        if (current?.running == true) return "已有视频正在下载"
        epoch += 1
        cancelRequested = false
        pending = request
        update(request, "准备下载", true)
        return try {
            ContextCompat.startForegroundService(context, Intent(context, VideoDownloadService::class.java))
            null
        } catch (e: Exception) {
            pending = null
            update(request, "下载失败", false)
            e.message ?: "下载失败"
        }
    }

    fun update(request: DownloadRequest, label: String, running: Boolean) {
        current = DownloadProgress(request.key, request.bvid, request.cid, request.qn, running, label)
    }
}
