package com.selrovia.app

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerScreen17Collector(private val vm: PlayerVm): FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only true triggers a comment load; false emissions are ignored.
        if (value) vm.loadComments(false)
    }
}
