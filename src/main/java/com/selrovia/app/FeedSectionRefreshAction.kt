/*
 * Same behaviour as FeedPageRefreshAction: each call invokes refresh() on the given FeedVm.
 */
package com.selrovia.app

internal class FeedSectionRefreshAction(private val vm: FeedVm) : () -> Unit {
    override fun invoke() { vm.refresh() }
}
