package com.selrovia.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Login state as the player reads it: the repository's session, confirmed by the server. */
object BiliAuth {
    lateinit var repo: BiliRepository
    private var confirmed: Boolean? = null
    /** The server's answers by uploader mid, as Compose state; a mid's answer is dropped while it is asked again. */
    private val following = mutableStateMapOf<Long, Boolean>()
    /** The answer while the server's is not in: the followed flag of the player's route. */
    var routeFollowed = false

    val isLoggedIn: Boolean get() = confirmed ?: repo.session.cookie.isNotBlank()

    fun isFollowing(mid: Long): Boolean = following[mid] ?: routeFollowed

    suspend fun refreshUserStatus() {
        confirmed = withContext(Dispatchers.IO) { runCatching { repo.isLoggedIn() }.getOrNull() }
    }

    /** Asks the server whether the signed-in user follows mid; on failure the route's flag stays the answer. */
    suspend fun refreshFollowing(mid: Long) {
        following.remove(mid)
        runCatching { repo.follows(mid) }.onSuccess { following[mid] = it }
    }
}
