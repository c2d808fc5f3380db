/*
 * Unit tests for pure helpers, built from JSON and hand-written protobuf bytes. varint and field
 * encode protobuf data so the danmaku and ProtoReader tests can build exact byte streams. track
 * builds DASH track JSON whose default URL is formed from id and codecs, so the assertions can
 * tell from the URL which track was picked.
 */
package com.selrovia.app

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsing and formatting rules the jobs rest on: danmaku, protobuf, DASH, helpers, WBI. */
class ParsersTest {
    /**
     * Writes v as a protobuf varint: seven bits per byte, low group first, with the top bit set on
     * every byte but the last. For 300 it writes 0xAC then 0x02.
     */
    private fun varint(out: ByteArrayOutputStream, v: Int) {
        var x = v
        while (x >= 0x80) { out.write(x and 0x7F or 0x80); x = x ushr 7 }
        out.write(x)
    }
    /**
     * Writes a length-delimited field: the tag byte as given (field number and wire type already
     * combined), the length as a varint, then the bytes.
     */
    private fun field(out: ByteArrayOutputStream, tag: Int, bytes: ByteArray) { varint(out, tag); varint(out, bytes.size); out.write(bytes) }

    @Test fun danmakuXml() {
        // The first value of p is seconds, cut to milliseconds (1.2345 gives 1234), and index 3 is
        // the colour. With only p="2" the cue gets mode 1 and colour 0xFFFFFF. A blank body is
        // dropped, and an unparsable time gives 0. The d carrying an extra attribute is expected
        // to yield no cue. Entities in the text are decoded.
        val xml = """<i><d p="1.2345,5,25,255,0">a &amp; &lt;b&gt;</d><d p="2">x</d><d p="3,1">  </d>
            <d p="bad,1,25,1">y</d><d p="1" other="1">z</d></i>"""
        assertEquals(
            listOf(DanmakuCue(1234, 5, 255, "a & <b>"), DanmakuCue(2000, 1, 0xFFFFFF, "x"), DanmakuCue(0, 1, 1, "y")),
            DanmakuParser.parseXml(xml),
        )
    }

    @Test fun danmakuProtobuf() {
        // Builds one element: strings become length-delimited fields, and ints become a tag
        // followed by a varint value.
        fun elem(vararg parts: Pair<Int, Any>): ByteArray = ByteArrayOutputStream().also { o ->
            parts.forEach { (tag, v) -> if (v is String) field(o, tag, v.toByteArray()) else { varint(o, tag); varint(o, v as Int) } }
        }.toByteArray()
        val out = ByteArrayOutputStream()
        // progress (2), mode (3), colour (5), content (7); an unknown varint (4) and string (6) are skipped.
        field(out, 0x0A, elem(0x10 to 90_000, 0x18 to 4, 0x20 to 25, 0x28 to 0xFF00, 0x32 to "hash", 0x3A to "弹幕"))
        // An element with content only gets progress 0, mode 1 and colour 0xFFFFFF.
        field(out, 0x0A, elem(0x3A to "默认"))
        field(out, 0x0A, elem(0x10 to 5, 0x3A to " ")) // blank content is dropped
        field(out, 0x12, "other field".toByteArray())
        assertEquals(
            listOf(DanmakuCue(90_000, 4, 0xFF00, "弹幕"), DanmakuCue(0, 1, 0xFFFFFF, "默认")),
            DanmakuParser.parseProtobuf(out.toByteArray()),
        )
    }

    @Test fun protoReader() {
        // 0xAC 0x02 is 300 as a varint, and 0x03 is then the length of "abc".
        val r = ProtoReader(byteArrayOf(0xAC.toByte(), 0x02, 0x03, 'a'.code.toByte(), 'b'.code.toByte(), 'c'.code.toByte()))
        assertEquals(300, r.readVarint())
        assertEquals("abc", r.readString())
        assertTrue(r.done)
        // A length past the end gives what is left; fixed-width and unknown wire types skip.
        val short = ProtoReader(byteArrayOf(0x05, 1, 2))
        assertEquals(listOf<Byte>(1, 2), short.readBytes().toList())
        // Thirteen zero bytes: wire type 1 skips 8 bytes, type 5 skips 4 more (from 8 to 12), and
        // the unknown type 3 leaves the reader done.
        val skips = ProtoReader(ByteArray(13))
        skips.skip(1); assertEquals(8, skips.offset)
        skips.skip(5); assertEquals(12, skips.offset)
        skips.skip(3); assertTrue(skips.done)
    }

    @Test fun numberTimeAndUrlHelpers() {
        val o = JSONObject("""{"a":null,"b":"x1","c":"42","d":7.9,"s":"","n":null}""")
        assertEquals(0L, o.longOf("a", "b", "c")) // "x1" decides, unparsable
        // A null value and a missing key are passed over, so the first present, non-null value
        // decides.
        assertEquals(42L, o.longOf("missing", "c"))
        assertEquals(7, o.intOf("d"))
        // str takes the first present key even when its value is empty, while a null value falls
        // through to the next key or to the default.
        assertEquals("", o.str("s", "c"))
        assertEquals("42", o.str("n", "c"))
        assertEquals("dflt", o.str("n", default = "dflt"))
        assertEquals("https://i0.x/a.png", "//i0.x/a.png".httpsify())
        assertEquals("https://x/a", "http://x/a".httpsify())
        assertEquals("https://x", "https://x".httpsify())
        assertEquals("", "".httpsify())
        assertEquals("猫咪 雪", "<em class=\"keyword\">猫咪</em> 雪".stripHtml())
        // formatCount switches to 万 at 10,000 with one decimal, so 123,456 gives 12.3万 while 9,999
        // stays as it is. formatCountAny accepts a comma-grouped string and treats null as 0.
        assertEquals("12.3万", formatCount(123_456))
        assertEquals("9999", formatCount(9_999))
        assertEquals("1.0万", formatCountAny("10,000"))
        assertEquals("0", formatCountAny(null))
        // Hours appear only when there are any: 3725 s is 1:02:05, 65 s is 01:05.
        assertEquals("1:02:05", formatDuration(3725))
        assertEquals("01:05", formatDuration(65))
        assertEquals("1080P", qualityName(80))
        // An id with no known name falls back to the number followed by P.
        assertEquals("99P", qualityName(99))
    }

