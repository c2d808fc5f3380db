/*
 * Keeps the user's favorite folders as Compose state, loading them on creation; create, rename and
 * delete each call the repository and then reload the whole list, while their failures go to toast
 * rather than error.
 */
package com.selrovia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class FavoritesVm(private val repo: BiliRepository) : ViewModel() {
    var folders by mutableStateOf<List<FavFolder>>(emptyList())
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null)

    init { reload() }

    fun reload() {
        viewModelScope.launch {
            // Clears any earlier error so that a successful reload hides it.
            loading = true; error = null
            try { folders = repo.favoriteFolders() } catch (e: Exception) { error = e.message }
            loading = false
        }
    }

    fun create(title: String) {
        viewModelScope.launch {
            // reload runs only when the repository call did not throw, and its own failure lands
            // in error, not toast.
            try { repo.createFavFolder(title); reload() } catch (e: Exception) { toast = e.message }
        }
    }
    fun rename(id: Long, title: String) {
        viewModelScope.launch {
            try { repo.renameFavFolder(id, title); reload() } catch (e: Exception) { toast = e.message }
        }
    }
    fun delete(id: Long) {
        viewModelScope.launch {
            try { repo.deleteFavFolder(id); reload() } catch (e: Exception) { toast = e.message }
        }
    }
}
