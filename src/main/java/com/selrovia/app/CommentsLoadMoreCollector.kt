/*
 * On each true emission, calls loadComments(false) on the view model; false emissions are ignored.
 */
package com.selrovia.app

import kotlinx.coroutines.flow.FlowCollector

internal class CommentsLoadMoreCollector(private val vm: PlayerVm): FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) vm.loadComments(false)
    }
}
