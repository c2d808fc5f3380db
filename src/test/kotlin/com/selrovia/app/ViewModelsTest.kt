/*
 * Exercises each ViewModel directly against the stub server, built on the app's repository. Tests
 * poll Stub.await, which idles the main looper, until loading settles, then check ViewModel state
 * and the server's recorded requests. They cover refused duplicate page loads, overlap removal
 * when server data shifts between pages, and stale answers dropped after a keyword or sort change.
 * They also cover SMS and QR sign-in, live stream choice, player data and subtitle conversion.
 */
package com.selrovia.app

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import kotlinx.coroutines.runBlocking
import com.selrovia.stub.Comment
import com.selrovia.stub.Video
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each ViewModel's job through BiliRepository, answered by the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ViewModelsTest {
    /**
     * Read from SelroViaApp on each access.
     */
    private val repo get() = ApplicationProvider.getApplicationContext<SelroViaApp>().repo()
    private val server get() = Stub.server

    /**
     * Every test starts from the data set, signed in.
     */
    @Before fun setUp() { Stub.reset(repo) }

    /**
     * Fetches a server helper endpoint directly, outside the app, and returns its data object. The
     * tests use it to solve a captcha and to drive QR scan states.
     */
    private fun stub(path: String) = JSONObject(URL(server.baseUrl + path).readText()).getJSONObject("data")

    /**
     * The first feed page has three videos, and the live strip lists only followed rooms that are
     * live. Two pages in all give five items, and refresh returns to the first three.
     */
    @Test fun feedPagesByOffsetWithTheLiveStrip() {
        val vm = FeedVm(repo)
        Stub.await { vm.items.isNotEmpty() && vm.lives.isNotEmpty() && !vm.loading }
        assertEquals(listOf("BV1cat000001", "BV1cat000002", "BV1cook00001"), vm.items.map { it.bvid })
        assertEquals("2001", vm.items[0].mid)
        assertEquals(listOf(5001L), vm.lives.map { it.roomId }) // 5002 is followed but not live
        vm.loadMore(); vm.loadMore() // the second call is refused while the first runs
        Stub.await { vm.items.size > 3 }
        Stub.await { !vm.hasMore }
        assertEquals(5, vm.items.size)
        // The next-page request with offset 10003 is sent exactly once, proving the second
        // loadMore was ignored.
        assertEquals(1, server.requests.count { it.query["offset"] == "10003" })
        vm.refresh()
        Stub.await { vm.items.size == 3 }
    }

    /**
     * A blank keyword starts no loading and sends no request. A real one fills all three tabs, and
     * videos then page in steps of 20.
     */
    @Test fun searchGivesEachTabAndLoadsMore() {
        val vm = SearchVm(repo)
        vm.keyword = "  "
        vm.search()
        assertFalse(vm.videoLoading || vm.userLoading || vm.liveLoading)
        assertFalse(server.saw("/x/web-interface/wbi/search/type"))
        vm.keyword = "日常"
        vm.search()
        Stub.await { !vm.videoLoading && !vm.userLoading && !vm.liveLoading }
        assertEquals(20, vm.videos.size)
        assertEquals(listOf(2003L), vm.users.map { it.mid })
        assertEquals(listOf(5003L), vm.lives.map { it.roomId })
        assertEquals("日常直播", vm.lives[0].title) // the keyword's highlight is stripped
        assertTrue(vm.videoMore)
        // A new, most played video moves every result one place down: page 2 repeats page 1's last.
        val first = server.site.videos.last()
        // The new video ranks first, so each later page starts one place earlier. Page 2 (new
        // ranks 21–40, old 20–39) repeats one item, giving 20 + 19 = 39. Page 3 adds 20 for 59,
        // and the last page adds 2 for 61, all distinct, over four video requests.
        server.site.videos += Video("BV1new", 1, first.mid, "日常 新", first.pubdate, 1000, 0, listOf(64), false, first.pages)
        vm.moreVideos(); vm.moreVideos() // the second call is refused while the first runs
        Stub.await { vm.videos.size == 39 }
        for (size in listOf(59, 61)) { vm.moreVideos(); Stub.await { vm.videos.size == size } }
        assertFalse(vm.videoMore)
        assertEquals(61, vm.videos.map { it.bvid }.distinct().size)
        assertEquals(4, server.requests.count { it.path == "/x/web-interface/wbi/search/type" && it.query["search_type"] == "video" })
    }

    /**
     * moreVideos uses the last submitted keyword, not the one being typed. awaitQueued lets that
     * page-2 answer arrive, and the new search discards it, so the recorded pages are page 1 and 2
     * of 日常, then 1 and 2 again.
     */
    @Test fun searchLoadsMoreOfTheSubmittedKeywordAndANewSearchDropsTheLoadStillRunning() {
        val vm = SearchVm(repo)
        vm.keyword = "日常"
        vm.search()
        Stub.await { !vm.videoLoading && !vm.userLoading && !vm.liveLoading }
        vm.keyword = "做饭" // typed, not submitted
        vm.moreVideos()
        Stub.awaitQueued()
        vm.keyword = "日常"
        vm.search()
        Stub.await { !vm.videoLoading }
        vm.moreVideos()
        Stub.await { vm.videos.size > 20 }
        val pages = server.requests.filter { it.path == "/x/web-interface/wbi/search/type" && it.query["search_type"] == "video" }
        assertEquals(listOf("日常" to "1", "日常" to "2", "日常" to "1", "日常" to "2"), pages.map { it.query["keyword"] to it.query["page"] })
    }

    @Test fun uploaderPageSortsPagesBackForOldestAndUnfollows() {
        // Uploader 2003 starts newest first, so the first item is its latest video.
        val vm = UpVm(repo, "2003")
        Stub.await { !vm.loading }
        assertEquals("日常记录员", vm.name)
        assertEquals("什么都拍", vm.sign)
        assertTrue(vm.face.startsWith("https://"))
        assertFalse(vm.following)
        assertEquals("日常 第61天", vm.items.first().title)
        // The sort changes while a page of the old sort is loading: that page is dropped and does
        // not end the new sort's load (held at the server meanwhile).
        vm.loadMore()
        Stub.awaitQueued()
        // Holding the server's lock keeps the Oldest request unanswered. idle() then runs only the
        // queued old-sort page, which must leave loading true and the list empty.
        synchronized(server) {
            vm.changeSort(UpSort.Oldest)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(vm.loading && vm.items.isEmpty())
        }
        Stub.await { !vm.loading }
        // 61 videos: page 3 holds the oldest one, shown first.
        assertEquals(listOf("日常 第1天"), vm.items.map { it.title })
        vm.loadMore()
        Stub.await { vm.items.size == 31 }
        assertEquals("日常 第2天", vm.items[1].title)
        vm.loadMore()
        Stub.await { vm.items.size == 61 }
        assertFalse(vm.hasMore)
        assertEquals("日常 第61天", vm.items.last().title)

        val followed = UpVm(repo, "2001")
        Stub.await { !followed.loading }
        assertTrue(followed.following)
        val following = mutableStateOf(true)
        // Called with a false state and following true. Afterwards following is false and 2001 has
        // left the server's follows.
        runBlocking { followButtonAction(repo, 2001, mutableStateOf(false), following) }
        assertFalse(following.value)
        assertFalse(2001L in server.site.follows)
    }

    /**
     * An unknown mid makes the API answer with an error message, and that message becomes the
     * error text verbatim.
     */
    @Test fun uploaderErrorBecomesErrorText() {
        val vm = UpVm(repo, "999")
        Stub.await { !vm.loading }
        assertEquals("啥都木有", vm.error)
    }

    /**
     * Followings load 50 per page, 57 in all. The repeated loadMore must not add a duplicate page.
     */
    @Test fun followingsLoadMore() {
        val vm = FollowingsVm(repo)
        Stub.await { !vm.loading }
        assertEquals(50, vm.items.size)
        assertEquals("猫猫研究所", vm.items[0].name)
        vm.loadMore(); vm.loadMore()
        Stub.await { vm.items.size > 50 }
        Stub.await { !vm.hasMore }
        assertEquals(57, vm.items.size)
    }

    /**
     * Signed out, the API's message is shown as the error.
     */
    @Test fun followingsSignedOutShowsTheApiMessage() {
        Stub.reset(repo, signedIn = false)
        val vm = FollowingsVm(repo)
        Stub.await { !vm.loading }
        assertEquals("账号未登录", vm.error)
    }

    /**
     * Folders are listed default first. Create, rename and delete each change the server's
     * folders. Deleting the default folder 9001 is refused, the server's message appears as a
     * toast, and the folder count stays at 3.
     */
    @Test fun favouriteFolderChangesReachTheServer() {
        val vm = FavoritesVm(repo)
        Stub.await { !vm.loading }
        assertEquals(listOf("默认收藏夹", "做饭", "日常合集"), vm.folders.map { it.title })
        assertTrue(vm.folders[0].isDefault)
        vm.create("新建夹")
        Stub.await { vm.folders.size == 4 }
        val id = vm.folders.last().id
        vm.rename(id, "改名夹")
        Stub.await { vm.folders.last().title == "改名夹" }
        assertEquals("改名夹", server.site.folders.last().title)
        vm.delete(id)
        Stub.await { vm.folders.size == 3 }
        assertTrue(server.site.folders.none { it.id == id })
        vm.delete(9001)
        Stub.await { vm.toast != null }
        assertEquals("默认收藏夹不能删除", vm.toast)
        assertEquals(3, server.site.folders.size)
    }

    /**
     * Folder 9003 pages 20 at a time: 20, 40, 60, then 61, all distinct.
     */
    @Test fun favouriteFolderVideosLoadMore() {
        val vm = FavoriteDetailVm(repo, 9003)
        Stub.await { !vm.loading }
        assertEquals(20, vm.items.size)
        assertEquals("日常记录员", vm.items[0].author)
        for (size in listOf(40, 60, 61)) { vm.loadMore(); Stub.await { vm.items.size == size } }
        assertFalse(vm.hasMore)
        assertEquals(61, vm.items.map { it.bvid }.distinct().size)
    }

    @Test fun smsSignIn() {
        Stub.reset(repo, signedIn = false)
        val vm = LoginVm(repo)
        Stub.await { !vm.loading }
        assertFalse(vm.loggedIn)
        // With no phone number entered, a message is set at once and no captcha request is sent.
        vm.requestCaptcha()
        assertEquals("请输入手机号", vm.message)
        vm.phone = "13800000000"
        vm.requestCaptcha()
        Stub.await { vm.captcha != null }
        val challenge = vm.captcha!!.challenge
        // The server's helper returns validate and seccode for this challenge, standing in for a
        // user solving the captcha.
        val solved = stub("/stub/captcha?challenge=$challenge")
        // The result carries no challenge: the captcha's own is sent.
        vm.onCaptcha(GeetestResult(solved.getString("validate"), solved.getString("seccode"), ""))
        // The countdown starts only after the SMS request succeeds.
        Stub.await { vm.countdown > 0 }
        assertEquals("验证码已发送", vm.message)
        vm.smsCode = "000000"
        vm.loginSms { }
        Stub.await { vm.message == "验证码错误" }
        var opened = false
        // The code the server actually issued for this phone. The earlier 000000 is rejected with
        // its own message.
        vm.smsCode = server.smsCodes.getValue("13800000000")
        vm.loginSms { opened = true }
        Stub.await { vm.loggedIn }
        assertTrue(opened)
        assertTrue(repo.session.cookieValue("SESSDATA")!!.isNotBlank())
        assertTrue(runBlocking { repo.isLoggedIn() })
    }

    /**
     * A rejected captcha shows the API's message and never starts the countdown.
     */
    @Test fun smsWithAWrongCaptchaShowsTheApiMessage() {
        Stub.reset(repo, signedIn = false)
        val vm = LoginVm(repo)
        vm.phone = "13800000000"
        vm.requestCaptcha()
        Stub.await { vm.captcha != null }
        vm.onCaptcha(GeetestResult("wrong", "wrong|jordan", ""))
        Stub.await { vm.message != null }
        assertEquals("极验验证失败", vm.message)
        assertEquals(0, vm.countdown)
    }

    @Test fun qrSignInFollowsTheScanStates() {
        Stub.reset(repo, signedIn = false)
        val vm = LoginVm(repo)
        vm.startQr()
        Stub.await { vm.qrUrl != null }
        // Takes everything after qrcode_key= as the key, so this assumes it is the last query
        // parameter.
        val key = vm.qrUrl!!.substringAfter("qrcode_key=")
        Stub.await { server.requests.any { it.path.endsWith("/qrcode/poll") } }
        assertEquals("请使用 B 站 App 扫码", vm.qrHint)
        // The helper moves the key to scanned; polling must then update the hint, and confirm
        // completes the sign-in.
        stub("/stub/qr/scan?qrcode_key=$key")
        Stub.await { vm.qrHint == "请在手机上确认登录" }
        stub("/stub/qr/confirm?qrcode_key=$key")
        Stub.await { vm.loggedIn }
        assertTrue(runBlocking { repo.isLoggedIn() })
    }

    @Test fun qrExpires() {
        Stub.reset(repo, signedIn = false)
        // A zero lifetime makes the first poll report the code as expired.
        server.qrTtlMs = 0
        val vm = LoginVm(repo)
        vm.startQr()
        Stub.await { vm.qrHint == "二维码已过期，请刷新" }
        assertFalse(vm.loggedIn)
    }

    /**
     * Room 5001 plays the AVC HLS playlist, and its URL serves an M3U8 body. Room 5002 is not
     * live, so play stays null and the API message becomes the error.
     */
    @Test fun liveRoomPicksTheAvcHlsStream() {
        val vm = LiveVm(repo, 5001)
        Stub.await { !vm.loading }
        val play = vm.play!!
        assertTrue(play.url, play.url.startsWith(server.baseUrl + "/live-hls/5001/avc/index.m3u8?"))
        assertEquals("猫猫直播中", play.title)
        assertEquals("猫猫研究所", play.uname)
        assertTrue(URL(play.url).readText().startsWith("#EXTM3U"))
        val closed = LiveVm(repo, 5002)
        Stub.await { !closed.loading }
        assertNull(closed.play)
        assertEquals("直播间未开播", closed.error)
    }

    /**
     * Loads part 20001 at its top quality. Danmaku come from the protobuf segment without an XML
     * request. The comment count is 25, and the first comment has two replies.
     */
    @Test fun playerLoadsStreamDanmakuCommentsAndFavourites() {
        val vm = PlayerVm(repo, "BV1cat000001")
        Stub.await { vm.comments.isNotEmpty() }
        val ready = vm.ready!!
        assertEquals(20001L, ready.cid)
        assertEquals(80, ready.quality)
        assertEquals(listOf(80, 64), ready.qualities.map { it.first })
        assertEquals(listOf(20001L to "雪地", 20002L to "回家"), ready.pages)
        assertEquals("猫猫研究所", ready.ownerName)
        val video = DashMpd.pickVideo(ready.playJson.getJSONObject("dash").getJSONArray("video"), ready.quality)!!
        assertEquals(server.baseUrl + "/media/BV1cat000001/20001/80-7.m4s", video.url)
        // Protobuf segment 1 of a 95 s video, in time order.
        assertEquals(listOf("第一", "好可爱", "下雪啦 & 猫"), vm.cues.map { it.content })
        assertTrue(server.saw("/x/v2/dm/web/seg.so"))
        assertFalse(server.saw("/20001.xml"))
        assertEquals(25, vm.commentCount)
        assertEquals(listOf("谢谢喜欢", "同感"), vm.comments[0].replies.map { it.message })
        // A comment posted meanwhile shifts page 2 by one: its first item is page 1's last.
        server.site.comments[10001L] = listOf(Comment(1, 2003, "新评论", 0, 1700200000, emptyList())) + server.site.comments.getValue(10001L)
        vm.loadComments(reset = false); vm.loadComments(reset = false)
        Stub.await { vm.commentCount == 26 }
        assertEquals(25, vm.comments.map { it.rpid }.distinct().size)
        assertEquals(25, vm.comments.size)
        vm.favorite(listOf(9002))
        Stub.await { vm.toast != null }
        assertEquals("已收藏", vm.toast)
        assertTrue(10001L in server.site.folders.first { it.id == 9002L }.videos)

        // Switching part must keep quality 80 rather than fall back to a default.
        vm.load(cid = 20002)
        Stub.await { vm.ready?.cid == 20002L && !vm.loading }
        assertEquals(80, vm.ready!!.quality) // switching part keeps the quality
    }

    /**
     * A video without protobuf danmaku falls back to the XML file and is flagged portrait. A durl
     * video plays at quality 64 from a URL under the server's address.
     */
    @Test fun playerFallsBackToXmlDanmakuAndDurl() {
        val vm = PlayerVm(repo, "BV1cook00001")
        Stub.await { vm.cues.isNotEmpty() }
        assertTrue(server.saw("/20004.xml"))
        assertEquals(listOf("学会了", "香"), vm.cues.map { it.content })
        assertTrue(vm.ready!!.portrait)
        val durl = PlayerVm(repo, "BV1cat000002")
        Stub.await { durl.ready != null }
        assertEquals(64, durl.ready!!.quality)
        assertTrue(durl.ready!!.playJson.getJSONArray("durl").getJSONObject(0).getString("url").startsWith(server.baseUrl))
    }

    /**
     * An unknown bvid's API message becomes the error text verbatim.
     */
    @Test fun playerErrorBecomesErrorText() {
        val vm = PlayerVm(repo, "BV1none")
        Stub.await { !vm.loading }
        assertEquals("啥都木有", vm.error)
    }

    /**
     * Cues become numbered SRT blocks with comma millisecond times and a blank line between
     * blocks. A part without subtitles gives null.
     */
    @Test fun subtitleBecomesSrt() {
        val srt = runBlocking { repo.loadSubtitleSrt("BV1cat000001", 20001) }
        assertEquals("1\n00:00:00,500 --> 00:00:02,000\n下雪了\n\n2\n00:00:02,500 --> 00:00:04,250\n好冷\n", srt)
        assertNull(runBlocking { repo.loadSubtitleSrt("BV1cat000001", 20002) })
    }

    companion object {
        /**
         * Starts the server and sets the API base before the app is built.
         */
        @BeforeClass @JvmStatic fun startServer() { Stub.server }
    }
}
