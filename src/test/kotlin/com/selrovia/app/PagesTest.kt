/*
 * Exercises the uploader, followings and favourites pages. It checks paging, sorting, navigation
 * and the changes each page writes back through the repo. Pages are reached by navigating directly
 * or by show, and their view models are read to wait for item counts. Repo calls run with
 * runBlocking to set up or confirm server-side state.
 */
package com.selrovia.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PagesTest : ScreenTest() {
    @Test fun uploaderPageSortsLoadsMoreOpensAVideoAndUnfollows() {
        show("home")
        // Following uploader 2003 first makes the page show 已关注, which the test later taps to
        // unfollow.
        runBlocking { repo.modifyRelation(2003, 1) }
        rule.runOnUiThread { nav.navigate("up/2003") }
        waitFor("什么都拍")
        val vm = vm<UpVm>("up/{mid}")
        Stub.await { vm.items.size == 30 }
        // The default order puts 日常 第61天 first; 最早 below reverses it so 日常 第1天 leads.
        assertEquals("日常 第61天", vm.items.first().title)
        // Index 30 lies just past the first 30 items, so scrolling there loads a second page of
        // 30.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(30)
        Stub.await { vm.items.size == 60 }
        // The list is scrolled back to the top so the sort tabs are on screen before 最早 is tapped.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        tap("最早")
        Stub.await { vm.items.firstOrNull()?.title == "日常 第1天" }
        tap("日常 第1天")
        assertEquals("BV1day000001" to 1, args.getString("bvid") to args.getInt("followed"))
        back()
        tap("已关注")
        Stub.await { !has("已关注") }
        // relationAttr 0 confirms that the unfollow reached the server and not only the screen.
        assertEquals(0, runBlocking { repo.relationAttr(2003) })
    }

    @Test fun followingsListsTheFollowedWithMoreAndOpenAnUploader() {
        show("followings")
        waitFor("猫猫研究所")
        val vm = vm<FollowingsVm>("followings")
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(49)
        // Scrolling to index 49 triggers load-more until 57 followings are held, so index 56 can
        // then be scrolled to and tapped.
        Stub.await { vm.items.size == 57 }
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(56)
        tap("路人UP 55")
        assertEquals("up/{mid}" to "3055", route to args.getString("mid"))
    }

    @Test fun favouritesCreateRenameDeleteAndOpenAFolderWithMore() {
        show("favorites")
        waitFor("做饭")
        tap("新建收藏夹")
        rule.onNode(hasSetTextAction()).performTextInput("周末")
        tap("确定")
        waitFor("周末")
        // The rename and delete buttons of 做饭's row, in that order.
        val buttons = rule.onNode(hasText("做饭") and hasClickAction()).onChildren().filter(hasClickAction())
        buttons[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("家常菜")
        tap("确定")
        waitFor("家常菜")
        // Index 1 of the renamed row's clickable children is its delete button, and 删除 then
        // confirms the deletion.
        rule.onNode(hasText("家常菜") and hasClickAction()).onChildren().filter(hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
        tap("删除")
        Stub.await { !has("家常菜") }
        // The new 周末 folder follows the existing ones and 家常菜 is gone from the server's list.
        assertEquals(listOf("默认收藏夹", "日常合集", "周末"), runBlocking { repo.favoriteFolders() }.map { it.title })
        // The default folder can be renamed but not deleted.
        rule.onNode(hasText("默认收藏夹") and hasClickAction()).onChildren().filter(hasClickAction()).assertCountEquals(1)
        tap("日常合集")
        assertEquals("favorites/{id}" to 9003L, route to args.getLong("id"))
        val vm = vm<FavoriteDetailVm>("favorites/{id}")
        // A folder page holds 20 items, and scrolling to index 19 loads the next 20.
        Stub.await { vm.items.size == 20 }
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        Stub.await { vm.items.size == 40 }
        tap(vm.items[19].title)
        assertEquals("player/{bvid}?followed={followed}" to vm.items[19].bvid, route to args.getString("bvid"))
    }
}
