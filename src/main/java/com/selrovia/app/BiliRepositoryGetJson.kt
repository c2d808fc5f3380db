/*
 * Requests a URL and parses the reply as a JSON object; when wbi is set, it first fetches keys and
 * then signs the params.
 */
package com.selrovia.app

import org.json.JSONObject

internal suspend fun BiliRepository.getJson(wbi: Boolean, url: String, params: Map<String, String>): JSONObject {
    if (wbi) fetchWbiKeys()
    val finalParams = if (wbi) {
        WbiSign.sign(
            params,
            wbiImg.orEmpty(),
            wbiSub.orEmpty(),
        )
    } else {
        params
    }
    // A blank body is parsed as an empty object.
    val responseBody: String = execute(url, finalParams, null).ifBlank { "{}" }
    return JSONObject(responseBody)
}
