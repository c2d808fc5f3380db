package com.selrovia.app

internal object SearchLivesListNullContentType : (LiveRoom) -> Any? {
    /**
     * Gives every room the same null content type.
     */
    override fun invoke(room: LiveRoom): Any? {
        return null
    }
}
