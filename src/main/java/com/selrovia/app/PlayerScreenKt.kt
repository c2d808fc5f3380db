package com.selrovia.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

// This file holds part of the PlayerScreen top bar code: the action buttons for
// danmaku, settings, quality selection, download and the folder list.
@Composable
fun PlayerScreen(
    vm: PlayerVm,
) {
    var foldersOpen by remember { mutableStateOf(false) }
    var qualityMenuOpen by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }

    // Local to PlayerScreen so the actions can set the screen's remembered open flags directly.
    @Composable
    fun RowScope.PlayerTopBarActions(
        vm: PlayerVm,
        downloading: Boolean,
        context: android.content.Context,
        storageLauncher: ManagedActivityResultLauncher<String, Boolean>,
        notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
        ready: PlayReady?,
        source: String
    ) {
        TextButton(
            onClick = vm::toggleDanmaku
        ) {
            Text(
                if (vm.danmakuOn) "弹幕开" else "弹幕关",
                color = if (vm.danmakuOn) pink else Color.White.copy(alpha = 0.6f)
            )
        }
        IconButton(onClick = { settingsOpen = true }) {
            moreIcon()
        }
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { qualityMenuOpen = true }) {
                // Falls back to "清晰度" when nothing is ready yet or the current quality is not
                // among the offered pairs.
                val qText = ready?.qualities?.firstOrNull { it.first == ready.quality }?.second ?: "清晰度"
                Text(qText, color = Color.White)
            }
            DropdownMenu(
                expanded = qualityMenuOpen,
                onDismissRequest = { qualityMenuOpen = false }
            ) {
                (ready?.qualities ?: emptyList()).forEach { (qn, desc) ->
                    DropdownMenuItem(
                        text = { Text(desc) },
                        onClick = {
                            qualityMenuOpen = false
                            vm.load(ready?.cid, qn)
                        }
                    )
                }
            }
        }
        // While a download runs, a tap only sets the cancel flag. Otherwise each tap asks for at
        // most one missing permission and does not start the download in that tap. Storage is
        // asked for only on API 28 and below, and notifications only on API 33 and up.
        IconButton(onClick = {
            if (downloading) {
                VideoDownloads.cancelRequested = true
            } else if (android.os.Build.VERSION.SDK_INT <= 28 &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                storageLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else if (android.os.Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                beginDownload(ready, vm, context, source)
            }
        }) {
            // The spinner replaces the icon for as long as downloading is true, and the same
            // button then acts as cancel.
            if (downloading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = pink,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Outlined.Download,
                    contentDescription = "下载",
                    tint = Color.White
                )
            }
        }
        // Folders are requested before the list opens so loading starts as it appears.
        IconButton(onClick = {
            vm.loadFolders()
            foldersOpen = true
        }) { folderIcon() }
    }
}
