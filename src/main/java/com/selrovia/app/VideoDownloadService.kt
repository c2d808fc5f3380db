/*
 * Runs one video download at a time as a foreground service: it takes the request waiting in
 * VideoDownloads.pending, fetches the video stream and an optional audio stream into cache files,
 * passes them to mux, and publishes the result to Downloads/SelroVia, adding an SRT subtitle when
 * one loads. Each start launches a coroutine that runs download on the IO dispatcher. download
 * drives downloadUrls, mux and publish in that order, and sends progress through report. A run
 * records its epoch from VideoDownloads when it begins and only writes status or notices while
 * that value is still current. Cancellation comes from the coroutine job or from
 * VideoDownloads.cancelRequested, and throwIfCancelled checks both.
 */
package com.selrovia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager
import android.provider.MediaStore

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class VideoDownloadService : Service() {
    /**
     * SupervisorJob keeps one failing child from cancelling the scope. Main.immediate means
     * updates to VideoDownloads launched by report run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the download that is currently running. A new start cancels it before launching a
     * replacement.
     */
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val request = VideoDownloads.pending
        // Foreground starts before the null check, so even an empty start posts the progress
        // notice before it stops.
        val notification = buildNotification("准备下载", 0, indeterminate = true)
        ServiceCompat.startForeground(
            this,
            NOTICE_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        if (request == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The replaced job's finally block still runs: it clears pending and calls stopSelf with
        // its older startId, which does not stop the service while a newer start exists.
        job?.cancel()
        job = scope.launch {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "selrovia:download")
            // The timeout is 3 hours, or 10,800,000 ms, so the lock expires even if the finally
            // block never runs.
            wakeLock.acquire(3 * 60 * 60 * 1000L)
            val epoch = VideoDownloads.epoch
            try {
                val result = try {
                    withContext(Dispatchers.IO) {
                        download(request, epoch)
                    }
                } catch (e: CancellationException) {
                    "已取消下载"
                } catch (e: Exception) {
                    // Keeps the first non-blank line of the message, cut to 60 characters. A null
                    // message falls back to the generic failure text.
                    e.message?.lineSequence()?.firstOrNull { it.isNotBlank() }?.take(60) ?: "下载失败"
                }
                // Only the download that still owns the current epoch records its final result and
                // touches the notices; a replaced one leaves them to the newer download.
                if (epoch == VideoDownloads.epoch) {
                    VideoDownloads.update(request, result, false)
                    clearProgressNotification()
                    notifyDone(request.title, result)
                }
            } finally {
                if (wakeLock.isHeld) wakeLock.release()
                // The request was already read at the start, so pending is cleared whether the run
                // succeeded, failed or was replaced.
                VideoDownloads.pending = null
                if (epoch == VideoDownloads.epoch) clearProgressNotification()
                // Stops the service only if no newer start has come in since this one.
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        job?.cancel()
        super.onDestroy()
    }

    /**
     * Progress is split into bands. Video takes 0 to 0.72 and audio 0.72 to 0.88, then merge is at
     * 0.9, save at 0.94, subtitle at 0.97 and done at 1. For example, video half done gives 0.36,
     * shown as 36%. Work files are named by the key's hash and deleted both before and after, so
     * leftovers from an earlier run never mix in.
     */
    private suspend fun download(request: DownloadRequest, epoch: Int): String {
        val repo = repo()
        // A call timeout of 0 removes the overall limit, so long downloads are not cut off. Only a
        // single read or write can time out, after 2 minutes.
        val client = repo.http.newBuilder()
            .readTimeout(2, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()
        val workDir = File(cacheDir, "downloads").apply { mkdirs() }
        val videoFile = File(workDir, "${request.key.hashCode()}_v.mp4")
        val audioFile = File(workDir, "${request.key.hashCode()}_a.m4a")
        val mergedFile = File(workDir, "${request.key.hashCode()}_out.mp4")
        videoFile.delete()
        audioFile.delete()
        mergedFile.delete()
        try {
            downloadUrls(client, request.videoUrls, videoFile) { fraction ->
                report(request, epoch, fraction * 0.72f, "下载画面")
            }
            // With no audio URLs, the audio file is never created, so mux receives null below.
            if (request.audioUrls.isNotEmpty()) {
                downloadUrls(client, request.audioUrls, audioFile) { fraction ->
                    report(request, epoch, 0.72f + fraction * 0.16f, "下载声音")
                }
            }
            throwIfCancelled()
            report(request, epoch, 0.9f, "正在合成")
            mux(videoFile, audioFile.takeIf { it.exists() && it.length() > 0L }, mergedFile)
            throwIfCancelled()
            report(request, epoch, 0.94f, "正在保存")
            val baseName = fileBaseName(request)
            publish(applicationContext, mergedFile, "$baseName.mp4", "video/mp4")
            // Any subtitle failure other than cancellation becomes null, so a saved video still
            // counts as success.
            val subtitle = try {
                report(request, epoch, 0.97f, "下载字幕")
                repo.loadSubtitleSrt(request.bvid, request.cid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (subtitle.isNullOrBlank()) {
                report(request, epoch, 1f, "完成")
                return "已保存到下载/SelroVia"
            }
            val subtitleFile = File(workDir, "${request.key.hashCode()}_out.srt")
            subtitleFile.writeText(subtitle, Charsets.UTF_8)
            try {
                publish(applicationContext, subtitleFile, "$baseName.srt", "application/x-subrip")
            } finally {
                subtitleFile.delete()
            }
            report(request, epoch, 1f, "完成")
            return "已保存视频和字幕"
        } finally {
            videoFile.delete()
            audioFile.delete()
            mergedFile.delete()
        }
    }

    /**
     * Treats the URLs as fallbacks tried in order. The first one that succeeds returns. A failed
     * attempt keeps its error and deletes the partial file. When every URL fails, the last error
     * is thrown, and an empty list throws the generic failure.
     */
    private suspend fun downloadUrls(
        client: OkHttpClient,
        urls: List<String>,
        destination: File,
        onFraction: (Float) -> Unit,
    ) {
        var lastError: Exception? = null
        for (url in urls) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("下载被拒绝 (${response.code})")
                    val body = response.body ?: throw IOException("下载内容是空的")
                    val total = body.contentLength()
                    var read = 0L
                    // Starts at 0, so the first chunk always reports.
                    var nextNotice = 0L
                    body.byteStream().use { input ->
                        destination.outputStream().use { output ->
                            val buffer = ByteArray(256 * 1024)
                            while (true) {
                                throwIfCancelled()
                                val count = input.read(buffer)
                                if (count < 0) break
                                output.write(buffer, 0, count)
                                read += count
                                val now = System.currentTimeMillis()
                                // Limits progress callbacks to about four per second.
                                if (now - nextNotice > 250) {
                                    val fraction = if (total > 0) {
                                        (read.toFloat() / total).coerceIn(0f, 0.99f)
                                    } else {
                                        // Unknown length: approach 1 asymptotically as more data arrives
                                        (1f - 1f / (1f + read / (8f * 1024f * 1024f))).coerceIn(0.05f, 0.95f)
                                    }
                                    onFraction(fraction)
                                    nextNotice = now
                                }
                            }
                        }
                    }
                    // A zero-byte body counts as a failure, so the next URL is tried.
                    if (destination.length() <= 0L) throw IOException("下载内容是空的")
                    onFraction(1f)
                    return
                }
            } catch (e: CancellationException) {
                // Cancellation is not treated as a URL failure. The partial file is removed and
                // the remaining URLs are skipped.
                destination.delete()
                throw e
            } catch (e: Exception) {
                lastError = e
            }
            destination.delete()
        }
        throw lastError ?: IOException("下载失败")
    }

    /**
     * A fraction of 1 or more gives 100 and shows the stage alone. Otherwise the status reads
     * "stage N%", so 0.455 becomes 45%.
     */
    private fun report(request: DownloadRequest, epoch: Int, fraction: Float, stage: String) {
        val percent = if (fraction >= 1f) 100 else (fraction * 100).toInt().coerceIn(0, 99)
        val status = if (percent < 100) "$stage $percent%" else stage
        // The shared status changes only if this run still owns the epoch and the current entry is
        // running with the same key. The notification call below is not gated this way.
        scope.launch {
            if (epoch == VideoDownloads.epoch && VideoDownloads.current?.running == true && VideoDownloads.current?.key == request.key) {
                VideoDownloads.update(request, status, true)
            }
        }
        getSystemService(NotificationManager::class.java).notify(
            NOTICE_ID,
            buildNotification(status, percent.coerceAtMost(99), false),
        )
    }

    private suspend fun throwIfCancelled() {
        // Checked between buffer reads and between stages: the job's own cancellation (a new
        // start or onDestroy) and the shared flag that the player's second tap sets.
        currentCoroutineContext().ensureActive()
        // The shared flag is checked after the job's own state and raises the same exception type,
        // so callers handle both cases alike.
        if (VideoDownloads.cancelRequested) throw CancellationException()
    }

    /**
     * On Q and later, the entry is inserted with IS_PENDING=1 so other apps do not see a
     * half-written file, then the flag is cleared after the copy. Before Q, the file is copied
     * straight into the public folder and replaces any file with the same name.
     */
    private fun publish(context: Context, source: File, fileName: String, mimeType: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SelroVia")
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("无法写入下载目录")
            try {
                context.contentResolver.openOutputStream(uri)?.use { output ->
                    source.inputStream().use { input -> input.copyTo(output) }
                } ?: throw IOException("无法写入下载目录")
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)
            } catch (e: Exception) {
                // Removes the partial MediaStore entry before rethrowing.
                context.contentResolver.delete(uri, null, null)
                throw e
            }
        } else {
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SelroVia")
            if (!directory.exists() && !directory.mkdirs()) throw IOException("无法写入下载目录")
            source.copyTo(File(directory, fileName), overwrite = true)
        }
    }

    /**
     * Uses its own id, so it stays visible after the progress notice is cleared. Tapping it
     * dismisses it.
     */
    private fun notifyDone(title: String, text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        ensureChannel(manager)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        manager.notify(DONE_ID, notification)
    }

    /**
     * Ongoing, and alerts only once, so frequent progress updates do not sound again. Tapping it
     * opens MainActivity.
     */
    private fun buildNotification(text: String, progress: Int, indeterminate: Boolean): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        ensureChannel(manager)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在下载")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setProgress(100, progress, indeterminate)
            .build()
    }

    /**
     * Called before every notification is built. It creates the low-importance channel only when
     * it is missing.
     */
    private fun ensureChannel(manager: NotificationManager) {
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "视频下载", NotificationManager.IMPORTANCE_LOW),
            )
        }
    }

    /**
     * Each call is wrapped separately, so a failure in stopForeground still lets the cancel run.
     */
    private fun clearProgressNotification() {
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        runCatching { getSystemService(NotificationManager::class.java).cancel(NOTICE_ID) }
    }

    companion object {
        private const val CHANNEL = "selrovia-download"
        /**
         * Shared by the foreground notice and the progress updates, so report replaces the
         * foreground notice in place.
         */
        private const val NOTICE_ID = 42
        private const val DONE_ID = 43
    }
}
