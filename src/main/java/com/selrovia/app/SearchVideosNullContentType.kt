package com.selrovia.app

// Default content type for the video result grid: every item has none
object SearchVideosNullContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all cells in one shared content type.
     */
    override fun invoke(item: Any?) = null
}
