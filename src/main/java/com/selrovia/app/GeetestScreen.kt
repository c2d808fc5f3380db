/*
 * Shows a full-screen Compose dialog that hosts a WebView running the Geetest slider captcha and
 * reports the outcome through callbacks. GeetestDialog builds the WebView once, loads a page made
 * by geetestHtml with the gt and challenge values escaped, and registers a bridge object that the
 * page script calls with status text, a JSON-stringified validate result or an error message.
 * Status text flows back into a Compose state shown under the web view. A holder keeps the WebView
 * reference so the header button can call into the page and disposal can tear the view down.
 */
package com.selrovia.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * onClose serves both the cancel button and the dialog's dismiss request, while onSuccess and
 * onError are handed to the page bridge rather than called here.
 */
@Composable
fun GeetestDialog(
    gt: String,
    challenge: String,
    onSuccess: (GeetestResult) -> Unit,
    onClose: () -> Unit,
    onError: (String) -> Unit,
) {
    // Replaced first by onPageFinished and then by every onStatus call from the page, so it always
    // shows the latest message from either side.
    val status = remember { mutableStateOf("正在加载验证码…") }
    // Survives recomposition so the header button and the dispose step reach the same WebView the
    // factory created; view is null before the factory runs and after disposal.
    val webRef = remember { WebViewHolder() }
    // Combined with usePlatformDefaultWidth = false below, these sizes let the Surface cover the
    // whole screen instead of the default dialog width.
    val screenW = LocalConfiguration.current.screenWidthDp.dp
    val screenH = LocalConfiguration.current.screenHeightDp.dp

    // Back press calls onClose, but taps outside are ignored so a stray touch cannot drop the
    // captcha.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.width(screenW).height(screenH),
            color = bg,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "完成人机验证",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 18.sp,
                    )
                    // The window.__verify && guard makes this a no-op if the page script has not
                    // defined the function yet, and the safe call skips it entirely while no
                    // WebView exists.
                    TextButton(onClick = {
                        webRef.view?.evaluateJavascript("javascript:window.__verify && window.__verify()", null)
                    }) { Text("显示滑块") }
                    TextButton(onClick = onClose) { Text("取消") }
                }
                // Keyed on the callbacks and inputs only to produce a new lambda when they change;
                // AndroidView calls its factory when it creates its view, so the WebView already
                // shown keeps the bridge it was built with.
                val factory: (Context) -> WebView = remember(onSuccess, onError, gt, challenge, webRef) {
                    { context ->
                        WebView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            setBackgroundColor(android.graphics.Color.WHITE)
                            setLayerType(View.LAYER_TYPE_HARDWARE, null)
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.databaseEnabled = true
                            settings.loadsImagesAutomatically = true
                            settings.useWideViewPort = true
                            settings.loadWithOverviewMode = true
                            // Lets the captcha script open windows without a user gesture.
                            settings.javaScriptCanOpenWindowsAutomatically = true
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                            // Each load fetches the captcha scripts fresh instead of from the
                            // WebView cache.
                            settings.cacheMode = WebSettings.LOAD_NO_CACHE
                            // The fixed desktop user agent makes the captcha page treat the
                            // WebView as desktop Chrome.
                            settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Safari/537.36"
                            CookieManager.getInstance().setAcceptCookie(true)
                            // Third-party cookies are allowed for this WebView, since the captcha
                            // scripts come from hosts other than the page's base origin.
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            webChromeClient = WebChromeClient()
                            webViewClient = object : WebViewClient() {
                                // Fires once the inline page has loaded, which is before the
                                // captcha widget is ready, so the text points the user to the
                                // manual button.
                                override fun onPageFinished(view: WebView, url: String?) {
                                    status.value = "若未出现滑块，请点右上角「显示滑块」"
                                }
                            }
                            // The name must stay "SelroVia", because the page script calls
                            // window.SelroVia.onStatus, onSuccess and onError. The bridge keeps
                            // the callbacks that were current when this WebView was built.
                            addJavascriptInterface(
                                GeetestBridge(
                                    onSuccess,
                                    onError,
                                    { msg -> status.value = msg },
                                ),
                                "SelroVia",
                            )
                            val html = geetestHtml(gt, challenge)
                            // The inline HTML is given an https base origin, so its requests and
                            // cookies are treated as coming from that site; no history URL is
                            // kept.
                            loadDataWithBaseURL(
                                "https://passport.bilibili.com/",
                                html,
                                "text/html",
                                "UTF-8",
                                null,
                            )
                            // Stored last, after loading has started, so the holder only ever
                            // points at a fully configured view.
                            webRef.view = this
                        }
                    }
                }
                // weight(1f) gives the web view all height left between the header row and the
                // status text.
                AndroidView(
                    factory = factory,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
                // Reading status.value here makes each bridge update recompose this line.
                Text(
                    status.value,
                    modifier = Modifier.padding(12.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }
        }
    }
    // The Unit key means the effect is set up once and its cleanup runs only when the dialog
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            webRef.view?.run {
                // Pending network loads stop first, then the blank page halts the captcha scripts
                // and timers before destroy; a destroyed WebView must not be touched again, hence
                // the holder is cleared afterwards.
                stopLoading()
                loadUrl("about:blank")
                destroy()
            }
            webRef.view = null
        }
    }
}

