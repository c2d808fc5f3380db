/*
 * Orders danmaku cues by ascending time offset, and equal offsets compare equal.
 */
package com.selrovia.app

internal class DanmakuCueTimeOrder : Comparator<DanmakuCue> {
    override fun compare(a: DanmakuCue, b: DanmakuCue): Int = compareValues(a.timeMs, b.timeMs)
}
