/*
 * Carries the three values a solved captcha yields to the success callback.
 */
package com.selrovia.app

data class GeetestResult(val validate: String, val seccode: String, val challenge: String)
