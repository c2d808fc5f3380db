/*
 * Robolectric tests for stream choice, manifest building, download file names, the download
 * service's failure and cancel paths, and the player listener's position guard. Each test starts
 * from Stub.reset on the app's repo. The download tests call VideoDownloads.start and build
 * VideoDownloadService from the intent it started. They then poll VideoDownloads.current until
 * running turns false. The guard test drives PlayerListener with a reflective Player proxy that
 * answers only getCurrentPosition and seekTo.
 */
package com.selrovia.app

import androidx.compose.runtime.mutableIntStateOf
import androidx.media3.common.C
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules the player and the download rest on: stream choice, the manifest, the position guard,
 * file names, a failed or stopped download.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<SelroViaApp>()

    companion object {
        @BeforeClass @JvmStatic fun server() { Stub.server }
    }

    @Before fun signIn() { Stub.reset(app.repo) }

    /**
     * Each track carries backup URLs with an empty entry among them, so tests can see blanks
     * filtered and backups capped. Unless ranges is false, it also carries a segment_base with
     * both ranges.
     */
    private fun track(id: Int, codecs: String, url: String, bandwidth: Int = 1000, ranges: Boolean = true) =
        JSONObject().put("id", id).put("codecs", codecs).put("base_url", url).put("bandwidth", bandwidth)
            .put("backup_url", JSONArray(listOf("$url.b1", "", "$url.b2", "$url.b3")))
            .apply { if (ranges) put("segment_base", JSONObject().put("initialization", "0-9").put("index_range", "10-19")) }

    @Test fun videoChoicePrefersTheAskedQualityThenAvcAndFallsBackToAnyTrack() {
        // Two tracks share id 80 and the AVC one wins. A lower id is taken when it is asked for,
        // and the unknown id 116 still yields a80.
        val videos = JSONArray(listOf(track(80, "hev1", "h80"), track(80, "avc1", "a80"), track(64, "avc1", "a64")))
        assertEquals("a80", DashMpd.pickVideo(videos, 80)!!.url)
        assertEquals("a64", DashMpd.pickVideo(videos, 64)!!.url)
        assertEquals("a80", DashMpd.pickVideo(videos, 116)!!.url)
        // The empty backup entry is skipped, which leaves three.
        assertEquals(listOf("a80.b1", "a80.b2", "a80.b3"), DashMpd.pickVideo(videos, 80)!!.backupUrls)
        assertNull(DashMpd.pickVideo(JSONArray(listOf(track(80, "avc1", ""))), 80))
        assertNull(DashMpd.pickVideo(JSONArray(), 80))
    }

    @Test fun downloadAudioPrefersAacOverAWiderOtherCodec() {
        // The flac entry and the E-AC-3 track both have more bandwidth than the AAC track, yet the
        // AAC track is chosen for the download.
        val dash = JSONObject().put("audio", JSONArray(listOf(track(1, "mp4a.40.2", "aac", 64_000), track(2, "ec-3", "eac3", 640_000))))
            .put("flac", JSONObject().put("audio", track(3, "flac", "flac", 900_000)))
        assertEquals("aac", DashMpd.pickDownloadAudio(dash)!!.url)
        // A dash object with no audio gives null.
        assertNull(DashMpd.pickDownloadAudio(JSONObject()))
    }

    @Test fun manifestListsTwoBackupsEscapesUrlsAndNeedsBothRanges() {
        val video = DashMpd.pickVideo(JSONArray(listOf(track(80, "avc1", "v?a=1&b=2"))), 80)!!
        // This audio lacks ranges, so only the video gets a SegmentBase.
        val audio = DashMpd.pickDownloadAudio(JSONObject().put("audio", track(1, "mp4a.40.2", "a", ranges = false)))!!
        val mpd = DashMpd.build(video, audio, 0)
        assertTrue(mpd.contains("mediaPresentationDuration=\"PT600.000S\""))
        assertTrue(mpd.contains("<BaseURL>v?a=1&amp;b=2</BaseURL>"))
        // The blank backup is dropped, and only the first two that remain, .b1 and .b2, are
        // listed.
        assertTrue(mpd.contains("<BaseURL>v?a=1&amp;b=2.b2</BaseURL>") && !mpd.contains(".b3"))
        assertEquals(1, Regex("<SegmentBase indexRange=\"10-19\">").findAll(mpd).count())
    }

    @Test fun fileNameDropsForbiddenCharactersAndKeepsThePartOnlyForManyParts() {
        val request = DownloadRequest("BV1", 1, 64, "a:b/c*d", "第一集", true, emptyList(), emptyList())
        // Each forbidden character becomes a space, the part name is kept only when multiPage is
        // true, and quality 64 is named 720P.
        assertEquals("a b c d_第一集_720P", fileBaseName(request))
        assertEquals("a b c d_720P", fileBaseName(request.copy(multiPage = false)))
        // A 100-character title is cut so the whole base name is 80 characters long.
        assertEquals(80, fileBaseName(request.copy(title = "x".repeat(100))).length)
    }

    @Test fun aDownloadWhoseUrlsAllFailShowsTheErrorAndASecondStartIsRefusedWhileOneRuns() {
        val gone = "${Stub.server.baseUrl}/media-gone/"
        // Both media URLs point at a path the server answers with 404, so the job tries each one
        // before failing.
        val request = DownloadRequest("BV1cat000001", 20001, 80, "t", null, false, listOf("${gone}1", "${gone}2"), emptyList())
        // start returns null when it accepts the job, and returns a message when another job is
        // still running.
        assertNull(VideoDownloads.start(app, request))
        assertEquals("已有视频正在下载", VideoDownloads.start(app, request))
        // Robolectric only records the started intent, so the test builds and starts the service
        // from it by hand.
        Robolectric.buildService(VideoDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        Stub.await { VideoDownloads.current?.running == false }
        assertEquals("下载被拒绝 (404)", VideoDownloads.current!!.label)
        assertTrue(Stub.server.saw("/media-gone/1") && Stub.server.saw("/media-gone/2"))
    }

    @Test fun aReplacedSourceStartsAtItsStartWhileASuddenFallBackIsStillUndone() {
        var position = 60_000L
        var seekedTo: Long? = null
        // Every other Player call returns null from the proxy, and seekTo records its last
        // argument as the target position.
        val player = Proxy.newProxyInstance(Player::class.java.classLoader, arrayOf(Player::class.java)) { _, method, args ->
            when (method.name) { "getCurrentPosition" -> position; "seekTo" -> { seekedTo = args.last() as Long; null }; else -> null }
        } as Player
        val listener = PlayerListener(mutableIntStateOf(0), mutableIntStateOf(0))
        val events = Player.Events(FlagSet.Builder().build())
        listener.onEvents(player, events)
        val at = Player.PositionInfo(null, 0, null, null, 0, 0, 0, C.INDEX_UNSET, C.INDEX_UNSET)
        // After a REMOVE discontinuity, the replaced source's small position of 200 is accepted
        // without a seek.
        listener.onPositionDiscontinuity(at, at, Player.DISCONTINUITY_REASON_REMOVE)
        position = 200
        listener.onEvents(player, events)
        assertNull(seekedTo)
        position = 5_000
        listener.onEvents(player, events)
        position = 100
        listener.onEvents(player, events)
        // Once 5,000 has been seen, the sudden drop to 100 is undone by seeking back to 5,000.
        assertEquals(5_000L, seekedTo)
    }

    @Test fun aDownloadStopsWhenTheServiceIsDestroyed() {
        // A media host that sends a long file slowly.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler declares a 1 GiB body and writes 1 KiB every 20 ms until a write fails, so a
        // download against it stays in progress.
        slow.createContext("/") { exchange ->
            runCatching {
                exchange.sendResponseHeaders(200, 1L shl 30)
                while (true) { exchange.responseBody.write(ByteArray(1024)); exchange.responseBody.flush(); Thread.sleep(20) }
            }
            exchange.close()
        }
        slow.start()
        try {
            val request = DownloadRequest("BV1cat000001", 20001, 80, "t", null, false, listOf("http://127.0.0.1:${slow.address.port}/v"), emptyList())
            assertNull(VideoDownloads.start(app, request))
            val service = Robolectric.buildService(VideoDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            // The test waits for the 下载画面 stage so that destroy interrupts a transfer that is
            // under way.
            Stub.await { VideoDownloads.current?.label?.startsWith("下载画面") == true }
            service.destroy()
            // Destroying the service must end the job, and the label must then report the
            // cancellation.
            Stub.await(5) { VideoDownloads.current?.running == false }
            assertEquals("已取消下载", VideoDownloads.current!!.label)
        } finally {
            // The slow server is stopped at once even when an assertion has failed.
            slow.stop(0)
        }
    }
}
