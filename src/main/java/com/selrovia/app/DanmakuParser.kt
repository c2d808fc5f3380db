/*
 * Turns danmaku payloads into lists of DanmakuCue in source order, from either XML d elements or
 * protobuf bytes, and drops entries whose text is blank. Both paths fall back to mode 1 and colour
 * 0xFFFFFF when those fields are absent.
 */
package com.selrovia.app

object DanmakuParser {
    fun parseXml(xml: String): List<DanmakuCue> {
        val result = mutableListOf<DanmakuCue>()
        // Matches only d elements whose text has no '<'; group 1 holds the comma-separated p
        // attribute.
        val matches = Regex("""<d p="([^"]+)">([^<]*)</d>""").findAll(xml)
        for (match in matches) {
            val p = match.groupValues[1].split(',')
            val content = unescape(match.groupValues[2])
            // Entries whose text is blank after unescaping are skipped.
            if (p.isEmpty() || content.isBlank()) continue
            // p[0] is read as seconds, so "12.345" gives 12345 ms; an unparsable value gives 0.
            val timeMs = ((p[0].toDoubleOrNull() ?: 0.0) * 1000).toInt()
            val mode = p.getOrNull(1)?.toIntOrNull() ?: 1
            // Colour comes from the fourth p field.
            val color = p.getOrNull(3)?.toIntOrNull() ?: 0xFFFFFF
            result += DanmakuCue(timeMs = timeMs, mode = mode, color = color, content = content)
        }
        return result
    }

    fun parseProtobuf(bytes: ByteArray): List<DanmakuCue> {
        val result = mutableListOf<DanmakuCue>()
        val reader = ProtoReader(bytes)
        while (!reader.done) {
            val tag = reader.readVarint()
            // The field number sits above the low three bits, which hold the wire type; tag 10
            // gives field 1 with wire type 2.
            val field = tag shr 3
            val wireType = tag and 7
            if (field == 1 && wireType == 2) {
                parseElem(reader.readBytes())?.let { result += it }
            } else {
                reader.skip(wireType)
            }
        }
        return result
    }

    private fun parseElem(bytes: ByteArray): DanmakuCue? {
        val reader = ProtoReader(bytes)
        var timeMs = 0
        var mode = 1
        var color = 0xFFFFFF
        var content = ""
        while (!reader.done) {
            val tag = reader.readVarint()
            val field = tag shr 3
            val wire = tag and 7
            when {
                // progress: int32, 单位毫秒
                field == 2 && wire == 0 -> timeMs = reader.readVarint()
                // mode
                field == 3 && wire == 0 -> mode = reader.readVarint()
                // color
                field == 5 && wire == 0 -> color = reader.readVarint()
                // content
                field == 7 && wire == 2 -> content = reader.readString()
                else -> reader.skip(wire)
            }
        }
        // An element with blank content yields null, so parseProtobuf drops it.
        return content.takeIf { it.isNotBlank() }?.let {
            DanmakuCue(timeMs, mode, color, it)
        }
    }

    /**
     * Decodes only the five predefined XML entities and leaves numeric references unchanged.
     */
    private fun unescape(value: String): String = value
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&apos;", "'")
}
