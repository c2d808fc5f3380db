/*
 * Keeps the login cookie, refresh token and danmaku display settings in the private
 * SharedPreferences file "selrovia". The cookie is one "name=value; name=value" string. parse
 * turns it into a map, cookieValue looks a name up in that map, and mergeSetCookies lays
 * Set-Cookie pairs over it and writes the string back. Every write goes through apply, so it runs
 * in the background.
 */
package com.selrovia.app

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("selrovia", Context.MODE_PRIVATE)

    /**
     * A missing key reads as an empty string, which parse treats as no cookies.
     */
    var cookie: String
        get() = prefs.getString("cookie", "").orEmpty()
        set(value) = prefs.edit().putString("cookie", value).apply()

    var refreshToken: String
        get() = prefs.getString("refresh", "").orEmpty()
        set(value) = prefs.edit().putString("refresh", value).apply()

    var danmakuEnabled: Boolean
        get() = prefs.getBoolean("danmaku", true)
        set(value) = prefs.edit().putBoolean("danmaku", value).apply()

    /**
     * Each read builds a new DanmakuPrefs from seven keys, and each write stores all seven in one
     * edit, so a change to one field is saved only by assigning a whole object back.
     */
    var danmakuPrefs: DanmakuPrefs
        get() = DanmakuPrefs(
            opacity = prefs.getFloat("dm_opacity", 0.85f),
            area = prefs.getFloat("dm_area", 1f),
            fontScale = prefs.getFloat("dm_font", 1f),
            speed = prefs.getFloat("dm_speed", 1f),
            showScroll = prefs.getBoolean("dm_scroll", true),
            showTop = prefs.getBoolean("dm_top", true),
            showBottom = prefs.getBoolean("dm_bottom", true),
        )
        set(value) = prefs.edit()
            .putFloat("dm_opacity", value.opacity)
            .putFloat("dm_area", value.area)
            .putFloat("dm_font", value.fontScale)
            .putFloat("dm_speed", value.speed)
            .putBoolean("dm_scroll", value.showScroll)
            .putBoolean("dm_top", value.showTop)
            .putBoolean("dm_bottom", value.showBottom)
            .apply()

    fun cookieValue(key: String): String? = parse()[key]

    /**
     * New pairs replace existing ones with the same name, and later headers win over earlier ones.
     * For example, a stored "a=1" plus the header "a=2; Path=/" leaves "a=2".
     */
    fun mergeSetCookies(raw: List<String>) {
        val merged = parse().toMutableMap()
        raw.forEach { header ->
            // Only the leading "name=value" pair of a Set-Cookie header is kept; attributes are dropped.
            val part = header.split(";").first()
            val index = part.indexOf('=')
            // An index of -1 means there is no '=', and 0 means the name is empty, so both are
            // skipped.
            if (index <= 0) return@forEach
            merged[part.substring(0, index).trim()] = part.substring(index + 1).trim()
        }
        cookie = merged.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    fun parse(): Map<String, String> {
        if (cookie.isBlank()) return emptyMap()
        return cookie.split(";").mapNotNull { part ->
            val index = part.indexOf('=')
            // Splitting at the first '=' keeps values that contain '=' whole, and toMap keeps the
            // last of any duplicate names.
            if (index <= 0) null else part.substring(0, index).trim() to part.substring(index + 1).trim()
        }.toMap()
    }

    /**
     * Only the cookie and refresh token are removed; danmaku settings stay.
     */
    fun clear() {
        prefs.edit().remove("cookie").remove("refresh").apply()
    }
}
