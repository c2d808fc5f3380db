package com.selrovia.app

/** Minimal varint-level protobuf reader (wire types 0/1/2/5). */
internal class ProtoReader(private val buf: ByteArray) {
    var offset = 0
    val done get() = offset >= buf.size

    fun readVarint(): Int {
        var result = 0; var shift = 0
        while (offset < buf.size) {
            val b = buf[offset++].toInt() and 0xFF
            // Each byte adds its low 7 bits above the previous ones: 0xAC 0x02 gives 0x2C or (2
            // shl 7) = 300.
            // Bytes after the fifth hold only bits above 32 and are dropped, as for an int32; an
            // Int shift of 35 would wrap to 3.
            if (shift < 32) result = result or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
        }
        return result
    }

    fun readBytes(): ByteArray { // length-delimited field value
        val len = readVarint(); val start = offset
        // Clamped so a length past the end returns the remaining bytes instead of throwing.
        offset = (start + len).coerceAtMost(buf.size)
        return buf.copyOfRange(start, offset)
    }

    fun readString(): String = String(readBytes(), Charsets.UTF_8)

    fun skip(wire: Int) {
        when (wire) {
            0 -> readVarint(); 1 -> offset += 8; 2 -> readBytes(); 5 -> offset += 4
            else -> offset = buf.size // unknown wire type -> bail safely
        }
    }
}
