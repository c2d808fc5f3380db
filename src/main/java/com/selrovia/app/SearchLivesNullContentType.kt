package com.selrovia.app

// Default content type for the live result grid: every item has none
object SearchLivesNullContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all rows in one shared content type.
     */
    override fun invoke(item: Any?) = null
}
