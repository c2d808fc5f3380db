/*
 * Base class for screen tests that run on a plain ComponentActivity showing the app theme around
 * Routes. Routes is a NavHost whose controller is kept in nav so tests can read the route and its
 * arguments. show() resets the server data, optionally signed out, and sets the content; every
 * other helper assumes show() has run. The helpers wait for text, click through semantics, pop
 * back, fetch a back stack entry's ViewModel and walk every window's views, including dialogs.
 */
package com.selrovia.app

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The screens as the app makes them: SelroViaApp's repository (pointed at the stand-in), each screen's
 * own ViewModel factory, and MainActivity's routes in a NavHost whose controller the test reads. The
 * player route only shows its arguments; the player has its own tests. A landscape tablet.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
abstract class ScreenTest {
    /**
     * A plain ComponentActivity, so the routes come from Routes below instead of MainActivity's
     * own content.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Assigned during composition in show(), so reading route, args, back or vm before show()
     * fails.
     */
    lateinit var nav: NavHostController
    /**
     * Read from the SelroViaApp instance on each access, so it follows whatever state Stub.reset
     * has just put into the session.
     */
    val repo: BiliRepository get() = ApplicationProvider.getApplicationContext<SelroViaApp>().repo
    /**
     * Waits for idle first so a navigation just triggered has landed. The result is the
     * destination's route pattern, such as up/{mid}, not the filled-in path.
     */
    val route: String? get() { rule.waitForIdle(); return nav.currentBackStackEntry?.destination?.route }
    /**
     * Throws when nothing is on the back stack or the entry has no arguments.
     */
    val args get() = nav.currentBackStackEntry?.arguments!!

    companion object {
        /**
         * Starts the server and sets selrovia.api.base before the application builds its
         * repository.
         */
        @JvmStatic @BeforeClass fun server() { Stub.server }
    }

    /**
     * Must run before any helper that reads nav. signedIn false stores an empty cookie, so
     * login-gated screens see a signed-out session.
     */
    fun show(start: String, signedIn: Boolean = true) {
        Stub.reset(repo, signedIn)
        rule.setContent { SelroViaTheme { nav = rememberNavController(); Routes(nav, start) } }
    }

    /**
     * Matches on substring, so a fragment of a longer label is enough.
     */
    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String) = Stub.await { has(text) }
    /** Runs the click of the [index]th node showing [text], once it shows. */
    fun tap(text: String, index: Int = 0) {
        // Waits until at least index + 1 nodes show the exact text, so a list still loading does
        // not make the index miss.
        Stub.await { rule.onAllNodesWithText(text).fetchSemanticsNodes().size > index }
        // Invokes the OnClick action directly, so the tap works even when the node is scrolled off
        // or covered by other UI.
        rule.onAllNodesWithText(text)[index].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    fun back() = rule.runOnUiThread { nav.popBackStack() }
    /**
     * Returns the ViewModel held by the back stack entry for that route pattern, under key when
     * one is given and under the class default otherwise. getBackStackEntry throws if the route is
     * not on the stack.
     */
    inline fun <reified V : ViewModel> vm(route: String, key: String? = null): V =
        ViewModelProvider(nav.getBackStackEntry(route)).let { if (key == null) it[V::class.java] else it[key, V::class.java] }

    /** The views of every window (dialogs included), depth first. */
    fun views(): List<View> {
        // Depth-first: each view comes before its children, and children are visited in index
        // order.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        rule.waitForIdle()
        // Takes the root view of every window the WindowManagerGlobal holds, so dialog and popup
        // windows are searched along with the activity's own.
        return WindowManagerGlobal.getInstance().windowViews.flatMap { all(it) }
    }
}

@Composable
private fun Routes(nav: NavHostController, start: String) {
    NavHost(navController = nav, startDestination = start) {
        // After login the login entry is popped inclusively, so back from home does not return to
        // the login screen.
        composable("login") { LoginScreen(onLoggedIn = { nav.navigate("home") { popUpTo("login") { inclusive = true } } }) }
        composable("home") { HomeScreen(nav, onLoggedOut = { nav.navigate("login") { popUpTo("home") { inclusive = true } } }) }
        // followed is an Int argument defaulting to 0, so a path without ?followed= still matches
        // this route.
        composable("player/{bvid}?followed={followed}",
            arguments = listOf(navArgument("bvid") { type = NavType.StringType }, navArgument("followed") { type = NavType.IntType; defaultValue = 0 })) {
            Text("player")
        }
        // roomId is declared LongType, so getLong reads it directly and the !! assumes the
        // argument is always present.
        composable("live/{roomId}", arguments = listOf(navArgument("roomId") { type = NavType.LongType })) { e ->
            LiveScreen(e.arguments!!.getLong("roomId"), nav)
        }
        // mid stays a String, and a missing value becomes an empty string rather than null.
        composable("up/{mid}", arguments = listOf(navArgument("mid") { type = NavType.StringType })) { e ->
            UpScreen(e.arguments?.getString("mid").orEmpty(), nav)
        }
        composable("followings") { FollowingsScreen(nav) }
        composable("favorites") { FavoritesScreen(nav) }
        composable("favorites/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
            FavoriteDetailScreen(e.arguments!!.getLong("id"), nav)
        }
    }
}
