/*
 * Exception that carries only a message, with no cause attached.
 */
package com.selrovia.app

class BiliException(message: String) : Exception(message)
