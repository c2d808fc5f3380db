package com.selrovia.app

/**
 * Supplies no key for any room, so none is used.
 */
internal object LiveStripDefaultKey : (LiveRoom) -> Any? {
    override fun invoke(room: LiveRoom): Any? {
        return null
    }
}
