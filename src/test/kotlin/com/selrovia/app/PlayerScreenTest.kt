/*
 * Drives PlayerScreen under Robolectric against the stub server. Each test opens the player
 * through a small NavHost, then waits until PlayerVm has its stream ready and its first comment
 * page loaded. It then acts through Compose semantics and checks the UI, the ViewModel and the
 * requests the server recorded. Danmaku checks read the text drawn onto a shadow Canvas rather
 * than semantics nodes. Download tests register a Downloads content provider and two output
 * streams, then run VideoDownloadService by hand until VideoDownloads.current stops running.
 */
package com.selrovia.app

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Canvas
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The player screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    /**
     * A plain ComponentActivity rather than MainActivity, so each test composes only the routes
     * that open() sets up.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val repo get() = rule.activity.repo()
    /**
     * Assigned inside the composition in open(), so it is only valid after open() has run
     * setContent.
     */
    private lateinit var nav: NavHostController
    /**
     * Stays null until the player destination composes, and open() polls it for that.
     */
    private var vm: PlayerVm? = null

    companion object {
        /**
         * Reading Stub.server starts the lazy server and sets selrovia.api.base before any test
         * builds the app, so the repository talks to that server.
         */
        @BeforeClass @JvmStatic fun server() { Stub.server }
    }

    @Before fun signIn() {
        // Restores the server's data set and stores a signed-in session cookie in the repository,
        // so every test starts from the same account state.
        Stub.reset(repo)
        // The host's decoders, so the player selects the DASH tracks.
        listOf(MediaFormat.createVideoFormat("video/avc", 1920, 1080), MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)).forEach {
            // Each codec is named after its MIME type so the two entries stay distinct. Only the
            // video format carries KEY_WIDTH, so only the video decoder gets a colour format list
            // and the audio one gets none.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.host.${it.getString(MediaFormat.KEY_MIME)}")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(it)
                    .apply { if (it.containsKey(MediaFormat.KEY_WIDTH)) setColorFormats(intArrayOf(21)) }
                    .setProfileLevels(arrayOf()).build()).build())
        }
        // media3 keeps the decoders it looked up before in a static cache; another test's player may have filled it.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** The app's route into the player: a start page, then player/{bvid}. */
    private fun open(bvid: String, followed: Boolean = false): PlayerVm {
        // The start destination "start" sits under the player, so back can pop out of the player
        // to a page whose text the fullscreen test checks.
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "start") {
                composable("start") { Text("start") }
                composable("player") {
                    // followed is passed through unchanged; the owner test passes false and
                    // expects the follow state to come from the server instead.
                    PlayerScreen(bvid, nav, followed)
                    // Reads the ViewModel stored under key player-$bvid on the player entry. The
                    // tests assert on this object, so the key has to match the one PlayerScreen
                    // uses.
                    vm = viewModel(key = "player-$bvid")
                }
                // Shows the mid as plain text so the owner test can prove navigation to up/2001 by
                // looking for "up 2001".
                composable("up/{mid}") { Text("up ${it.arguments?.getString("mid")}") }
            }
        }
        // Navigation must run on the UI thread; until() then drives the looper and clock so the
        // destination composes.
        rule.runOnUiThread { nav.navigate("player") }
        // Waits for three things: the stream is ready, a /x/v2/reply request has reached the
        // server, and commentLoading is back to false. Tests therefore start with both playback
        // data and the first comment page in place.
        until { vm?.ready != null && Stub.server.saw("/x/v2/reply") && vm?.commentLoading == false }
        // Non-null here because the wait above only ends once vm has been set.
        return vm!!
    }

    /** Runs the main looper and the compose clock until [done] holds. */
    private fun until(done: () -> Boolean) = Stub.await { rule.mainClock.advanceTimeBy(50); done() }

    /** The player asked for this stream, at its base URL or its backup (the player picks either). */
    private fun sawStream(stream: String) = Stub.server.requests.toList().any { it.path.endsWith("/BV1cat000001/$stream") }

    /**
     * Covers the DASH path, where the play data is written to a cached .mpd file named
     * selrovia_<bvid>_<cid>.mpd, with 20001 as this video's first part.
     */
    @Test fun dashManifestFromPlayDataIsOpenedAndTheChosenStreamRequested() {
        val vm = open("BV1cat000001")
        val mpd = File(repo.cacheDir(), "selrovia_BV1cat000001_20001.mpd").readText()
        val base = Stub.server.baseUrl
        // Both the chosen video representation (80-7) and the audio one (30280) must appear as
        // absolute BaseURLs under the server's address for the player to fetch them.
        assertTrue(mpd, mpd.contains("<BaseURL>$base/media/BV1cat000001/20001/80-7.m4s</BaseURL>"))
        assertTrue(mpd, mpd.contains("<BaseURL>$base/media/BV1cat000001/20001/audio-30280.m4s</BaseURL>"))
        // sawStream accepts either the primary or the backup path, so this holds whichever URL the
        // player tries first.
        until { sawStream("20001/80-7.m4s") }
        // Quality 80 is the highest one the play data offers, and it is the one the player starts
        // on.
        assertEquals(80, vm.ready!!.quality)
    }

    /**
     * For a durl-only video no manifest is written; the player opens the progressive URL directly.
     */
    @Test fun durlStreamIsPlayedAndItsBackupOpenedWhenThePrimaryFails() {
        open("BV1cat000002")
        assertTrue(!File(repo.cacheDir(), "selrovia_BV1cat000002_20003.mpd").exists())
        // The primary URL is requested first; the following wait shows that a failed playback
        // moves on to the /media-backup path.
        until { Stub.server.saw("/media/BV1cat000002/20003/64.mp4") }
        // The stand-in's bytes are no video, so the player falls over to the backup URL.
        until { Stub.server.saw("/media-backup/BV1cat000002/20003/64.mp4") }
    }

    /**
     * Idles the main looper for 2 s and advances the compose clock by 400 ms so the danmaku
     * overlay lays out and moves. It then draws the whole decor view into a shadow Canvas and
     * returns every string passed to drawText, in draw order.
     */
    private fun drawnTexts(): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.mainClock.advanceTimeBy(400)
        val root = rule.activity.window.decorView
        val canvas = Canvas()
        // Vector icons need real bitmaps, which this host lacks; the overlay draws before them.
        rule.runOnUiThread { runCatching { root.draw(canvas) } }
        val shadow = shadowOf(canvas)
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text }
    }

    /**
     * Checks the overlay draws cues, that the on/off toggle hides and restores them and persists
     * the flag, and that the overflow menu's area and top-lane choices are saved.
     */
    @Test fun danmakuIsDrawnSwitchedOffAndOnAndItsSettingsKept() {
        val vm = open("BV1cat000001")
        // The test data has three cues for this video; waiting for all of them keeps the
        // drawn-text checks from racing the danmaku load.
        until { vm.cues.size == 3 }
        val cues = vm.cues.map { it.content }
        assertTrue(drawnTexts().contains("好可爱"))
        // The toggle shows 弹幕开 while on and 弹幕关 while off; tapping it flips
        // SessionStore.danmakuEnabled, which a fresh SessionStore reads back.
        rule.onNodeWithText("弹幕开").performClick()
        assertTrue(!SessionStore(rule.activity).danmakuEnabled)
        // With danmaku off, no cue string may appear anywhere in the drawn text, not just fewer of
        // them.
        assertTrue(drawnTexts().none { it in cues })
        rule.onNodeWithText("弹幕关").performClick()
        assertTrue(SessionStore(rule.activity).danmakuEnabled)
        assertTrue(drawnTexts().any { it in cues })
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("半屏").performClick()
        // performScrollTo is needed because the 顶部 option can sit below the visible part of the
        // menu.
        rule.onNodeWithText("顶部").performScrollTo().performClick()
        // A new SessionStore is built so the assertions read persisted values, not state held only
        // in memory. 半屏 gives area 0.5, and tapping 顶部 turns showTop off.
        val kept = SessionStore(rule.activity).danmakuPrefs
        assertEquals(0.5f, kept.area)
        assertTrue(!kept.showTop)
    }

    @Test fun qualityAndPartSwitchesLoadTheNewQnAndCid() {
        val vm = open("BV1cat000001")
        // The current quality label opens the quality list, and picking 高清 720P leads to quality
        // 64 in the ready state.
        rule.onNodeWithText("高清 1080P").performClick()
        rule.onNodeWithText("高清 720P").performClick()
        until { vm.ready?.quality == 64 }
        until { sawStream("20001/64-7.m4s") }
        // The stand-in's bytes fail to play, and the error line that says so can push the parts row
        // under the navigation bar: the part is tapped through its click action.
        rule.onNodeWithText("回家").performSemanticsAction(SemanticsActions.OnClick)
        until { vm.ready?.cid == 20002L }
        // The last playurl request carries cid 20002 with qn 64, showing that the part switch kept
        // the quality chosen before it.
        val asked = Stub.server.requests.last { it.path == "/x/player/wbi/playurl" }.query
        assertEquals("20002" to "64", asked["cid"] to asked["qn"])
        until { sawStream("20002/64-7.m4s") }
    }

    /**
     * The first page holds 20 of 25 comments. A reply (谢谢喜欢) is shown under its parent, and
     * scrolling the list to index 20 loads page 2.
     */
    @Test fun commentsWithRepliesAndMoreLoadedAtTheEnd() {
        val vm = open("BV1cat000001")
        until { vm.comments.size == 20 }
        rule.onNodeWithText("评论 25").assertExists()
        rule.onNodeWithText("猫咪太可爱了").assertExists()
        rule.onNodeWithText("谢谢喜欢").assertExists()
        // The header's parent is the scrolling list. Scrolling it to index 20, past the first
        // page's items, is what triggers the next-page request.
        rule.onNodeWithText("评论 25").onParent().performScrollToIndex(20)
        until { vm.comments.size == 25 }
        assertEquals("2", Stub.server.requests.last { it.path == "/x/v2/reply" }.query["pn"])
    }

    /**
     * Opens the folder sheet, selects 做饭 and 日常合集, and taps 默认收藏夹 twice so it ends unselected.
     * Only folders 9002 and 9003 should be sent for video rid 10001.
     */
    @Test fun favouriteReachesTheServerWithTheChosenFolders() {
        open("BV1cat000001")
        rule.onNodeWithContentDescription("收藏").performClick()
        // Waits for the folder list, which loads from the server after the sheet opens.
        until { rule.onAllNodesWithText("日常合集").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("做饭").performClick()
        rule.onNodeWithText("日常合集").performClick()
        rule.onNodeWithText("默认收藏夹").performClick()
        rule.onNodeWithText("默认收藏夹").performClick()
        rule.onNodeWithText("确定").performClick()
        until { rule.onAllNodesWithText("已收藏").fetchSemanticsNodes().isNotEmpty() }
        val form = Stub.server.requests.last { it.path == "/x/v3/fav/resource/deal" }.form
        assertEquals("10001" to "9002,9003", form["rid"] to form["add_media_ids"])
        // The server's own folder state is checked as well, not only the request form.
        assertTrue(Stub.server.site.folders.first { it.id == 9002L }.videos.contains(10001L))
    }

    /**
     * Opens with followed=false while the server's relation says the owner is followed. The screen
     * must show 已关注 after /x/relation answers; tapping it unfollows, and tapping the owner name
     * opens up/2001.
     */
    @Test fun ownerOpensTheUploaderPageAndUnfollowReachesTheServer() {
        // As search and favourites open it: the follow state comes from the server's relation.
        open("BV1cat000001", followed = false)
        rule.onNodeWithText("猫咪第一次见雪").assertExists()
        until { Stub.server.saw("/x/relation") && rule.onAllNodesWithText("已关注").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("已关注").performClick()
        until { 2001L !in Stub.server.site.follows }
        until { rule.onAllNodesWithText("已关注").fetchSemanticsNodes().isEmpty() }
        // The owner name can appear more than once on the page; the first node is the one tapped.
        rule.onAllNodesWithText("猫猫研究所")[0].performClick()
        rule.onNodeWithText("up 2001").assertExists()
    }

    /**
     * Entering fullscreen hides the danmaku toggle. The first back press only leaves fullscreen,
     * and the second pops the player back to the start page.
     */
    @Test fun fullscreenInAndOutThenBackLeaves() {
        open("BV1cat000001")
        rule.onNodeWithContentDescription("全屏").performClick()
        rule.onNodeWithText("退出全屏").assertExists()
        rule.onNodeWithText("弹幕开").assertDoesNotExist()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("弹幕开").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("start").assertExists()
    }

    // The download. The host's media and content parts: the extractor's tracks for the fetched
    // files, and the Downloads entries' streams.
    private lateinit var downloads: Downloads

    /** The host's Downloads collection: the rows published; their files go to the test's streams. */
    class Downloads : ContentProvider() {
        /**
         * Every inserted ContentValues, copied and in insert order; the tests read display names
         * and relative paths from here.
         */
        val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        /**
         * Returns <uri>/<n>, where n is the row count after the insert. The first insert therefore
         * maps to .../1 and the second to .../2, the two URIs that download() registers output
         * streams for.
         */
        override fun insert(uri: Uri, values: ContentValues?) = Uri.parse("$uri/${rows.size + 1}").also { rows += ContentValues(values) }
        /**
         * Update and delete report one affected row without changing rows; query and getType
         * return null.
         */
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 1
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    /**
     * Runs one download of BV1cat000001 at cid 20001, quality 80, and returns the two output
     * streams that the first and second published Downloads rows write to. The optional stream
     * block runs after the download tap and before the service starts.
     */
    private fun download(stream: () -> Unit = {}): Pair<ByteArrayOutputStream, ByteArrayOutputStream> {
        val app = rule.activity.application
        // Granted so the service can post its notifications on this host.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The work path is keyed by the hash of "bvid:cid:qn", and the extractor tracks below are
        // registered for the _v.mp4 and _a.m4a files beside it. If the service names its files
        // differently, those tracks are never found.
        val work = File(app.cacheDir, "downloads/${"BV1cat000001:20001:80".hashCode()}")
        // The extractor reports a 4096-byte AVC sample for the video file and a 512-byte AAC
        // sample for the audio file, so muxing has data to write.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("${work}_v.mp4"), MediaFormat.createVideoFormat("video/avc", 1920, 1080), ByteArray(4096) { 1 })
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("${work}_a.m4a"), MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), ByteArray(512) { 2 })
        // Registered under MediaStore's authority, so the app's inserts into Downloads land in
        // this provider.
        downloads = Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        val outs = ByteArrayOutputStream() to ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), outs.first)
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/2"), outs.second)
        // Cleared so that later saw() checks see only the download's requests, not the player's
        // earlier stream fetches.
        Stub.server.requests.clear()
        rule.onNodeWithContentDescription("下载").performClick()
        stream()
        // The tap must have started VideoDownloadService. Robolectric does not run started
        // services itself, so the test builds it and delivers one start command.
        val started = shadowOf(app).nextStartedService
        assertEquals(VideoDownloadService::class.java.name, started.component?.className)
        Robolectric.buildService(VideoDownloadService::class.java, started).create().startCommand(0, 1)
        // The service works until VideoDownloads.current reports running false, whether it
        // finished or was cancelled.
        until { VideoDownloads.current?.running == false }
        return outs
    }

    /**
     * Points the first DASH video's base_url at /media-gone in the ready play JSON. The download's
     * first fetch then fails, and the backup URL must be used before muxing and publishing video
     * and subtitle.
     */
    @Test fun downloadFetchesTheBackupWhenTheFirstFailsMuxesAndPublishesWithSubtitle() {
        val vm = open("BV1cat000001")
        val avc = vm.ready!!.playJson.getJSONObject("dash").getJSONArray("video").getJSONObject(0)
        avc.put("base_url", "${Stub.server.baseUrl}/media-gone/80-7.m4s")
        val (video, srt) = download()
        rule.onNodeWithText("已保存视频和字幕").assertExists()
        assertTrue(Stub.server.saw("/media-gone/80-7.m4s"))
        assertTrue(Stub.server.saw("/media-backup/BV1cat000001/20001/80-7.m4s"))
        assertTrue(Stub.server.saw("/media/BV1cat000001/20001/audio-30280.m4s"))
        // The muxed file must be larger than the 4096-byte video sample alone.
        assertTrue(video.size() > 4096)
        assertTrue(srt.toString("UTF-8").contains("00:00:00,500 --> 00:00:02,000\n下雪了"))
        // Rows are published video first, then subtitle, both named <title>_<part>_<quality
        // label>.
        assertEquals(listOf("猫咪第一次见雪_雪地_1080P.mp4", "猫咪第一次见雪_雪地_1080P.srt"), downloads.rows.map { it.getAsString(MediaStore.Downloads.DISPLAY_NAME) })
        assertEquals("Download/SelroVia", downloads.rows[0].getAsString(MediaStore.Downloads.RELATIVE_PATH))
    }

    /**
     * While downloading, the download control shows an indeterminate progress indicator, and
     * tapping it cancels. A cancelled download publishes no Downloads rows.
     */
    @Test fun aSecondTapCancelsTheDownload() {
        open("BV1cat000001")
        download { rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).performClick() }
        rule.onNodeWithText("已取消下载").assertExists()
        assertTrue(downloads.rows.isEmpty())
    }
}
