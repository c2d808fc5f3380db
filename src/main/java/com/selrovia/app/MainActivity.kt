/*
 * Hosts the app's Compose content under SelroViaTheme and defines its navigation graph, which
 * starts at the login route. Parameterised routes read typed path or query arguments from the back
 * stack entry and hand them to the matching screen; every screen except login also receives the
 * nav controller.
 */
package com.selrovia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SelroViaTheme { SelroViaNav() } }
    }
}

@Composable
private fun SelroViaNav() {
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "login") {
        composable("login") {
            // Popping login inclusively leaves home alone on the back stack, so Back exits instead
            // of returning to login; logout does the reverse.
            LoginScreen(onLoggedIn = { nav.navigate("home") { popUpTo("login") { inclusive = true } } })
        }
        composable("home") {
            HomeScreen(nav, onLoggedOut = { nav.navigate("login") { popUpTo("home") { inclusive = true } } })
        }
        composable("player/{bvid}?followed={followed}",
            arguments = listOf(navArgument("bvid") { type = NavType.StringType }, navArgument("followed") { type = NavType.IntType; defaultValue = 0 })) { entry ->
            val bvid = entry.arguments?.getString("bvid").orEmpty()
            // Only followed=1 yields true; an omitted query uses the default 0 and so gives false.
            PlayerScreen(bvid, nav, followed = entry.arguments?.getInt("followed") == 1)
        }
        composable("live/{roomId}",
            arguments = listOf(navArgument("roomId") { type = NavType.LongType })) { entry ->
            val roomId = entry.arguments?.getLong("roomId") ?: 0L
            LiveScreen(roomId, nav)
        }
        composable("up/{mid}",
            arguments = listOf(navArgument("mid") { type = NavType.StringType })) { entry ->
            UpScreen(entry.arguments?.getString("mid").orEmpty(), nav)
        }
        composable("followings") {
            FollowingsScreen(nav)
        }
        composable("favorites") {
            FavoritesScreen(nav)
        }
        composable("favorites/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
            FavoriteDetailScreen(entry.arguments?.getLong("id") ?: 0L, nav)
        }
    }
}
