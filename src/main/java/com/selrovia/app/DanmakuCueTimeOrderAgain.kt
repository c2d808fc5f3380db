/*
 * File-private comparator that orders cues by ascending timeMs.
 */
package com.selrovia.app

private class DanmakuCueTimeOrderAgain : Comparator<DanmakuCue> {
    override fun compare(a: DanmakuCue, b: DanmakuCue): Int = compareValues(a.timeMs, b.timeMs)
}
