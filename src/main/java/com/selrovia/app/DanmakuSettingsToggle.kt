/*
 * Callback that toggles danmaku on the view model each time it runs.
 */
package com.selrovia.app

internal class DanmakuSettingsToggle(private val vm: PlayerVm): () -> Unit {
    override fun invoke() {
        vm.toggleDanmaku()
    }
}
