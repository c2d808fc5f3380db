package com.selrovia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.io.File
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
}
