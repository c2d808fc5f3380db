/*
 * Immutable value holding a play url with title, uname and face strings.
 */
package com.selrovia.app

data class LivePlay(val url: String, val title: String, val uname: String, val face: String)
