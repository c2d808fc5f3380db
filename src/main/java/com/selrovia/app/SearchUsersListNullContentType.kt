package com.selrovia.app

// Default content type for the user result list: every item has none
object SearchUsersListNullContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all rows in one shared content type.
     */
    override fun invoke(item: Any?) = null
}