// Escapes a value for use inside a double-quoted string of an inline script.
private fun jsEscape(value: String): String = value
    .replace("\\", "\\\\")
    .replace("\"", "\\\"")
    .replace("\n", "\\n")
    .replace("\r", "\\r")
    .replace("<", "\\u003c")

/**
 * The ${} templates are filled in by Kotlin before the page loads, so gt and challenge are baked
 * into the script as escaped string literals. loadGt first tries the primary gt.js; a load error
 * or missing initGeetest runs the fallback, which tries the mirror with a null fallback, so a
 * second failure goes to SelroVia.onError. onReady starts verify automatically, onSuccess sends
 * JSON.stringify(getValidate()) to the bridge, and after 8000 ms the status is replaced only if it
 * still begins with the loading prefix.
 */
private fun geetestHtml(gt: String, challenge: String): String = """
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0">
    <style>
        html, body { margin: 0; width: 100%; height: 100%; background: #ffffff; }
        body { display: flex; flex-direction: column; align-items: center; justify-content: flex-start; padding-top: 24px; font-family: sans-serif; box-sizing: border-box; }
        #captcha { width: 92%; max-width: 360px; min-height: 220px; }
        #start { margin-top: 16px; padding: 12px 24px; font-size: 16px; background: #FB7299; color: #fff; border: 0; border-radius: 8px; }
        #status { color: #666; margin-top: 12px; font-size: 13px; text-align: center; padding: 0 16px; }
    </style>
</head>
<body>
    <div id="captcha"></div>
    <button id="start" type="button">点击进行验证</button>
    <div id="status">正在加载验证码...</div>
    <script>
        var captchaObjRef = null;
        function setStatus(text) {
          var el = document.getElementById('status');
          if (el) el.innerText = text;
          if (window.SelroVia && SelroVia.onStatus) SelroVia.onStatus(text);
        }
        window.__verify = function() {
          if (captchaObjRef && captchaObjRef.verify) {
            captchaObjRef.verify();
            setStatus("请完成滑块验证");
          } else {
            setStatus("验证组件尚未就绪，请稍候再试");
          }
        };
        document.getElementById('start').onclick = function() { window.__verify(); };
        function startCaptcha() {
          if (typeof initGeetest !== 'function') {
            SelroVia.onError("initGeetest not found");
            return;
          }
          initGeetest({
              gt: "${jsEscape(gt)}",
              challenge: "${jsEscape(challenge)}",
              offline: false,
              new_captcha: true,
              product: "bind",
              width: "100%",
              https: true,
              protocol: "https://",
              api_server: "api.geetest.com"
          }, function (captchaObj) {
              captchaObjRef = captchaObj;
              captchaObj.appendTo('#captcha');
              captchaObj.onReady(function () {
                  setStatus("请点击按钮完成滑块验证");
                  try { captchaObj.verify(); } catch (e) {}
              });
              captchaObj.onSuccess(function () {
                  var result = captchaObj.getValidate();
                  setStatus("验证成功，正在提交...");
                  SelroVia.onSuccess(JSON.stringify(result));
              });
              captchaObj.onError(function (error) {
                  setStatus("验证组件报错，请重试");
                  SelroVia.onError(error ? (error.msg || error.message || "unknown") : "unknown");
              });
              captchaObj.onClose(function () {
                  setStatus("已关闭，可再次点击按钮验证");
              });
          });
        }
        function loadGt(src, fallback) {
          var s = document.createElement('script');
          s.src = src;
          s.onload = function () {
            if (typeof initGeetest === 'function') startCaptcha();
            else if (fallback) fallback();
            else SelroVia.onError("initGeetest not found after load");
          };
          s.onerror = function () {
            if (fallback) fallback();
            else SelroVia.onError("gt.js load failed");
          };
          document.head.appendChild(s);
        }
        loadGt('https://static.geetest.com/static/tools/gt.js', function () {
          setStatus("正在尝试备用线路...");
          loadGt('https://static.geevisit.com/static/tools/gt.js', null);
        });
        setTimeout(function () {
          var el = document.getElementById('status');
          if (el && el.innerText.indexOf('正在加载') === 0) {
            setStatus("验证码加载较慢，请点「点击进行验证」或右上角「显示滑块」");
          }
        }, 8000);
    </script>
</body>
</html>
""".trimIndent()
