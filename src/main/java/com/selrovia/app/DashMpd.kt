/*
 * Turns playurl DASH JSON into a static on-demand MPD manifest and saves it to disk. pickVideo
 * chooses a video track and pickAudio or pickDownloadAudio chooses an audio track; each converts
 * its choice to a DashStream through toStream. build then emits one Period with a video
 * AdaptationSet and an optional audio AdaptationSet, using representation for each track. The
 * object holds no state, so calls only need the picked streams to exist before build.
 */
package com.selrovia.app

import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a DASH MPD manifest (BaseURL + SegmentBase) from playurl DASH JSON.
 */
object DashMpd {
    /**
     * Picks a single video track: the requested quality id if present, preferring AVC,
     * then HEVC, then the first candidate.
     */
    fun pickVideo(videos: JSONArray?, qn: Int): DashStream? {
        val all = videos?.objects().orEmpty()
        if (all.isEmpty()) return null
        val sameQn = all.filter { it.intOf("id") == qn }
        // When no track matches qn exactly, every track stays a candidate, so a missing quality
        // still yields a stream.
        val candidates = sameQn.ifEmpty { all }
        val avc = candidates.filter { it.str("codecs").lowercase().startsWith("avc") }
        val hevc = candidates.filter { it.str("codecs").lowercase().let { c -> c.startsWith("hev") || c.startsWith("hvc") } }
        // toStream returns null when the chosen track's base URL is blank, so this can be null
        // even with candidates.
        return (avc.firstOrNull() ?: hevc.firstOrNull() ?: candidates.first()).toStream(video = true)
    }

    /**
     * Playback audio: prefers tracks PlaybackAudio can decode, then the highest quality
     * score (lossless first, then bandwidth).
     */
    fun pickAudio(dash: JSONObject?): DashStream? {
        val all = collectAudioItems(dash)
        if (all.isEmpty()) return null
        // The decodable filter falls back to all tracks when none qualify. Because of >=, the
        // earlier track wins a tied score.
        return all
            .filter(PlaybackAudio::isDecodable)
            .ifEmpty { all }
            .reduce { best, item -> if (audioQualityScore(best) >= audioQualityScore(item)) best else item }
            .toStream(video = false)
    }

    /**
     * Download audio: prefers AAC (mp4a) tracks, then the highest bandwidth.
     */
    fun pickDownloadAudio(dash: JSONObject?): DashStream? {
        val all = collectAudioItems(dash)
        if (all.isEmpty()) return null
        // PlaybackAudio decodability is not checked here, unlike pickAudio.
        return all
            .reduce { best, item ->
                // AAC tracks win over others; among equals the higher bandwidth wins, earlier items on ties.
                val bestIsAac = best.str("codecs").lowercase().startsWith("mp4a")
                val itemIsAac = item.str("codecs").lowercase().startsWith("mp4a")
                when {
                    bestIsAac != itemIsAac -> if (itemIsAac) item else best
                    best.intOf("bandwidth") >= item.intOf("bandwidth") -> best
                    else -> item
                }
            }
            .toStream(video = false)
    }

    /**
     * Gathers tracks from audio, dolby.audio and flac.audio, in that order. Tracks without a base
     * URL are dropped, so toStream cannot return null for a track picked from this list.
     */
    private fun collectAudioItems(dash: JSONObject?): List<JSONObject> {
        if (dash == null) return emptyList()
        return buildList {
            addAll(dash.opt("audio").asObjects())
            addAll(dash.optJSONObject("dolby")?.opt("audio").asObjects())
            addAll(dash.optJSONObject("flac")?.opt("audio").asObjects())
        }.filter { it.str("base_url", "baseUrl").isNotBlank() }
    }

    /**
     * Accepts either an array of tracks or a single track object.
     */
    private fun Any?.asObjects(): List<JSONObject> = when (this) {
        is JSONArray -> objects()
        is JSONObject -> listOf(this)
        else -> emptyList()
    }

    private fun audioQualityScore(item: JSONObject): Long {
        val id = item.intOf("id")
        val codecs = item.str("codecs").lowercase()
        val codecWeight = when {
            // The weight exceeds any Int bandwidth, so a lossless track always outranks a lossy
            // one. For example, FLAC at 800000 scores 10000800000, beating AAC at 320000.
            id == 30251 || codecs.contains("flac") || codecs.contains("alac") -> 10_000_000_000L
            else -> 0L
        }
        // A negative bandwidth adds nothing rather than lowering the score.
        return codecWeight + item.intOf("bandwidth").toLong().coerceAtLeast(0L)
    }

