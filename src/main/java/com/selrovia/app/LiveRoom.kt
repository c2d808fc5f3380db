/*
 * Immutable room record; online defaults to empty and living to true.
 */
package com.selrovia.app

data class LiveRoom(val roomId: Long, val title: String, val uname: String, val face: String, val cover: String, val online: String = "", val living: Boolean = true)
