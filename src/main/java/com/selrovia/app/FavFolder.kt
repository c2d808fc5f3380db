package com.selrovia.app

data class FavFolder(
    val id: Long,
    val title: String,
    val cover: String,
    val count: Int,
    val attr: Int = 0
) {
    /**
     * The second bit of attr is clear only for the default folder, whatever its title.
     */
    val isDefault: Boolean get() = (attr and 2) == 0
}
