package com.selrovia.app

import android.webkit.WebView

/**
 * Mutable slot so the dialog's buttons and its dispose step reach the WebView made in the factory.
 */
internal class WebViewHolder {
    var view: WebView? = null
}