    fun build(video: DashStream, audio: DashStream?, durationMs: Long): String {
        // An unknown or non-positive duration falls back to 600000 ms, which is ten minutes.
        val duration = durationMs.takeIf { it > 0 } ?: 600_000L
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\" type=\"static\" mediaPresentationDuration=\"")
            .append(iso(duration)).append("\" minBufferTime=\"PT1.500S\">\n")
        sb.append("  <Period>\n")
        sb.append("    <AdaptationSet mimeType=\"").append(esc(video.mimeType)).append("\" contentType=\"video\" bitstreamSwitching=\"false\">\n")
        // Representation ids are fixed: "v" for video, "a" for audio.
        sb.append(representation("v", video, video = true))
        sb.append("    </AdaptationSet>\n")
        if (audio != null) {
            sb.append("    <AdaptationSet mimeType=\"").append(esc(audio.mimeType)).append("\" contentType=\"audio\" bitstreamSwitching=\"false\">\n")
            sb.append(representation("a", audio, video = false))
            sb.append("    </AdaptationSet>\n")
        }
        sb.append("  </Period>\n</MPD>\n")
        return sb.toString()
    }

    /**
     * The name is keyed by bvid and cid, so writing the same pair again overwrites the earlier
     * manifest.
     */
    fun write(dir: File, bvid: String, cid: Long, xml: String): File =
        File(dir, "selrovia_${bvid}_${cid}.mpd").apply { writeText(xml) }

    private fun JSONObject.toStream(video: Boolean): DashStream? {
        val media = str("base_url", "baseUrl")
        if (media.isBlank()) return null
        val backups = optJSONArray("backup_url") ?: optJSONArray("backupUrl")
        // Blank backup entries are dropped.
        val backupList = (0 until (backups?.length() ?: 0)).mapNotNull { backups?.optString(it) }.filter { it.isNotBlank() }
        val segment = optJSONObject("segment_base") ?: optJSONObject("SegmentBase")
        return DashStream(
            url = media,
            backupUrls = backupList,
            bandwidth = intOf("bandwidth").takeIf { it > 0 } ?: if (video) 1_000_000 else 128_000,
            codecs = str("codecs", default = if (video) "avc1.640032" else "mp4a.40.2"),
            mimeType = str("mime_type", "mimeType", default = if (video) "video/mp4" else "audio/mp4"),
            width = intOf("width").takeIf { it > 0 },
            height = intOf("height").takeIf { it > 0 },
            initialization = segment?.str("initialization", "Initialization")?.takeIf { it.isNotBlank() },
            indexRange = segment?.str("index_range", "indexRange")?.takeIf { it.isNotBlank() },
            sampleRate = intOf("sample_rate", "sampleRate", "audioSamplingRate").takeIf { it > 0 },
            channels = intOf("audioChannels", "channels", "channel_count").takeIf { it > 0 },
        )
    }

    private fun representation(id: String, s: DashStream, video: Boolean): String {
        val builder = StringBuilder()
        builder.append("        <Representation id=\"").append(id)
            .append("\" bandwidth=\"").append(s.bandwidth)
            .append("\" codecs=\"").append(esc(s.codecs)).append("\"")
        // Width and height are written only when both are present.
        if (video && s.width != null && s.height != null)
            builder.append(" width=\"").append(s.width).append("\" height=\"").append(s.height).append("\"")
        if (!video && s.sampleRate != null)
            builder.append(" audioSamplingRate=\"").append(s.sampleRate).append("\"")
        builder.append(">\n")
        // The channel count goes into an AudioChannelConfiguration element inside the
        // Representation.
        if (!video && s.channels != null) {
            builder.append("          <AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"")
                .append(s.channels).append("\"/>\n")
        }
        builder.append("          <BaseURL>").append(esc(s.url)).append("</BaseURL>\n")
        // At most two backup URLs are listed.
        s.backupUrls.take(2).forEach {
            builder.append("          <BaseURL>").append(esc(it)).append("</BaseURL>\n")
        }
        val init = s.initialization
        val index = s.indexRange
        // SegmentBase is emitted only when both the initialization and index ranges exist.
        // Otherwise the Representation carries only BaseURLs.
        if (init != null && index != null) {
            builder.append("          <SegmentBase indexRange=\"").append(index).append("\">\n")
            builder.append("            <Initialization range=\"").append(init).append("\"/>\n")
            builder.append("          </SegmentBase>\n")
        }
        builder.append("        </Representation>\n")
        return builder.toString()
    }

    /**
     * For example, 83456 ms gives "PT83.456S". Locale.ROOT keeps the decimal point a dot whatever
     * the device locale.
     */
    private fun iso(ms: Long): String = "PT" + String.format(Locale.ROOT, "%.3f", ms / 1000.0) + "S"
    /**
     * The ampersand is replaced first, so the ampersands added by later entities are not escaped
     * twice.
     */
    private fun esc(value: String): String = value
        .replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;")
        .replace("<", "&lt;").replace(">", "&gt;")
}
