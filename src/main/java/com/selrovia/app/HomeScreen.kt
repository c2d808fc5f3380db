/*
 * Builds the signed-in home screen and the helpers other screens reuse: a ViewModel factory, an
 * orientation check, the last visible index and a back bar. A top bar switches between a feed tab
 * and a search tab. It also opens the followings and favourites routes and logs out. The selected
 * tab lives in HomeVm. FeedVm and SearchVm are fetched on every composition, so each keeps its
 * data while the other tab is shown. Both tabs use a grid in landscape and a list in portrait.
 * Each list feeds its last visible index, or a near-the-end flag, through snapshotFlow to a
 * collector built around its ViewModel.
 */
package com.selrovia.app

import android.content.res.Configuration
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

/** The factory each screen builds its ViewModel with. */
internal fun <V : ViewModel> factoryOf(make: () -> V) = object : ViewModelProvider.Factory {
    // The factory ignores modelClass and always returns make(), so the type requested at the call
    // site must be V; a mismatch only surfaces as a ClassCastException where the result is used.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = make() as T
}

/**
 * Reads LocalConfiguration, so a composable calling it recomposes on rotation and can switch
 * layouts.
 */
@Composable
internal fun isLandscape() = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * Index of the last item laid out on screen, or 0 when nothing is visible, as with an empty list;
 * callers comparing it with a list size must guard that case themselves.
 */
internal fun LazyGridState.lastVisible() = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
internal fun LazyListState.lastVisible() = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0

