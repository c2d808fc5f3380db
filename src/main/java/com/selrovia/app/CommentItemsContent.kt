package com.selrovia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Draws a top-level row (false), then its reply rows (true), as one lazy item.
 */
internal class CommentItemsContent(private val items: List<CommentItem>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]

        CommentRow(item, false)

        // Only the first three replies are shown under each comment.
        item.replies.take(3).forEach {
            CommentRow(it, true)
        }
    }
}
