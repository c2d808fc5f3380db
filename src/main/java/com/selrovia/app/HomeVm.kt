/*
 * Keeps the selected tab index as Compose state in a ViewModel, starting at zero.
 */
package com.selrovia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class HomeVm: ViewModel()
{
    var tab by mutableIntStateOf(0)
}
