package com.selrovia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Login state as the player reads it: the repository's session, confirmed by the server. */
object BiliAuth {
    lateinit var repo: BiliRepository
    private var confirmed: Boolean? = null

    val isLoggedIn: Boolean get() = confirmed ?: repo.session.cookie.isNotBlank()

    suspend fun refreshUserStatus() {
        confirmed = withContext(Dispatchers.IO) { runCatching { repo.isLoggedIn() }.getOrNull() }
    }
}
