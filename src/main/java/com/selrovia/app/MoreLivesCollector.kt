/*
 * Calls the view model's moreLives each time a true value is collected, and ignores false values.
 */
package com.selrovia.app

import kotlinx.coroutines.flow.FlowCollector

internal class MoreLivesCollector(
    private val vm: SearchVm
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            vm.moreLives()
        }
    }
}