/** A top bar whose arrow goes back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackBar(title: String, nav: NavController) {
    TopAppBar(
        title = { Text(title, maxLines = 1) },
        navigationIcon = {
            IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(nav: NavController, onLoggedOut: () -> Unit) {
    val repo = LocalContext.current.repo()
    val home: HomeVm = viewModel()
    // The factory lambda runs only when this owner has no FeedVm yet; later passes get the stored
    // instance, so a repo read on a later composition is not used.
    val feed: FeedVm = viewModel(factory = factoryOf { FeedVm(repo) })
    val search: SearchVm = viewModel(factory = factoryOf { SearchVm(repo) })
    // Logout clears the session before calling onLoggedOut, so the session is already empty when
    // the caller reacts.
    Scaffold(topBar = {
        TopAppBar(
            title = {
                Row {
                    TextButton(onClick = { home.tab = 0 }) { Text("动态", color = if (home.tab == 0) Pink else Color.White) }
                    TextButton(onClick = { home.tab = 1 }) { Text("搜索", color = if (home.tab == 1) Pink else Color.White) }
                }
            },
            actions = {
                TextButton(onClick = { nav.navigate("followings") }) { Text("关注") }
                TextButton(onClick = { nav.navigate("favorites") }) { Text("收藏") }
                TextButton(onClick = { repo.session.clear(); onLoggedOut() }) { Text("退出登录") }
            },
        )
    }) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Only the selected tab is composed, so leaving a tab drops its scroll states, while
            // everything held in its ViewModel stays.
            if (home.tab == 0) FeedTab(feed, nav) else SearchTab(search, nav)
        }
    }
}

@Composable
private fun FeedTab(vm: FeedVm, nav: NavController) {
    Column {
        val lives = vm.lives
        if (lives.isNotEmpty()) {
            LazyRow {
                // Rooms are keyed by roomId, which must be unique in the strip because lazy
                // layouts reject duplicate keys.
                items(lives.size, key = LiveStripKey({ it.roomId }, lives), contentType = LiveStripContentType(LiveStripNullContentType, lives)) {
                    LiveStripItemContent(lives) { room -> OpenLiveAction(room, nav)() }(this, it)
                }
            }
        }
        // remember(vm) keeps one action object per ViewModel, so recomposition does not hand the
        // button a new onClick.
        TextButton(onClick = remember(vm) { FeedPageRefreshAction(vm) }) { Text("刷新") }
        val list = vm.items
        when {
            // Order matters: the spinner and the error replace the body only while the list is
            // empty, so a running or failed next-page load keeps the loaded videos on screen.
            vm.loading && list.isEmpty() -> LoadingIndicator()
            vm.error != null && list.isEmpty() -> Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(vm.error.orEmpty(), color = Color.White.copy(0.6f))
                TextButton(onClick = remember(vm) { FeedSectionRefreshAction(vm) }) { Text("重试") }
            }
            // Rotation switches branches, and each branch remembers its own scroll state, so the
            // position starts over after turning the device.
            isLandscape() -> {
                val state = rememberLazyGridState()
                // Restarts when state or vm changes; snapshotFlow emits only when the index
                // differs from the last one, so the collector sees each new index once rather than
                // every frame.
                LaunchedEffect(state, vm) { snapshotFlow { state.lastVisible() }.collect(FeedPageLoadMoreCollector(vm)) }
                // Adaptive(360.dp) fits as many columns of at least 360 dp as the width allows:
                // 800 dp gives two, anything under 720 dp gives one.
                LazyVerticalGrid(GridCells.Adaptive(360.dp), state = state) {
                    // bvid is the key and must be unique in the list, and every entry must be a
                    // VideoItem or the cast throws.
                    items(
                        list.size, key = FeedItemKeyLookup({ (it as VideoItem).bvid }, list),
                        span = FeedItemSpanLookup({ _, _ -> GridItemSpan(1) }, list),
                        contentType = FeedItemContentTypeLookup(FeedItemNullContentType, list),
                    ) { FeedPageGridItemContent(list, nav)(this, it) }
                }
            }
            else -> {
                val state = rememberLazyListState()
                LaunchedEffect(state, vm) { snapshotFlow { state.lastVisible() }.collect(FeedPageLoadMoreCollector(vm)) }
                LazyColumn(state = state) {
                    items(
                        list.size, key = FeedPageListKeyAt({ (it as VideoItem).bvid }, list),
                        contentType = FeedPageListContentTypeAt(FeedPageListNullContentType, list),
                    ) { FeedPageListItemContent(list, nav)(this, it) }
                }
            }
        }
    }
}

@Composable
private fun SearchTab(vm: SearchVm, nav: NavController) {
    // rememberSaveable keeps the chosen section through rotation, but the value is lost when the
    // home tab switches away and back.
    var section by rememberSaveable { mutableIntStateOf(0) }
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The keyword lives in SearchVm, so typed text survives tab switches; a query runs
            // only when the button calls search.
            OutlinedTextField(
                value = vm.keyword, onValueChange = { vm.keyword = it }, label = { Text("关键词") },
                singleLine = true, modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = vm::search, colors = ButtonDefaults.buttonColors(containerColor = Pink)) { Text("搜索") }
        }
        TabRow(selectedTabIndex = section) {
            listOf("视频", "UP主", "直播").forEachIndexed { i, label ->
                Tab(selected = section == i, onClick = { section = i }, text = { Text(label) })
            }
        }
        when (section) {
            // The spinner shows only while the first page loads; once videos exist, later page
            // loads leave them visible.
            0 -> SearchSection(vm.videoLoading && vm.videos.isEmpty(), vm.videoError) {
                val list = vm.videos
                val state = rememberLazyGridState()
                LaunchedEffect(state, vm) {
                    // True once the list is non-empty and the last visible cell is within four of
                    // the end: with 20 videos, index 16 gives 16 >= 16. Without the isNotEmpty
                    // guard an empty list would pass, since lastVisible() is 0 and 0 >= -4.
                    // Because snapshotFlow emits only on change, the collector gets flips between
                    // false and true, not every scroll.
                    snapshotFlow { vm.videos.isNotEmpty() && state.lastVisible() >= vm.videos.size - 4 }.collect(SearchVideosMoreCollector(vm))
                }
                LazyVerticalGrid(GridCells.Adaptive(240.dp), state = state) {
                    items(
                        list.size, key = SearchVideosKey({ (it as VideoItem).bvid }, list),
                        span = SearchVideosItemSpan({ _, _ -> GridItemSpan(1) }, list),
                        contentType = SearchVideosItemContentType(SearchVideosNullContentType, list),
                    ) { SearchVideosItemContent(list, nav)(this, it) }
                }
            }
            // Uploaders use the same near-the-end rule, with 300 dp cells in landscape and a list
            // in portrait, keyed by mid; every entry must be an UpUser.
            1 -> SearchSection(vm.userLoading && vm.users.isEmpty(), vm.userError) {
                val list = vm.users
                if (isLandscape()) {
                    val state = rememberLazyGridState()
                    LaunchedEffect(state, vm) {
                        snapshotFlow { vm.users.isNotEmpty() && state.lastVisible() >= vm.users.size - 4 }.collect(SearchUsersMoreCollector(vm))
                    }
                    LazyVerticalGrid(GridCells.Adaptive(300.dp), state = state) {
                        items(
                            list.size, key = SearchUsersGridKey({ (it as UpUser).mid }, list),
                            span = SearchUsersGridSpan({ _, _ -> GridItemSpan(1) }, list),
                            contentType = SearchUsersGridContentType(SearchUsersGridNullContentType, list),
                        ) { SearchUsersGridItem(list, nav)(this, it) }
                    }
                } else {
                    val state = rememberLazyListState()
                    LaunchedEffect(state, vm) {
                        snapshotFlow { vm.users.isNotEmpty() && state.lastVisible() >= vm.users.size - 4 }.collect(SearchUsersMoreCollector(vm))
                    }
                    LazyColumn(state = state) {
                        items(
                            list.size, key = SearchUsersListKey({ (it as UpUser).mid }, list),
                            contentType = SearchUsersListContentType(SearchUsersListNullContentType, list),
                        ) { SearchUsersListItem(list, nav)(this, it) }
                    }
                }
            }
            else -> SearchSection(vm.liveLoading && vm.lives.isEmpty(), vm.liveError) {
                // Live rooms use 360 dp cells in landscape; both branches key by roomId and use
                // the same MoreLivesCollector trigger.
                val list = vm.lives
                if (isLandscape()) {
                    val state = rememberLazyGridState()
                    LaunchedEffect(state, vm) {
                        snapshotFlow { vm.lives.isNotEmpty() && state.lastVisible() >= vm.lives.size - 4 }.collect(MoreLivesCollector(vm))
                    }
                    LazyVerticalGrid(GridCells.Adaptive(360.dp), state = state) {
                        items(
                            list.size, key = SearchLivesKey({ it.roomId }, list),
                            span = SearchLivesSpan({ GridItemSpan(1) }, list),
                            contentType = SearchLivesContentType(SearchLivesNullContentType, list),
                        ) { SearchLivesItemContent(list, nav)(this, it) }
                    }
                } else {
                    val state = rememberLazyListState()
                    LaunchedEffect(state, vm) {
                        snapshotFlow { vm.lives.isNotEmpty() && state.lastVisible() >= vm.lives.size - 4 }.collect(MoreLivesCollector(vm))
                    }
                    LazyColumn(state = state) {
                        items(
                            list.size, key = SearchLivesKey({ it.roomId }, list),
                            contentType = SearchLivesContentType(SearchLivesListNullContentType, list),
                        ) { SearchLivesItem(list, nav)(this, it) }
                    }
                }
            }
        }
    }
}

/** A search result section: the spinner while its first page loads, its error, else its results. */
@Composable
private fun SearchSection(loading: Boolean, error: String?, results: @Composable () -> Unit) {
    // Loading wins over error, and results() is composed only when neither applies.
    when {
        loading -> LoadingIndicator()
        error != null -> Text(error, Modifier.padding(16.dp), color = Color.White.copy(0.6f))
        else -> results()
    }
}
