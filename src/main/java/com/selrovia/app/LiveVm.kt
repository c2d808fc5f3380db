/*
 * Loads one live room's play data once, at creation, and exposes it with loading and error flags
 * as Compose state.
 */
package com.selrovia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class LiveVm(private val repo: BiliRepository, private val roomId: Long) : ViewModel() {
    var play by mutableStateOf<LivePlay?>(null)
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)

    init {
        viewModelScope.launch {
            loading = true; error = null
            // On failure play stays null and error takes the exception message, or a fixed
            // fallback text if it has none.
            try { play = repo.loadLive(roomId) } catch (e: Exception) { error = e.message ?: "直播加载失败" }
            loading = false
        }
    }
}
