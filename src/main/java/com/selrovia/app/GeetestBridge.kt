/*
 * Receives captcha callbacks from a WebView's JavaScript and forwards them to Kotlin callbacks.
 * Each call is reposted to the main looper because JavascriptInterface methods are invoked on a
 * WebView background thread.
 */
package com.selrovia.app

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

class GeetestBridge(
    private val success: (GeetestResult) -> Unit,
    private val fail: (String) -> Unit,
    private val status: (String) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onSuccess(json: String) { main.post {
        // optString turns missing keys into empty strings, but malformed JSON makes the
        // constructor throw.
        val o = JSONObject(json)
        val validate = o.optString("geetest_validate")
        val challenge = o.optString("geetest_challenge")
        // Without a seccode, derive one from the validate value
        val seccode = o.optString("geetest_seccode").ifBlank { "$validate|jordan" }
        success(GeetestResult(validate, seccode, challenge))
    } }

    @JavascriptInterface
    fun onError(msg: String) { main.post { fail(msg) } }

    @JavascriptInterface
    fun onStatus(msg: String) { main.post { status(msg) } }
}
