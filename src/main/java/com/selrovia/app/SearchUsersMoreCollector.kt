package com.selrovia.app

import kotlinx.coroutines.flow.FlowCollector

// Loads the next page of users when the flow signals the end of the list
internal class SearchUsersMoreCollector(private val vm: SearchVm) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False emissions are ignored; each true emission requests one more page.
        if (value) vm.moreUsers()
    }
}
