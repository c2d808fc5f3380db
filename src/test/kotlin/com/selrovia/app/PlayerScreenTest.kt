package com.selrovia.app

import android.graphics.Canvas
import android.media.MediaFormat
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** Job 9: the player screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val repo get() = rule.activity.repo()
    private lateinit var nav: NavHostController
    private var vm: PlayerVm? = null

    companion object {
        @BeforeClass @JvmStatic fun server() { Stub.server }
    }

    @Before fun signIn() {
        Stub.reset(repo)
        // The host's decoders, so the player selects the DASH tracks.
        listOf(MediaFormat.createVideoFormat("video/avc", 1920, 1080), MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)).forEach {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.host.${it.getString(MediaFormat.KEY_MIME)}")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(it)
                    .apply { if (it.containsKey(MediaFormat.KEY_WIDTH)) setColorFormats(intArrayOf(21)) }
                    .setProfileLevels(arrayOf()).build()).build())
        }
    }

    /** The app's route into the player: a start page, then player/{bvid}. */
    private fun open(bvid: String, followed: Boolean = false): PlayerVm {
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "start") {
                composable("start") { Text("start") }
                composable("player") {
                    PlayerScreen(bvid, nav, followed)
                    vm = viewModel(key = "player-$bvid")
                }
                composable("up/{mid}") { Text("up ${it.arguments?.getString("mid")}") }
            }
        }
        rule.runOnUiThread { nav.navigate("player") }
        until { vm?.ready != null && vm?.loading == false }
        return vm!!
    }

    /** Runs the main looper and the compose clock until [done] holds. */
    private fun until(done: () -> Boolean) = Stub.await { rule.mainClock.advanceTimeBy(50); done() }

    @Test fun dashManifestFromPlayDataIsOpenedAndTheChosenStreamRequested() {
        val vm = open("BV1cat000001")
        val mpd = File(repo.cacheDir(), "selrovia_BV1cat000001_20001.mpd").readText()
        val base = Stub.server.baseUrl
        assertTrue(mpd, mpd.contains("<BaseURL>$base/media/BV1cat000001/20001/80-7.m4s</BaseURL>"))
        assertTrue(mpd, mpd.contains("<BaseURL>$base/media/BV1cat000001/20001/audio-30280.m4s</BaseURL>"))
        until { Stub.server.saw("/media/BV1cat000001/20001/80-7.m4s") }
        assertEquals(80, vm.ready!!.quality)
    }

    @Test fun durlStreamIsPlayedAndItsBackupOpenedWhenThePrimaryFails() {
        open("BV1cat000002")
        assertTrue(!File(repo.cacheDir(), "selrovia_BV1cat000002_20003.mpd").exists())
        until { Stub.server.saw("/media/BV1cat000002/20003/64.mp4") }
        // The stand-in's bytes are no video, so the player falls over to the backup URL.
        until { Stub.server.saw("/media-backup/BV1cat000002/20003/64.mp4") }
    }

    private fun drawnTexts(): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.mainClock.advanceTimeBy(400)
        val root = rule.activity.window.decorView
        val canvas = Canvas()
        // Vector icons need real bitmaps, which this host lacks; the overlay draws before them.
        rule.runOnUiThread { runCatching { root.draw(canvas) } }
        val shadow = shadowOf(canvas)
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text }
    }

    @Test fun danmakuIsDrawnSwitchedOffAndOnAndItsSettingsKept() {
        val vm = open("BV1cat000001")
        until { vm.cues.size == 3 }
        assertTrue(drawnTexts().contains("好可爱"))
        rule.onNodeWithText("弹幕开").performClick()
        assertTrue(!SessionStore(rule.activity).danmakuEnabled)
        assertTrue(!drawnTexts().contains("好可爱"))
        rule.onNodeWithText("弹幕关").performClick()
        assertTrue(SessionStore(rule.activity).danmakuEnabled)
        assertTrue(drawnTexts().contains("好可爱"))
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("半屏").performClick()
        rule.onNodeWithText("顶部").performScrollTo().performClick()
        val kept = SessionStore(rule.activity).danmakuPrefs
        assertEquals(0.5f, kept.area)
        assertTrue(!kept.showTop)
    }

    @Test fun qualityAndPartSwitchesLoadTheNewQnAndCid() {
        val vm = open("BV1cat000001")
        rule.onNodeWithText("高清 1080P").performClick()
        rule.onNodeWithText("高清 720P").performClick()
        until { vm.ready?.quality == 64 }
        until { Stub.server.saw("/media/BV1cat000001/20001/64-7.m4s") }
        rule.onNodeWithText("回家").performClick()
        until { vm.ready?.cid == 20002L }
        val asked = Stub.server.requests.last { it.path == "/x/player/wbi/playurl" }.query
        assertEquals("20002" to "64", asked["cid"] to asked["qn"])
        until { Stub.server.saw("/media/BV1cat000001/20002/64-7.m4s") }
    }

    @Test fun commentsWithRepliesAndMoreLoadedAtTheEnd() {
        val vm = open("BV1cat000001")
        until { vm.comments.size == 20 }
        rule.onNodeWithText("评论 25").assertExists()
        rule.onNodeWithText("猫咪太可爱了").assertExists()
        rule.onNodeWithText("谢谢喜欢").assertExists()
        rule.onNodeWithText("评论 25").onParent().performScrollToIndex(20)
        until { vm.comments.size == 25 }
        assertEquals("2", Stub.server.requests.last { it.path == "/x/v2/reply" }.query["pn"])
    }

    @Test fun favouriteReachesTheServerWithTheChosenFolders() {
        open("BV1cat000001")
        rule.onNodeWithContentDescription("收藏").performClick()
        until { rule.onAllNodesWithText("日常合集").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("做饭").performClick()
        rule.onNodeWithText("日常合集").performClick()
        rule.onNodeWithText("默认收藏夹").performClick()
        rule.onNodeWithText("默认收藏夹").performClick()
        rule.onNodeWithText("确定").performClick()
        until { rule.onAllNodesWithText("已收藏").fetchSemanticsNodes().isNotEmpty() }
        val form = Stub.server.requests.last { it.path == "/x/v3/fav/resource/deal" }.form
        assertEquals("10001" to "9002,9003", form["rid"] to form["add_media_ids"])
        assertTrue(Stub.server.site.folders.first { it.id == 9002L }.videos.contains(10001L))
    }

    @Test fun ownerOpensTheUploaderPageAndUnfollowReachesTheServer() {
        open("BV1cat000001", followed = true)
        rule.onNodeWithText("猫咪第一次见雪").assertExists()
        rule.onNodeWithText("已关注").performClick()
        until { 2001L !in Stub.server.site.follows }
        until { rule.onAllNodesWithText("已关注").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("猫猫研究所")[0].performClick()
        rule.onNodeWithText("up 2001").assertExists()
    }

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
}
