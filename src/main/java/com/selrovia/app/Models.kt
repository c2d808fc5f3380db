/*
 * Helpers that read loosely typed JSON fields and turn raw values into display text. Each lookup
 * tries its keys in order and uses the first key that is present and not null. If no key matches,
 * it returns zero or the given default. The formatters turn counts, seconds and quality codes into
 * labels.
 */
package com.selrovia.app

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONObject.longOf(vararg keys: String): Long {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        // The first present key ends the search. A string that does not parse, such as "12a",
        // gives 0 rather than moving on to a later key.
        return when (val value = get(key)) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }
    return 0L
}

/**
 * Values outside the Int range wrap when narrowed by toInt.
 */
fun JSONObject.intOf(vararg keys: String): Int = longOf(*keys).toInt()

fun JSONObject.str(keys: Array<String>, fallback: String = ""): String {
    for (key in keys) {
        if (has(key) && !isNull(key)) return get(key).toString()
    }
    return fallback
}

/**
 * On the JVM both overloads take a String array, so this one needs its own name to avoid a
 * signature clash.
 */
@JvmName("strOf")
fun JSONObject.str(vararg keys: String, default: String = ""): String = str(arrayOf(*keys), default)

fun String.httpsify(): String = when {
    isBlank() -> this
    startsWith("//") -> "https:$this"
    startsWith("http://") -> "https://${removePrefix("http://")}"
    !startsWith("http") -> "https://$this"
    else -> this
}

fun String.stripHtml(): String = replace(Regex("<[^>]*>"), "")

fun formatCount(n: Long): String = when {
    // 123456 gives "12.3万", formatted with the default locale. Values below 10000, including
    // negatives, print as plain numbers.
    n >= 10000 -> "%.1f万".format(n / 10000.0)
    else -> n.toString()
}

fun formatCountAny(value: Any?): String {
    val number = when (value) {
        is Number -> value.toLong()
        is String -> value.filter { it.isDigit() }.toLongOrNull() ?: 0L
        else -> 0L
    }
    return formatCount(number)
}

fun formatDuration(seconds: Int): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    // 3725 gives "1:02:05" and 65 gives "01:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

fun qualityName(qn: Int): String = when (qn) {
    127 -> "8K 超高清"
    126 -> "杜比视界"
    125 -> "HDR 真彩"
    120 -> "4K 超清"
    116 -> "1080P 60FPS"
    112 -> "1080P 高码率"
    80 -> "1080P"
    74 -> "720P 60FPS"
    64 -> "720P"
    32 -> "480P"
    16 -> "360P"
    else -> "${qn}P"
}
