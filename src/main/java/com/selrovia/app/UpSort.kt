/*
 * Sort options, each pairing an API order value with a label; Newest and Oldest share "pubdate".
 */
package com.selrovia.app

enum class UpSort(val apiOrder: String, val label: String) {
    Newest("pubdate", "最新"),
    Oldest("pubdate", "最早"),
    Play("click", "播放量")
}
