package com.selrovia.app

internal object SearchLivesDefaultKey : (LiveRoom) -> Any? {
    /**
     * Supplies no key for any room, so none is used.
     */
    override fun invoke(room: LiveRoom): Any? {
        return null
    }
}
