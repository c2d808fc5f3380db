package com.selrovia.app

import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the emitted index gets within four items of the end.
internal class FavoriteDetailLoadMoreCollector(
    private val vm: FavoriteDetailVm
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items, indices 16 and up trigger loadMore; under four items, every index does.
        val threshold = vm.items.size - 4
        if (value >= threshold) vm.loadMore()
    }
}
