// Stand-in for the site's web API: the WBI signature check, the danmaku formats (protobuf segments
// and the XML list) and placeholder images. Not the real service.
package com.selrovia.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import javax.imageio.ImageIO

/** Checks w_rid: md5 of the sorted, encoded query (wts included) followed by the mixin key. */
object Wbi {
    private val ORDER = intArrayOf(
        46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35, 27, 43, 5, 49, 33, 9, 42, 19, 29,
        28, 14, 39, 12, 38, 41, 13, 37, 48, 7, 16, 24, 55, 40, 61, 26, 17, 0, 1, 60, 51, 30, 4, 22, 25,
        54, 21, 56, 59, 6, 63, 57, 62, 11, 36, 20, 34, 44, 52,
    )

    fun valid(query: Map<String, String>, img: String, sub: String): Boolean {
        val rid = query["w_rid"] ?: return false
        if (query["wts"].isNullOrBlank()) return false
        val raw = img + sub
        val mixin = ORDER.map { raw[it] }.joinToString("").substring(0, 32)
        val text = query.filterKeys { it != "w_rid" }.toSortedMap().entries
            .joinToString("&") { "${enc(it.key)}=${enc(it.value)}" } + mixin
        return md5(text) == rid
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%7E", "~").replace("*", "%2A")
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}

object Danmaku {
    private const val SEGMENT_MS = 360_000

    private fun rows(site: Site, cid: Long) = site.danmaku[cid].orEmpty().mapIndexed { i, r ->
        Row(cid * 1000 + i, (r.getDouble(0) * 1000).toInt(), r.getInt(1), r.getInt(2), r.getString(3))
    }

    class Row(val id: Long, val ms: Int, val mode: Int, val color: Int, val text: String)

    /** DmSegMobileReply: field 1 repeats DanmakuElem (id 1, progress 2, mode 3, fontsize 4, color 5, content 7). */
    fun segment(site: Site, cid: Long, index: Int): ByteArray {
        if (cid in site.danmakuXmlOnly) return ByteArray(0)
        val out = ByteArrayOutputStream()
        rows(site, cid).filter { it.ms / SEGMENT_MS == index - 1 }.forEach { r ->
            val elem = ByteArrayOutputStream()
            varintField(elem, 1, r.id); varintField(elem, 2, r.ms.toLong()); varintField(elem, 3, r.mode.toLong())
            // Font size is always 25 here, where the site's danmaku keep each comment's own size.
            varintField(elem, 4, 25); varintField(elem, 5, r.color.toLong())
            bytesField(elem, 7, r.text.toByteArray())
            bytesField(out, 1, elem.toByteArray())
        }
        return out.toByteArray()
    }

    fun xml(site: Site, cid: Long): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><i><chatserver>chat.bilibili.com</chatserver><chatid>$cid</chatid>")
        rows(site, cid).forEach { r ->
            val text = r.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // Every row gets the same fixed font size and the same fields after the colour, where
            // the site's list carries each comment's own values.
            append("<d p=\"${r.ms / 1000.0},${r.mode},25,${r.color},1700000000,0,0,${r.id}\">$text</d>")
        }
        append("</i>")
    }

    private fun varint(out: ByteArrayOutputStream, value: Long) {
        var v = value
        while (v and 0x7FL.inv() != 0L) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
        out.write(v.toInt())
    }
    private fun varintField(out: ByteArrayOutputStream, field: Int, value: Long) { varint(out, (field shl 3).toLong()); varint(out, value) }
    private fun bytesField(out: ByteArrayOutputStream, field: Int, bytes: ByteArray) {
        varint(out, (field shl 3 or 2).toLong()); varint(out, bytes.size.toLong()); out.write(bytes)
    }
}

/** One solid colour per path, 16 by 9. */
object Images {
    fun png(path: String): ByteArray {
        val image = BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(Color.HSBtoRGB((path.hashCode() and 0xFFFF) / 65535f, 0.5f, 0.8f))
        g.fillRect(0, 0, 16, 9); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
