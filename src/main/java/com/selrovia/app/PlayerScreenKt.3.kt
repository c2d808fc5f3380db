package com.selrovia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

// Danmaku settings: on/off toggle, opacity, display area, font size, speed and the shown danmaku types.
@Composable
private fun DanmakuSettingsPane(
    danmakuOn: Boolean,
    prefs: DanmakuPrefs,
    onToggle: () -> Unit,
    onPrefsChange: (DanmakuPrefs) -> Unit,
) {
    // The two padding calls add up, giving 32dp at the bottom (8 + 24).
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .padding(bottom = 24.dp)
    ) {
        Text("弹幕设置", color = Color.White, fontSize = 16.sp)
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("显示弹幕", modifier = Modifier.weight(1f), color = Color.White)
            TextButton(onClick = onToggle) {
                Text(
                    if (danmakuOn) "开" else "关",
                    color = if (danmakuOn) Pink else Color.White.copy(alpha = 0.6f),
                )
            }
        }

        // toInt truncates, so an opacity of 0.559 reads "55%".
        Text(
            "不透明度 ${(prefs.opacity * 100).toInt()}%",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
        // Nothing is held here: each change hands a new copy of prefs to onPrefsChange, and the
        // slider only moves once the caller passes that copy back. The lower bound of 0.1 means
        // this control never makes danmaku fully transparent.
        Slider(
            value = prefs.opacity,
            onValueChange = { onPrefsChange(prefs.copy(opacity = it)) },
            valueRange = 0.1f..1f,
        )

        Text("显示区域", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((value, label) in listOf(0.25f to "1/4", 0.5f to "半屏", 0.75f to "3/4", 1f to "全屏")) {
                FilterChip(
                    selected = abs(prefs.area - value) < 0.01f,
                    onClick = { onPrefsChange(prefs.copy(area = value)) },
                    label = { Text(label) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // "%.0f" rounds instead, so a scale of 0.999 reads "100%".
        Text(
            "字号 ${"%.0f".format(prefs.fontScale * 100)}%",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
        Slider(
            value = prefs.fontScale,
            onValueChange = { onPrefsChange(prefs.copy(fontScale = it)) },
            valueRange = 0.7f..1.6f,
        )

        // A speed of 1.04 reads "1.0x".
        Text(
            "速度 ${"%.1f".format(prefs.speed)}x",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
        Slider(
            value = prefs.speed,
            onValueChange = { onPrefsChange(prefs.copy(speed = it)) },
            valueRange = 0.5f..2f,
        )

        Text("屏蔽类型", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        // A selected chip means that danmaku type is shown, and each tap flips only its own flag.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = prefs.showScroll,
                onClick = { onPrefsChange(prefs.copy(showScroll = !prefs.showScroll)) },
                label = { Text("滚动") },
            )
            FilterChip(
                selected = prefs.showTop,
                onClick = { onPrefsChange(prefs.copy(showTop = !prefs.showTop)) },
                label = { Text("顶部") },
            )
            FilterChip(
                selected = prefs.showBottom,
                onClick = { onPrefsChange(prefs.copy(showBottom = !prefs.showBottom)) },
                label = { Text("底部") },
            )
        }
    }
}
