package com.selrovia.app

import kotlinx.coroutines.flow.FlowCollector

// Asks for the next page once the emitted index comes within four items of the end.
internal class FollowingsLoadMoreCollector(
    private val vm: FollowingsVm
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items, index 16 or above loads more; under four items, every index does.
        if (value >= vm.items.size - 4) vm.loadMore()
    }
}
