/*
 * Covers the login screen's SMS and QR paths, including input checks and QR expiry. The SMS test
 * reads the captcha challenge out of the HTML loaded into the WebView. It asks the server's
 * /stub/captcha helper for the answer and hands it to the GeetestBridge registered as SelroVia, as
 * the page would. The QR tests act as the phone by fetching the QR URL and its /confirm form with
 * a plain OkHttp client.
 */
package com.selrovia.app

import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginScreenTest : ScreenTest() {
    /**
     * Blocking GET on the test thread; the body is read inside use, so the response is closed
     * afterwards.
     */
    private fun get(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
    private val tel = "13800001111"

    @Test fun smsSignInThroughTheCaptchaOpensHome() {
        show("login", signedIn = false)
        val vm = vm<LoginVm>("login")
        Stub.await { !vm.loading }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(tel)
        tap("发送")
        // The captcha page would hand the slider's result to the bridge the dialog registers.
        val web = Stub.await { views().any { it is WebView } }.let { views().filterIsInstance<WebView>().single() }
        val challenge = Regex("challenge: \"(\\w+)\"").find(shadowOf(web).lastLoadDataWithBaseURL.data)!!.groupValues[1]
        val solved = JSONObject(get("${Stub.server.baseUrl}/stub/captcha?challenge=$challenge")).getJSONObject("data")
        (shadowOf(web).getJavascriptInterface("SelroVia") as GeetestBridge).onSuccess(JSONObject()
            .put("geetest_challenge", challenge).put("geetest_validate", solved.getString("validate"))
            .put("geetest_seccode", solved.getString("seccode")).toString())
        // The 60s countdown appears only once the code has been sent, so Stub.server now holds an
        // SMS code for tel.
        waitFor("60s")
        // The second text field takes the code the server recorded for this number.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(Stub.server.smsCodes.getValue(tel))
        tap("登 录")
        Stub.await { route == "home" }
    }

    @Test fun blankPhoneOrCodeShowsItsMessageAndSendsNothing() {
        show("login", signedIn = false)
        Stub.await { !vm<LoginVm>("login").loading }
        tap("发送")
        waitFor("请输入手机号")
        tap("登 录")
        waitFor("请输入手机号和短信验证码")
        assertFalse(Stub.server.saw("/x/passport-login/captcha"))
        assertFalse(Stub.server.saw("/x/passport-login/web/login/sms"))
    }

    @Test fun qrSignInFollowsTheScanAndConfirmation() {
        show("login", signedIn = false)
        tap("扫码登录")
        val vm = vm<LoginVm>("login")
        Stub.await { vm.qrUrl != null }
        // 重新获取 while the poll waits: the cancelled loop shows no error.
        val first = vm.qrUrl
        tap("重新获取")
        Stub.await { vm.qrUrl != first }
        // Refetching cancels the first code's poll loop, and message stays null, so the
        // cancellation is not reported as an error.
        assertNull(vm.message)
        rule.onNodeWithContentDescription("登录二维码").assertExists()
        val url = vm.qrUrl!!
        get(url)
        waitFor("请在手机上确认登录")
        get(url.replace("/scan", "/confirm"))
        Stub.await { route == "home" }
        // The confirmed QR login must leave a SESSDATA cookie in the session.
        assertEquals(true, repo.session.cookie.contains("SESSDATA"))
    }

    @Test fun expiredQrSaysSoAndRefetchStartsAgain() {
        show("login", signedIn = false)
        // A lifetime of 0 makes the first QR code expire at once. It is set back to 180,000 ms
        // before refetching so the new code stays valid.
        Stub.server.qrTtlMs = 0
        tap("扫码登录")
        waitFor("二维码已过期，请刷新")
        Stub.server.qrTtlMs = 180_000L
        val first = vm<LoginVm>("login").qrUrl
        tap("重新获取")
        Stub.await { vm<LoginVm>("login").qrUrl != first && has("请使用 B 站 App 扫码") }
    }
}
