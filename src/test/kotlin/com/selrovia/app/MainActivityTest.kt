/*
 * Launches the real MainActivity with the app's own repo to check the start route and a full QR
 * sign-in through to the player. Each start resets Stub with the wanted sign-in state before the
 * launch. The activity is launched through ActivityScenario, so the empty compose rule only
 * queries and clicks nodes. The test plays the scanning phone by taking the qrcode_key from the
 * poll request the app sent and calling the server's confirm helper with it.
 */
package com.selrovia.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app from its start: the real SelroViaApp, MainActivity and its routes, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Stub.server is referenced once per class so it exists before any test launches the app.
         */
        @JvmStatic @BeforeClass fun server() { Stub.server }
    }

    @get:Rule val compose = createEmptyComposeRule()

    private fun start(signedIn: Boolean) {
        // The reset must come before the launch, since the activity picks its start route from the
        // stored session.
        Stub.reset(ApplicationProvider.getApplicationContext<SelroViaApp>().repo, signedIn)
        ActivityScenario.launch(MainActivity::class.java)
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun newInstallOpensLoginAndStoredSessionOpensHome() {
        start(signedIn = false)
        Stub.await { shows("扫码登录") }
        // A second launch in the same test, after resetting to signed in, must go straight to the
        // home feed.
        start(signedIn = true)
        Stub.await { shows("猫咪第一次见雪") }
    }

    @Test fun signInByQrThenHomeThenPlayer() {
        start(signedIn = false)
        Stub.await { shows("扫码登录") }
        compose.onNodeWithText("扫码登录").performClick()
        Stub.await { Stub.server.saw("/x/passport-login/web/qrcode/poll") }
        // The key is read from the app's own poll request, so the confirmation targets the code
        // the app is waiting on.
        val key = Stub.server.requests.first { it.path == "/x/passport-login/web/qrcode/poll" }.query.getValue("qrcode_key")
        // The phone that scans the code confirms it.
        OkHttpClient().newCall(Request.Builder().url("${Stub.server.baseUrl}/stub/qr/confirm?qrcode_key=$key").build()).execute().close()
        Stub.await { shows("猫咪第一次见雪") }
        compose.onNodeWithText("猫咪第一次见雪", useUnmergedTree = true).performClick()
        // The player keeps the compose clock busy, so the test moves it on.
        Stub.await { compose.mainClock.advanceTimeBy(50); shows("猫猫研究所") }
        // The player's playurl request must name the tapped video's bvid.
        assertTrue(Stub.server.requests.any { it.path == "/x/player/wbi/playurl" && it.query["bvid"] == "BV1cat000001" })
    }
}
