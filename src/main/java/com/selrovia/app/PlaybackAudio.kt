/*
 * Decides whether a JSON audio track can be decoded on this device and builds the ExoPlayer that
 * plays audio. decoderMime maps the track's codecs text to a MIME type. isDecodable accepts common
 * types outright and asks MediaCodecList about the rest. createPlayer does not use these checks.
 */
package com.selrovia.app

import android.content.Context
import android.media.MediaCodecList
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import org.json.JSONObject

/**
 * 构建音频播放器，并判断音轨能否解码。
 */
@UnstableApi
object PlaybackAudio {

    /**
     * AAC / MP4 / MPEG 音轨直接放行，其余类型查询设备解码器。
     */
    fun isDecodable(item: JSONObject): Boolean = when (val mime = decoderMime(item)) {
        MimeTypes.AUDIO_AAC, MimeTypes.AUDIO_MP4, MimeTypes.AUDIO_MPEG -> true
        else -> deviceHasDecoder(mime)
    }

    /** 根据 codecs 字段推断 JSON 音轨的 MIME 类型。 */
    fun decoderMime(item: JSONObject): String {
        // A missing codecs field becomes an empty string, so no branch matches and the mime_type
        // or mimeType field, or else AAC, is used.
        val codecs = item.str(arrayOf("codecs")).lowercase()
        return when {
            codecs.contains("flac") -> MimeTypes.AUDIO_FLAC
            codecs.contains("alac") -> "audio/alac"
            codecs.contains("ec-3") || codecs.contains("eac3") -> MimeTypes.AUDIO_E_AC3
            // "ac-3" must start the string and "ac3" must match exactly, so "eac3" cannot fall
            // through to AC-3.
            codecs.startsWith("ac-3") || codecs == "ac3" -> MimeTypes.AUDIO_AC3
            codecs.contains("ac-4") -> "audio/ac4"
            codecs.contains("opus") -> MimeTypes.AUDIO_OPUS
            // A typical "mp4a.40.2" lands here as AAC.
            codecs.contains("mp4a") || codecs.contains("aac") -> MimeTypes.AUDIO_AAC
            else -> item.str(arrayOf("mime_type", "mimeType"), MimeTypes.AUDIO_AAC)
        }
    }

    /** 设备是否带该 MIME 的解码器；查询失败时放行。 */
    private fun deviceHasDecoder(mime: String): Boolean = try {
        // Only decoders from the regular codec list count. A type matches any supported type of a
        // decoder, ignoring case.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filterNot { it.isEncoder }
            .any { codec -> codec.supportedTypes.any { it.equals(mime, ignoreCase = true) } }
    } catch (_: Exception) {
        true
    }

    /**
     * 优先选择最高码率音频流，关闭扩展渲染器，不按设备限制声道数，禁用音频卸载，不跳过静音。
     */
    fun createPlayer(context: Context): ExoPlayer {
        // Float output keeps high-resolution PCM. Decoder fallback lets the renderer try another
        // decoder when the first one fails to initialise.
        val renderers = DefaultRenderersFactory(context)
            .setEnableAudioFloatOutput(true)
            .setEnableAudioTrackPlaybackParams(false)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        val selector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setForceHighestSupportedBitrate(true)
                    .setMaxAudioBitrate(Int.MAX_VALUE)
                    .setConstrainAudioChannelCountToDeviceCapabilities(false)
                    .setAudioOffloadPreferences(
                        TrackSelectionParameters.AudioOffloadPreferences.Builder()
                            .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                            .build()
                    )
            )
        }
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setSpatializationBehavior(C.SPATIALIZATION_BEHAVIOR_NEVER)
            .build()
        // The network wake mode keeps the CPU and Wi-Fi awake while playing.
        return ExoPlayer.Builder(context)
            .setRenderersFactory(renderers)
            .setTrackSelector(selector)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            .apply {
                // Passing true makes the player manage audio focus itself.
                setAudioAttributes(attributes, true)
                setSkipSilenceEnabled(false)
                volume = 1f
                // Playback starts as soon as a prepared item is ready.
                playWhenReady = true
            }
    }
}
