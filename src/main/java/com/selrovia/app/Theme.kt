package com.selrovia.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The accent: the pink of the captcha page's button. */
val Pink = Color(0xFFFB7299)

/** The dark background of every screen. */
val bg = Color(0xFF16161A)

@Composable
fun SelroViaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Pink, background = bg, surface = bg),
        content = content,
    )
}
