package com.selrovia.app

data class FavFolder(
    val id: Long,
    val title: String,
    val cover: String,
    val count: Int,
    val attr: Int = 0
) {
    /**
     * Only an exact title match counts; id and attr are never consulted.
     */
    val isDefault: Boolean get() = title == "默认收藏夹"
}
