package com.selrovia.app

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

// This file holds part of the top-level functions of PlayerScreenKt: the playback mode
// callback, the fullscreen exit label, the navigation helper, the comment section list
// and a single comment row.
// Members declared in other parts and used here:
//   private fun setFullscreenFlag(state: MutableState<Boolean>, value: Boolean)
//   private fun isFlagSet(state: MutableState<Boolean>): Boolean
//   private fun setPendingFlag(state: MutableState<Boolean>, value: Boolean)
//   fun applyFullscreenPlayback(activity: Activity, fullscreen: Boolean, keepScreenOn: Boolean, immersive: Boolean = false)

// Mode 0 turns the flag on; while the other flag is set, fullscreen playback is re-applied.
private fun handleModeChange(
    activity: Activity?,
    keepScreenOn: Boolean,
    fullscreenState: MutableState<Boolean>,
    flagState: MutableState<Boolean>,
    pendingState: MutableState<Boolean>,
    mode: Int,
) {
    val active = mode == 0
    setFullscreenFlag(fullscreenState, active)
    // Only the fullscreen flag follows every mode change. Re-applying playback and the pending
    // flag happen only while flagState is set.
    if (isFlagSet(flagState)) {
        if (activity != null) {
            // This always passes fullscreen = true, whatever the mode. immersive keeps its default
            // of false.
            applyFullscreenPlayback(activity, true, keepScreenOn)
        }
        // This runs even when activity is null, so the pending flag still follows the mode when no
        // window change is made.
        setPendingFlag(pendingState, active)
    }
}

@Composable
private fun RowScope.FullscreenExitLabel(expanded: Boolean) {
    Icon(Icons.Outlined.FullscreenExit, null, tint = Color.White)
    Spacer(Modifier.width(4.dp))
    Text("退出全屏", color = Color.White)
}

private fun navigateUp(controller: NavController, ready: PlayReady) {
    // The route is "up/" plus ownerMid, e.g. "up/42".
    controller.navigate("up/${ready.ownerMid}")
}

@Composable
private fun CommentSection(
    vm: PlayerVm,
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier.fillMaxSize(), state) {
        item {
            Text(
                if (vm.commentCount > 0) "评论 ${formatCount(vm.commentCount.toLong())}" else "评论",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.White,
            )
        }
        when {
            // Branch order matters. The loader and the error text only replace an empty list, so
            // comments already loaded stay visible during a reload or after a failed one.
            vm.commentLoading && vm.comments.isEmpty() -> item { LoadingIndicator() }
            vm.commentError != null && vm.comments.isEmpty() -> item {
                Text(vm.commentError.orEmpty(), Modifier.padding(16.dp), color = Color.White.copy(alpha = .5f))
            }
            vm.comments.isEmpty() -> item {
                Text("暂无评论", Modifier.padding(16.dp), color = Color.White.copy(alpha = .5f))
            }
            else -> items(vm.comments, key = { it.rpid }) { comment -> CommentRow(comment, false) }
        }
    }
}

@Composable
internal fun CommentRow(item: CommentItem, reply: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = if (reply) 52.dp else 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
    ) {
        // Replies get a smaller avatar and a deeper start indent than top-level comments.
        CoverImage(item.face, Modifier.size(if (reply) 24.dp else 32.dp).clip(CircleShape))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = Color.White.copy(alpha = .55f), fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            Text(item.message, color = Color.White, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                buildString {
                    append(item.time)
                    // The like suffix only appears when like is above zero. For example, time
                    // "3小时前" with 0 likes shows just the time.
                    if (item.like > 0) append("  ·  ${formatCount(item.like.toLong())} 赞")
                },
                color = Color.White.copy(alpha = .4f),
                fontSize = 11.sp,
            )
        }
    }
}
