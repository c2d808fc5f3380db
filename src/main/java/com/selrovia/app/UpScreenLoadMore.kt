/*
 * Calls vm.loadMore when a collected index reaches items.size minus four; with 20 items, 16
 * triggers it.
 */
package com.selrovia.app

import kotlinx.coroutines.flow.FlowCollector

internal class UpScreenLoadMore(private val vm: UpVm): FlowCollector<Int>
{
    override suspend fun emit(value: Int)
    {
        if(value >= vm.items.size - 4) vm.loadMore()
    }
}
