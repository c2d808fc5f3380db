/*
 * Drives the home screen through its feed, search, retry and sign-out flows, and checks each tap
 * by the navigation route and arguments it leaves behind. Screens are shown and tapped through
 * ScreenTest helpers, and Stub supplies the server data and the waiting. The search helper is
 * shared by the search test and the portrait test. uploaderAndRoomTabsOpenTheirPages expects the
 * 日常 results to be on screen already.
 */
package com.selrovia.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class HomeScreenTest : ScreenTest() {
    @Test fun feedShowsFollowedVideosLoadsMoreAndOpensPlayerUploaderAndLiveRoom() {
        show("home")
        // The first page holds three videos, all on screen, so the fourth comes by load-more.
        waitFor("红烧肉的做法")
        tap("猫咪第一次见雪")
        assertEquals("player/{bvid}?followed={followed}", route)
        // A video from the followed feed carries followed=1 into the player route, next to its
        // bvid.
        assertEquals("BV1cat000001" to 1, args.getString("bvid") to args.getInt("followed"))
        back()
        tap("厨房小记")
        assertEquals("up/{mid}" to "2002", route to args.getString("mid"))
        back()
        // The live strip comes first: the followed rooms that are live.
        tap("猫猫研究所", 0)
        assertEquals("live/{roomId}" to 5001L, route to args.getLong("roomId"))
    }

    private fun search(keyword: String) {
        tap("搜索")
        // A blank keyword skips typing entirely, so the field is left as it was.
        if (keyword.isNotEmpty()) rule.onNode(hasSetTextAction()).performTextInput(keyword)
        // The first node labelled 搜索 is clicked through its semantics action, which submits
        // whatever the field now holds.
        rule.onAllNodesWithText("搜索").onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun searchGivesVideosUploadersAndRoomsWithMoreAndOpensThem() {
        show("home")
        search("日常")
        val vm = vm<SearchVm>("home")
        // The first result page brings 20 videos. Scrolling to its last index, 19, triggers
        // load-more, which must grow the list to 40.
        Stub.await { vm.videos.size == 20 }
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        Stub.await { vm.videos.size == 40 }
        // Index 19 is the last video of the first page, so opening it shows that earlier items
        // still work after load-more.
        val first = vm.videos[19]
        tap(first.title)
        assertEquals("player/{bvid}?followed={followed}" to first.bvid, route to args.getString("bvid"))
        back()
        uploaderAndRoomTabsOpenTheirPages()
    }

    /** The search's 日常 results: the uploader tab opens the uploader page, the live tab the room. */
    private fun uploaderAndRoomTabsOpenTheirPages() {
        tap("UP主")
        tap("日常记录员")
        assertEquals("up/{mid}" to "2003", route to args.getString("mid"))
        back()
        tap("直播")
        tap("日常直播")
        assertEquals("live/{roomId}" to 5003L, route to args.getLong("roomId"))
    }

    @Test fun feedErrorOffersARetry() {
        show("home", signedIn = false)
        waitFor("重试")
        // The signed-out start makes the feed fail and show 重试. Stub.reset(repo) restores the
        // state the feed loads under, so the retry can succeed.
        Stub.reset(repo)
        tap("重试")
        waitFor("猫咪第一次见雪")
    }

    /** A portrait screen shows the list forms, whose taps open the same routes. */
    @Test @Config(qualifiers = "w800dp-h1280dp-port")
    fun portraitListsOpenThePlayerUploaderAndRoom() {
        show("home")
        waitFor("猫咪第一次见雪")
        tap("猫咪第一次见雪")
        assertEquals("BV1cat000001" to 1, args.getString("bvid") to args.getInt("followed"))
        back()
        search("日常")
        uploaderAndRoomTabsOpenTheirPages()
    }

    @Test fun blankKeywordSearchesNothing() {
        show("home")
        search("  ")
        // waitForIdle gives any request the blank search might launch time to happen before the
        // server log is checked.
        rule.waitForIdle()
        // A whitespace-only keyword must never reach the search endpoint.
        assertFalse(Stub.server.saw("/x/web-interface/wbi/search/type"))
    }

    @Test fun logOutClearsTheSessionAndReturnsToLogin() {
        show("home")
        waitFor("猫咪第一次见雪")
        tap("退出登录")
        assertEquals("login", route)
        // Logging out empties the session cookie and lands on the login route, whose SMS form then
        // appears.
        assertTrue(repo.session.cookie.isEmpty())
        waitFor("短信登录")
    }
}
