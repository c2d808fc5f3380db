/*
 * Checks that a live room plays the stream its view model chose, and that fullscreen and back act
 * in order. The room is opened by navigating to it directly. The PlayerView's media item URL is
 * compared with the view model's play URL. The test then drives the controls and the back
 * dispatcher and reads the activity's requested orientation after each step.
 */
package com.selrovia.app

import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LiveScreenTest : ScreenTest() {
    @Test fun liveRoomPlaysItsStreamWithTitleAndNameGoesFullscreenAndBackLeaves() {
        show("home")
        rule.runOnUiThread { nav.navigate("live/5001") }
        waitFor("猫猫直播中")
        waitFor("猫猫研究所")
        val url = vm<LiveVm>("live/{roomId}", "live-5001").play!!.url
        val view = views().filterIsInstance<PlayerView>().single()
        assertEquals(url, rule.runOnUiThread { view.player!!.currentMediaItem!!.localConfiguration!!.uri.toString() })
        // The stream must also actually be fetched, so the test waits until its path shows in
        // Stub.server's request log.
        Stub.await { Stub.server.saw(Uri.parse(url).path!!) }
        // A tap on the picture shows the controls, and with them the fullscreen button.
        rule.runOnUiThread { view.performClick() }
        rule.onNode(hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        // Fullscreen hides the room name, so its absence confirms the layout changed along with
        // the orientation.
        assertFalse(has("猫猫研究所"))
        // Back leaves fullscreen first, then the room.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals("live/{roomId}", route)
        // Leaving fullscreen hands orientation back to the system while the route stays on the
        // room.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
        waitFor("猫猫研究所")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals("home", route)
    }
}
