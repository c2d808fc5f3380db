package com.selrovia.app

/**
 * Content-type function that gives every quality entry the same null type.
 */
internal object QualityItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
