/*
 * User record in which sign and fans default to empty text and following defaults to null.
 */
package com.selrovia.app

data class UpUser(val mid: Long, val name: String, val face: String, val sign: String = "", val fans: String = "", val following: Boolean? = null)
