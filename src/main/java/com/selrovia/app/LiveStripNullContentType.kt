package com.selrovia.app

/**
 * Gives every room the same null content type.
 */
internal object LiveStripNullContentType : (LiveRoom) -> Any? {
    override fun invoke(room: LiveRoom): Any? {
        return null
    }
}
