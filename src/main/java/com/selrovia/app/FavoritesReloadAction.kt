/*
 * A callback that asks the favorites view model to reload when invoked.
 */
package com.selrovia.app

internal class FavoritesReloadAction(
    private val vm: FavoritesVm
) : () -> Unit {
    override fun invoke() = vm.reload()
}
