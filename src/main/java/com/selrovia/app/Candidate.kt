/*
 * Pairs a URL with an integer score.
 */
package com.selrovia.app

internal data class Candidate(val url: String, val score: Int)
