/*
 * Disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.selrovia.app

import androidx.compose.runtime.DisposableEffectResult

internal class NoopDisposableEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
