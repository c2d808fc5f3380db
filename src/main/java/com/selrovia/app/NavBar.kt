/*
 * Builds the bottom navigation bar: rememberNavBar fixes three destinations and the selected index
 * for the route, and NavBottomNavigation draws them.
 */
package com.selrovia.app

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

/** The app's top-level destinations (route to label) and the one selected, if any. */
class NavBar(val destinations: List<Pair<String, String>>, val selected: Int?, val showLabels: Boolean)

@Composable
fun rememberNavBar(controller: NavController, landscape: Boolean, route: String, selectedOf: (String) -> Int?): NavBar =
    remember(landscape, route) {
        /**
         * Rebuilt only when orientation or route changes; selectedOf returning null leaves no item
         * selected.
         */
        NavBar(listOf("home" to "首页", "followings" to "关注", "favorites" to "收藏"), selectedOf(route), !landscape)
    }

@Composable
fun NavBottomNavigation(controller: NavController, bar: NavBar) {
    NavigationBar {
        // popUpTo("home") with launchSingleTop keeps one copy per destination above home; in
        // landscape only the selected item shows its label.
        bar.destinations.forEachIndexed { index, (route, label) ->
            NavigationBarItem(
                selected = bar.selected == index,
                onClick = { controller.navigate(route) { popUpTo("home"); launchSingleTop = true } },
                icon = { Text(label.take(1)) },
                label = { Text(label) },
                alwaysShowLabel = bar.showLabels,
            )
        }
    }
}
