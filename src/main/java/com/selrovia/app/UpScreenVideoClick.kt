/*
 * Click handler that opens the player route for a non-blank bvid, passing followed as 1 or 0 from
 * vm.following.
 */
package com.selrovia.app

import androidx.navigation.NavController

internal class UpScreenVideoClick(private val item: VideoItem, private val nav: NavController, private val vm: UpVm): () -> Unit
{
    override fun invoke()
    {
        if(item.bvid.isNotBlank()) nav.navigate("player/${item.bvid}?followed=${if(vm.following) 1 else 0}")
    }
}
