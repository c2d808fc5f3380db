package com.selrovia.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

/** The signed-in user's followed uploaders. */
@Composable
fun FollowingsScreen(nav: NavController) {
    val repo = LocalContext.current.repo()
    val vm: FollowingsVm = viewModel(factory = factoryOf { FollowingsVm(repo) })
    Scaffold(topBar = { BackBar("我的关注", nav) }) { padding ->
        Box(Modifier.padding(padding)) {
            val list = vm.items
            when {
                vm.loading && list.isEmpty() -> LoadingIndicator()
                vm.error != null && list.isEmpty() -> Text(vm.error.orEmpty(), Modifier.padding(16.dp), color = Color.White.copy(0.6f))
                isLandscape() -> {
                    val state = rememberLazyGridState()
                    LaunchedEffect(state, vm) { snapshotFlow { state.lastVisible() }.collect(FollowingsLoadMoreCollector(vm)) }
                    LazyVerticalGrid(GridCells.Adaptive(300.dp), state = state) {
                        items(
                            list.size, key = FollowingsGridKeyAt({ (it as UpUser).mid }, list),
                            span = FollowingsGridSpanAt({ _, _ -> GridItemSpan(1) }, list),
                            contentType = FollowingsGridContentTypeAt(FollowingsGridNullContentType, list),
                        ) { FollowingsGridItemContent(list, nav)(this, it) }
                    }
                }
                else -> {
                    val state = rememberLazyListState()
                    LaunchedEffect(state, vm) { snapshotFlow { state.lastVisible() }.collect(FollowingsLoadMoreCollector(vm)) }
                    LazyColumn(state = state) {
                        items(
                            list.size, key = FollowingsListKeyAt({ (it as UpUser).mid }, list),
                            contentType = FollowingsListContentTypeAt(FollowingsListNullContentType, list),
                        ) { FollowingsListItemContent(list, nav)(this, it) }
                    }
                }
            }
        }
    }
}
