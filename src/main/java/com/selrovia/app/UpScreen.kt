/*
 * Shows one uploader's page as a single lazy grid. A full-width header holds the face, name, sign,
 * follow button, sort chips and any error, followed by the videos and a full-width spinner while a
 * page loads. UpVm holds all of this state, and a chip tap calls changeSort. The grid's last
 * visible index goes to UpScreenLoadMore.
 */
package com.selrovia.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

/** An uploader's page: face, name, sign and follow state, then the videos in the chosen order. */
@Composable
fun UpScreen(mid: String, nav: NavController) {
    val repo = LocalContext.current.repo()
    // mid is read only when the factory first runs for this owner; later compositions reuse that
    // UpVm.
    val vm: UpVm = viewModel(factory = factoryOf { UpVm(repo, mid) })
    val state = rememberLazyGridState()
    // The header is grid item 0, so this index runs one ahead of vm.items: with 10 videos, the
    // last one is index 10.
    LaunchedEffect(state, vm) { snapshotFlow { state.lastVisible() }.collect(UpScreenLoadMore(vm)) }
    Scaffold(topBar = { BackBar(vm.name, nav) }) { padding ->
        LazyVerticalGrid(GridCells.Adaptive(240.dp), Modifier.padding(padding), state = state) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CoverImage(vm.face, Modifier.size(64.dp).clip(CircleShape))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(vm.name, color = Color.White, fontSize = 20.sp)
                            Text(vm.sign, color = Color.White.copy(0.6f), fontSize = 13.sp)
                        }
                        // A mid that is not a number becomes 0L, and the button only appears while
                        // vm.following is true.
                        FollowButton(mid.toLongOrNull() ?: 0L, vm.following, true)
                    }
                    Row {
                        UpSort.entries.forEach { s ->
                            FilterChip(vm.sort == s, { vm.changeSort(s) }, { Text(s.label) }, Modifier.padding(end = 8.dp))
                        }
                    }
                    vm.error?.let { Text(it, color = Color(0xFFFF8A80)) }
                }
            }
            val list = vm.items
            items(
                list.size, key = UpScreenItemKey({ (it as VideoItem).bvid }, list),
                span = UpScreenItemSpan({ _, _ -> GridItemSpan(1) }, list),
                contentType = UpScreenItemContentType(UpScreenNullContentType, list),
            ) { UpScreenItemContent(list, nav, vm)(this, it) }
            // Appended after the videos and spanning every column, so the spinner sits below the
            // last row, or right under the header during the first load.
            if (vm.loading) item(span = { GridItemSpan(maxLineSpan) }) { LoadingIndicator() }
        }
    }
}
