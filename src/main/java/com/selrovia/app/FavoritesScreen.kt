package com.selrovia.app

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

/** The favourite folders, with create, rename and delete. */
@Composable
fun FavoritesScreen(nav: NavController) {
    val context = LocalContext.current
    val repo = context.repo()
    val vm: FavoritesVm = viewModel(factory = factoryOf { FavoritesVm(repo) })
    val titleDraft = remember { mutableStateOf("") }
    val editor = remember { mutableStateOf<FavFolder?>(null) }
    val deleting = remember { mutableStateOf<FavFolder?>(null) }
    var creating by remember { mutableStateOf(false) }
    LaunchedEffect(vm.toast) {
        vm.toast?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); vm.toast = null }
    }
    Scaffold(topBar = { BackBar("我的收藏", nav) }) { padding ->
        Column(Modifier.padding(padding)) {
            TextButton(onClick = { titleDraft.value = ""; creating = true }) { Text("新建收藏夹") }
            val folders = vm.folders
            when {
                vm.loading && folders.isEmpty() -> LoadingIndicator()
                vm.error != null -> Column(Modifier.padding(16.dp)) {
                    Text(vm.error.orEmpty(), color = Color.White.copy(0.6f))
                    TextButton(onClick = remember(vm) { FavoritesReloadAction(vm) }) { Text("重试") }
                }
                else -> LazyColumn {
                    items(
                        folders.size, key = FavoritesItemKey({ (it as FavFolder).id }, folders),
                        contentType = FavoritesItemContentType(FavoritesNullContentType, folders),
                    ) { FavoritesItemContent(folders, it, nav, titleDraft, editor, deleting) }
                }
            }
        }
    }
    if (creating) TitleDialog("新建收藏夹", titleDraft, { creating = false }) { vm.create(it); creating = false }
    editor.value?.let { f ->
        TitleDialog("重命名收藏夹", titleDraft, { editor.value = null }) { vm.rename(f.id, it); editor.value = null }
    }
    deleting.value?.let { f ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("删除收藏夹") },
            text = { Text("删除「${f.title}」？") },
            confirmButton = { TextButton(onClick = { vm.delete(f.id); deleting.value = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("取消") } },
        )
    }
}

/** A dialog that edits a folder title in draft and hands it to onConfirm. */
@Composable
private fun TitleDialog(title: String, draft: MutableState<String>, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(draft.value, { draft.value = it }, label = { Text("标题") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(draft.value.trim()) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** The videos of one favourite folder. */
@Composable
fun FavoriteDetailScreen(id: Long, nav: NavController) {
    val repo = LocalContext.current.repo()
    val vm: FavoriteDetailVm = viewModel(factory = factoryOf { FavoriteDetailVm(repo, id) })
    val state = rememberLazyGridState()
    LaunchedEffect(state, vm) { snapshotFlow { state.lastVisible() }.collect(FavoriteDetailLoadMoreCollector(vm)) }
    Scaffold(topBar = { BackBar("收藏夹", nav) }) { padding ->
        Box(Modifier.padding(padding)) {
            val list = vm.items
            LazyVerticalGrid(GridCells.Adaptive(240.dp), state = state) {
                items(
                    list.size, key = FavoriteDetailItemKey({ (it as VideoItem).bvid }, list),
                    span = FavoriteDetailItemSpan({ _, _ -> GridItemSpan(1) }, list),
                    contentType = FavoriteDetailItemContentType(FavoriteDetailNullContentType, list),
                ) { with(FavoriteDetailGridItem(list, nav)) { Content(it) } }
                if (vm.loading) item(span = { GridItemSpan(maxLineSpan) }) { LoadingIndicator() }
                vm.error?.let { item(span = { GridItemSpan(maxLineSpan) }) { Text(it, color = Color.White.copy(0.6f)) } }
            }
        }
    }
}
