package com.selrovia.app

import kotlinx.coroutines.flow.FlowCollector

// Requests the next page once the visible index comes within four items of the end.
internal class FeedPageLoadMoreCollector(private val vm: FeedVm) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items, indices 16 and up trigger; every such emit calls loadMore again.
        if (value >= vm.items.size - 4) vm.loadMore()
    }
}
