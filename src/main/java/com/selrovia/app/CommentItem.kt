package com.selrovia.app

// ── 评论 ─────────────────────────────────────────────────────────────────────

data class CommentItem(
    val rpid: Long,
    val mid: Long,
    val name: String,
    val face: String,
    val message: String,
    val like: Int,
    val time: String,
    val replies: List<CommentItem> = emptyList(),
)
