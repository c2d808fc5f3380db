/*
 * Sends a GET with params appended as query parameters through the repository's http client and
 * returns the body bytes, or an empty array when there is no body.
 */
package com.selrovia.app

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun BiliRepository.getBytes(url: String, params: Map<String, String>): ByteArray {
    val httpUrl = url.toHttpUrl().newBuilder()
        .apply { params.forEach { (key, value) -> addQueryParameter(key, value) } }
        .build()
    val request = Request.Builder().url(httpUrl).get().build()
    http.newCall(request).execute().use { response ->
        return response.body?.bytes() ?: ByteArray(0)
    }
}