    private fun track(id: Int, codecs: String, url: String = "u$id$codecs", bandwidth: Int = 1000) =
        JSONObject().put("id", id).put("codecs", codecs).put("base_url", url).put("bandwidth", bandwidth)

    @Test fun dashTrackChoice() {
        val videos = JSONArray().put(track(80, "hev1.1")).put(track(80, "avc1.64")).put(track(64, "avc1.4d"))
        assertEquals("u80avc1.64", DashMpd.pickVideo(videos, 80)!!.url) // AVC before HEVC at the asked quality
        // With no AVC at the asked id, the HEVC track of that id still wins over an AV1 track of
        // another id.
        assertEquals("u80hev1.1", DashMpd.pickVideo(JSONArray().put(track(80, "hev1.1")).put(track(64, "av01")), 80)!!.url)
        assertEquals("u80avc1.64", DashMpd.pickVideo(videos, 120)!!.url) // no such quality: every track is a candidate
        // A track with an empty URL is not chosen, leaving null.
        assertNull(DashMpd.pickVideo(JSONArray().put(track(80, "avc1", url = "")), 80))
        assertNull(DashMpd.pickVideo(null, 80))
        val dash = JSONObject().put("audio", JSONArray().put(track(30280, "mp4a.40.2", bandwidth = 100)).put(track(30250, "ec-3", bandwidth = 900))
            .put(track(30216, "mp4a.40.5", bandwidth = 300)))
        assertEquals("u30216mp4a.40.5", DashMpd.pickDownloadAudio(dash)!!.url) // AAC first, then bandwidth
        assertNull(DashMpd.pickDownloadAudio(JSONObject().put("audio", JSONArray().put(track(1, "mp4a", url = "")))))
    }

    @Test fun dashManifest() {
        val video = DashStream("http://h/v?a=1&b=2", listOf("b1", "b2", "b3"), 900, "avc1", "video/mp4", 1920, 1080, "0-99", "100-199")
        val audio = DashStream("http://h/a", emptyList(), 128, "mp4a.40.2", "audio/mp4", null, null, "0-9", null, 48000, 2)
        // A duration of 0 is written as 600 s, while 90,500 ms below gives PT90.500S.
        val mpd = DashMpd.build(video, audio, 0)
        assertTrue(mpd.contains("mediaPresentationDuration=\"PT600.000S\""))
        assertTrue(mpd.contains("<Representation id=\"v\" bandwidth=\"900\" codecs=\"avc1\" width=\"1920\" height=\"1080\">"))
        assertTrue(mpd.contains("<BaseURL>http://h/v?a=1&amp;b=2</BaseURL>"))
        // Only the first two backup URLs are listed, and & in a URL is escaped as &amp;.
        assertTrue(mpd.contains("<BaseURL>b2</BaseURL>") && !mpd.contains("b3"))
        assertTrue(mpd.contains("<SegmentBase indexRange=\"100-199\">\n            <Initialization range=\"0-99\"/>"))
        assertEquals(1, Regex("<SegmentBase").findAll(mpd).count()) // the audio lacks its index range
        assertTrue(mpd.contains("audioSamplingRate=\"48000\"") && mpd.contains("audio_channel_configuration:2011\" value=\"2\""))
        // Without audio, no audio adaptation set is written.
        assertTrue(DashMpd.build(video, null, 90_500).let { it.contains("PT90.500S") && !it.contains("contentType=\"audio\"") })
        val dir = Files.createTempDirectory("mpd").toFile()
        // The file name is built from the id and the number passed in, and the content is written
        // unchanged.
        val file = DashMpd.write(dir, "BV1", 5, mpd)
        assertEquals("selrovia_BV1_5.mpd", file.name)
        assertEquals(mpd, file.readText())
    }

    @Test fun wbiSignature() {
        // The published example: these keys give the mixin key 72136226c6a73669787ee4fd02a74c27.
        val signed = WbiSign.sign(
            mapOf("foo" to "114", "bar" to "514", "zab" to "1919810"),
            "653657f524a547ac981ded72ea172057", "6e4909c702f846728e64f6007736a338", wts = 1684746387,
        )
        // w_rid carries the signature, and wts comes back as a string.
        assertEquals("90efcab09403023875b8516f07e9f9de", signed["w_rid"])
        assertEquals("1684746387", signed["wts"])
        val filtered = WbiSign.sign(mapOf("k" to "a(b)!'*"), "653657f524a547ac981ded72ea172057", "6e4909c702f846728e64f6007736a338", 1)
        // The characters !'()* are removed from values before signing. The filtered value
        // therefore signs the same as plain ab, while another wts changes the result.
        assertEquals("ab", filtered["k"])
        assertEquals(WbiSign.sign(mapOf("k" to "ab"), "653657f524a547ac981ded72ea172057", "6e4909c702f846728e64f6007736a338", 1), filtered)
        assertFalse(filtered == WbiSign.sign(mapOf("k" to "ab"), "653657f524a547ac981ded72ea172057", "6e4909c702f846728e64f6007736a338", 2))
    }
}
