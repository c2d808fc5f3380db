/*
 * Checks how SessionStore merges Set-Cookie headers and what clear() keeps. It also checks audio
 * choice: PlaybackAudio.isDecodable against the host's codec list, and DashMpd.pickAudio choosing
 * among two AAC tracks and a FLAC one.
 */
package com.selrovia.app

import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class StoreAndAudioTest {
    /**
     * Only each header's leading name=value counts, and attributes such as Path are ignored.
     * Entries with no "=" or an empty name are skipped, and a later value replaces an earlier one:
     * a=1; b=2 plus b=3, c=4 and c=5 gives a=1; b=3; c=5.
     */
    @Test fun cookieMergeKeepsOthersAndTakesTheLastValue() {
        val store = SessionStore(ApplicationProvider.getApplicationContext())
        store.cookie = "a=1; b=2"
        store.danmakuEnabled = false
        store.mergeSetCookies(listOf("b=3; Path=/; HttpOnly", "c= 4 ; Domain=.x", "noequals", "=empty", "c=5"))
        assertEquals("a=1; b=3; c=5", store.cookie)
        assertEquals("3", store.cookieValue("b"))
        assertNull(store.cookieValue("noequals"))
        // clear() empties the cookie map but leaves the danmaku setting, as the fresh store
        // checks.
        store.clear()
        assertEquals(emptyMap<String, String>(), store.parse())
        assertFalse(SessionStore(ApplicationProvider.getApplicationContext()).danmakuEnabled) // kept across clear
    }

    private fun track(codecs: String, bandwidth: Int, id: Int = 30280) =
        JSONObject().put("id", id).put("codecs", codecs).put("bandwidth", bandwidth).put("base_url", "u-$codecs")

    private val flac = track("fLaC", 900_000, 30251)
    /**
     * Two AAC tracks at 192 000 and 320 000 bandwidth under audio, plus the FLAC track held
     * separately under flac.audio.
     */
    private val dash = JSONObject().put("audio", JSONArray().put(track("mp4a.40.2", 192_000)).put(track("mp4a.40.2", 320_000)))
        .put("flac", JSONObject().put("audio", flac))

    /**
     * With no FLAC decoder registered, FLAC is not decodable and the 320 000 AAC track is picked.
     */
    @Test fun withoutADecoderTheBestAacTrackPlays() {
        assertTrue(PlaybackAudio.isDecodable(track("mp4a.40.2", 1)))
        assertTrue(PlaybackAudio.isDecodable(JSONObject().put("mime_type", "audio/mpeg")))
        assertFalse(PlaybackAudio.isDecodable(flac))
        assertEquals(320_000, DashMpd.pickAudio(dash)!!.bandwidth)
    }

    @Test fun withADecoderLosslessOutranksAnyBandwidth() {
        // Registering a FLAC decoder makes the FLAC track decodable, and pickAudio then returns
        // its URL (u-fLaC) over both AAC tracks.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("flac.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/flac") })
                    .setProfileLevels(arrayOf<MediaCodecInfo.CodecProfileLevel>()).build())
                .build(),
        )
        assertTrue(PlaybackAudio.isDecodable(flac))
        assertEquals("u-fLaC", DashMpd.pickAudio(dash)!!.url)
    }
}
