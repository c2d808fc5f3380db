/*
 * Shared Compose pieces: image loading, video cards and rows, uploader and live rows, a spinner,
 * icons and a follow button. Every row and card draws its picture through CoverImage, and the
 * video layouts add VideoStats, which shows only the stats an item has.
 */
package com.selrovia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** A remote image through Coil's loader; a grey block shows until it arrives. */
@Composable
fun CoverImage(url: String, modifier: Modifier = Modifier) {
    // The grey background sits under the image, so it stays visible wherever the image has not
    // drawn, while loading or after a failure; Crop fills the box and cuts off overflow.
    AsyncImage(
        model = url, contentDescription = null, contentScale = ContentScale.Crop,
        modifier = modifier.background(Color(0xFF2A2A30)),
    )
}

/** A video as a card: cover, title, and the uploader's name, which opens the uploader when onUp is given. */
@Composable
fun VideoCard(item: VideoItem, onClick: () -> Unit, onUp: (() -> Unit)? = null) {
    // The whole card is clickable, but the inner author clickable takes its own taps, so tapping
    // the name runs onUp instead of onClick.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp)) {
        CoverImage(item.cover, Modifier.fillMaxWidth().aspectRatio(16f / 10f))
        Text(item.title, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
            item.author, color = Color.White.copy(0.6f), fontSize = 12.sp, maxLines = 1,
            modifier = if (onUp != null) Modifier.clickable(onClick = onUp) else Modifier,
        )
        VideoStats(item)
    }
}

/** A video of the feed as a row: cover beside the title and the uploader's name, which opens the uploader. */
@Composable
fun FeedVideoRow(item: VideoItem, onClick: () -> Unit, onUpClick: () -> Unit) {
    // The cover is fixed at 160 dp wide and the text column takes the rest; the pink author name
    // opens the uploader, and any other tap opens the video.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp)) {
        CoverImage(item.cover, Modifier.width(160.dp).aspectRatio(16f / 10f))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(item.author, color = Pink, fontSize = 12.sp, maxLines = 1, modifier = Modifier.clickable(onClick = onUpClick))
            VideoStats(item)
        }
    }
}

/** Plays, danmaku and duration, those the item has. */
@Composable
private fun VideoStats(item: VideoItem) {
    // Blank fields are left out: play "120", a blank danmaku and duration "03:15" give "120 播放 ·
    // 03:15".
    val parts = listOfNotNull(
        item.play.takeIf { it.isNotBlank() }?.let { "$it 播放" },
        item.danmaku.takeIf { it.isNotBlank() }?.let { "$it 弹幕" },
        item.duration.takeIf { it.isNotBlank() },
    )
    // With no stats nothing is composed, so no empty line is left.
    if (parts.isNotEmpty()) Text(parts.joinToString(" · "), color = Color.White.copy(0.5f), fontSize = 11.sp, maxLines = 1)
}

/** An uploader: face, name and sign. */
@Composable
fun UpRow(user: UpUser, onClick: () -> Unit) {
    // The sign ends in an ellipsis when too long; the name is just clipped to one line.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CoverImage(user.face, Modifier.size(44.dp).clip(CircleShape))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(user.name, color = Color.White, fontSize = 15.sp, maxLines = 1)
            Text(user.sign, color = Color.White.copy(0.5f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A live room found by search: cover, title, streamer and audience. */
@Composable
fun LiveResultRow(room: LiveRoom, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CoverImage(room.cover, Modifier.width(140.dp).aspectRatio(16f / 10f))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(room.title, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(room.uname, color = Pink, fontSize = 12.sp, maxLines = 1)
            if (room.online.isNotBlank()) Text(room.online, color = Color.White.copy(0.5f), fontSize = 12.sp)
        }
    }
}

@Composable
fun LoadingIndicator() {
    // Full width, so inside grids and lists the spinner centres across the whole row.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Pink)
    }
}

@Composable
fun moreIcon() = Icon(Icons.Filled.MoreVert, contentDescription = "更多", tint = Color.White)

@Composable
fun folderIcon() = Icon(Icons.Filled.Folder, contentDescription = "收藏", tint = Color.White)

/** Shows while the uploader is followed; a tap unfollows through followButtonAction. */
@Composable
fun FollowButton(mid: Long, followed: Boolean, enabled: Boolean) {
    val repo = LocalContext.current.repo()
    val scope = rememberCoroutineScope()
    // Re-seeded from followed whenever mid or followed changes, so a parent update overrides a
    // local change; loading is keyed on mid only, so it survives changes to followed.
    val following = remember(mid, followed) { mutableStateOf(followed) }
    val loading = remember(mid) { mutableStateOf(false) }
    // Nothing is drawn unless the uploader is followed, so once following turns false the button
    // leaves the layout.
    if (following.value) {
        // Disabled while loading is true; followButtonAction receives both state holders, so it
        // can change what this button shows.
        OutlinedButton(
            onClick = { scope.launch { followButtonAction(repo, mid, loading, following) } },
            enabled = enabled && !loading.value,
        ) { Text("已关注", color = Pink) }
    }
}
