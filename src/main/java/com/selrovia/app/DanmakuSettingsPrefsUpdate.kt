/*
 * Forwards each new DanmakuPrefs value to the view model's updateDanmakuPrefs.
 */
package com.selrovia.app

internal class DanmakuSettingsPrefsUpdate(private val vm: PlayerVm): (DanmakuPrefs) -> Unit {
    override fun invoke(prefs: DanmakuPrefs) {
        vm.updateDanmakuPrefs(prefs)
    }
}
