package com.selrovia.app

import java.security.MessageDigest

/**
 * The site's query signing (WBI): a mixin key reordered from the two daily keys, the params plus
 * wts sorted and encoded, and their md5 with the key appended as w_rid.
 */
object WbiSign {
    private val MIXIN = intArrayOf(
        46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35, 27, 43, 5, 49, 33, 9, 42, 19, 29,
        28, 14, 39, 12, 38, 41, 13, 37, 48, 7, 16, 24, 55, 40, 61, 26, 17, 0, 1, 60, 51, 30, 4, 22, 25,
        54, 21, 56, 59, 6, 63, 57, 62, 11, 36, 20, 34, 44, 52,
    )

    fun sign(
        params: Map<String, String>,
        img: String,
        sub: String,
        wts: Long = System.currentTimeMillis() / 1000,
    ): Map<String, String> {
        val raw = img + sub
        val key = MIXIN.filter { it < raw.length }.map { raw[it] }.joinToString("").take(32)
        // The characters !'()* are dropped from values before signing, and sent without them.
        val signed = (params + ("wts" to wts.toString()))
            .mapValues { (_, v) -> v.filterNot { it in "!'()*" } }
            .toSortedMap()
        val query = signed.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        val digest = MessageDigest.getInstance("MD5").digest((query + key).toByteArray())
        return signed + ("w_rid" to digest.joinToString("") { "%02x".format(it) })
    }

    /** encodeURIComponent: unreserved characters stay, everything else is %XX in upper case. */
    private fun encode(s: String): String = buildString {
        s.toByteArray().forEach { b ->
            val c = b.toInt().toChar()
            if (c.isLetterOrDigit() && b >= 0 || c in "-_.~") append(c) else append("%%%02X".format(b.toInt() and 0xFF))
        }
    }
}
