// Stand-in for the site's web API: the JSON endpoints that the app calls, answered from the data set
// with the site's answer shapes. Not the real service.
package com.selrovia.stub

import com.selrovia.stub.StubServer.Companion.err
import com.selrovia.stub.StubServer.Companion.json
import com.selrovia.stub.StubServer.Companion.ok
import org.json.JSONArray
import org.json.JSONObject

class Api(private val site: Site, private val c: StubServer.Call, private val base: String) {
    private val notFound get() = json(err(-404, "啥都木有"))
    private val signedOut get() = json(err(-101, "账号未登录"))

    fun nav(loggedIn: Boolean): JSONObject {
        val wbi = JSONObject().put("img_url", "https://i0.hdslb.com/bfs/wbi/${site.wbiImg}.png")
            .put("sub_url", "https://i0.hdslb.com/bfs/wbi/${site.wbiSub}.png")
        val data = JSONObject().put("isLogin", loggedIn).put("wbi_img", wbi)
        if (loggedIn) data.put("mid", site.account.mid).put("uname", site.account.name).put("face", site.account.face)
        return data
    }

    fun route(): Reply? = when (c.path) {
        "/x/polymer/web-dynamic/v1/feed/all" -> login { feed() }
        "/xlive/web-ucenter/user/following" -> login { followingLives() }
        "/x/relation/followings" -> followings()
        "/x/web-interface/wbi/search/type" -> search()
        "/x/space/wbi/acc/info" -> site.user(c.q("mid").toLongOrNull() ?: 0)?.let { u ->
            json(ok(JSONObject().put("mid", u.mid).put("name", u.name).put("face", u.face).put("sign", u.sign)))
        } ?: notFound
        "/x/relation" -> login {
            // Attribute is only ever 2 when the fid is followed and 0 otherwise, whereas the site
            // also reports other values, such as 6 for a mutual follow, which this stub never
            // gives.
            json(ok(JSONObject().put("mid", c.q("fid").toLongOrNull()).put("attribute", if (c.q("fid").toLongOrNull() in site.follows) 2 else 0)))
        }
        "/x/relation/modify" -> write { modify() }
        "/x/space/wbi/arc/search" -> upVideos()
        "/x/v3/fav/folder/created/list-all" -> folders()
        "/x/v3/fav/folder/add" -> write {
            if (c.f("title").isBlank()) return@write json(err(11011, "收藏夹标题不能为空"))
            val folder = Folder(site.nextFolderId++, c.f("title"), if (c.f("privacy") == "1") 23 else 22, mutableListOf())
            site.folders += folder
            json(ok(folderJson(folder)))
        }
        "/x/v3/fav/folder/edit" -> write {
            val folder = site.folders.firstOrNull { it.id == c.f("media_id").toLongOrNull() } ?: return@write notFound
            if (c.f("title").isBlank()) return@write json(err(11011, "收藏夹标题不能为空"))
            folder.title = c.f("title")
            json(ok(folderJson(folder)))
        }
        "/x/v3/fav/folder/del" -> write {
            val ids = c.f("media_ids").split(",").mapNotNull { it.trim().toLongOrNull() }
            if (ids.isEmpty() || ids.any { id -> site.folders.none { it.id == id } }) return@write notFound
            if (ids.contains(site.folders.first().id)) return@write json(err(11010, "默认收藏夹不能删除"))
            site.folders.removeAll { it.id in ids }
            json(ok(0))
        }
        "/x/v3/fav/resource/list" -> favVideos()
        "/x/v3/fav/resource/deal" -> write {
            val video = site.video(c.f("rid").toLongOrNull() ?: 0) ?: return@write notFound
            val add = c.f("add_media_ids").split(",").mapNotNull { it.trim().toLongOrNull() }
            val del = c.f("del_media_ids").split(",").mapNotNull { it.trim().toLongOrNull() }
            val targets = (add + del).map { id -> site.folders.firstOrNull { it.id == id } ?: return@write notFound }
            targets.forEach { f -> if (f.id in add) { if (video.aid !in f.videos) f.videos.add(0, video.aid) } else f.videos.remove(video.aid) }
            json(ok(JSONObject().put("prompt", false)))
        }
        "/x/web-interface/view" -> site.video(c.q("bvid"))?.let { json(ok(view(it))) } ?: notFound
        "/x/player/wbi/playurl" -> playurl()
        "/x/v2/reply" -> replies()
        "/x/player/wbi/v2" -> {
            val cid = c.q("cid").toLongOrNull() ?: 0
            if (site.videoOfCid(cid)?.bvid != c.q("bvid")) notFound else {
                val subs = JSONArray()
                if (site.subtitles.containsKey(cid)) subs.put(
                    JSONObject().put("id", cid).put("lan", "zh-CN").put("lan_doc", "中文（中国）")
                        .put("subtitle_url", "//i0.hdslb.com/bfs/subtitle/$cid.json"),
                )
                json(ok(JSONObject().put("cid", cid).put("subtitle", JSONObject().put("subtitles", subs))))
            }
        }
        "/xlive/web-room/v1/index/getInfoByRoom" -> room()?.let { r ->
            val u = site.user(r.mid)!!
            json(ok(JSONObject()
                .put("room_info", JSONObject().put("room_id", r.roomId).put("uid", r.mid).put("title", r.title)
                    .put("live_status", r.liveStatus).put("online", r.online).put("cover", "//i0.hdslb.com/bfs/live/${r.roomId}.jpg"))
                .put("anchor_info", JSONObject().put("base_info", JSONObject().put("uname", u.name).put("face", u.face)))))
        } ?: json(err(19002000, "房间不存在"))
        "/xlive/web-room/v2/index/getRoomPlayInfo" -> room()?.let { json(ok(roomPlay(it))) } ?: json(err(19002000, "房间不存在"))
        else -> null
    }

    private inline fun login(block: () -> Reply) = if (c.loggedIn) block() else signedOut
    private inline fun write(block: () -> Reply) = when {
        !c.loggedIn -> signedOut
        !c.csrfOk -> json(err(-111, "csrf 校验失败"))
        else -> block()
    }

    private fun <T> List<T>.page(pn: Int, ps: Int) = drop((pn - 1).coerceAtLeast(0) * ps).take(ps)

    private fun feed(): Reply {
        val all = site.videos.filter { it.mid in site.follows }.sortedByDescending { it.pubdate }
        val start = c.q("offset").toLongOrNull()?.let { off -> all.indexOfFirst { it.aid == off } + 1 } ?: 0
        val page = all.drop(start).take(FEED_PAGE)
        val items = JSONArray(page.map { v ->
            val u = site.user(v.mid)!!
            JSONObject().put("id_str", "${v.aid}").put("type", "DYNAMIC_TYPE_AV").put("modules", JSONObject()
                .put("module_author", JSONObject().put("mid", u.mid).put("name", u.name).put("face", u.face).put("pub_ts", v.pubdate))
                .put("module_dynamic", JSONObject().put("major", JSONObject().put("type", "MAJOR_TYPE_ARCHIVE").put("archive", JSONObject()
                    .put("aid", "${v.aid}").put("bvid", v.bvid).put("title", v.title).put("cover", cover(v))
                    .put("duration_text", duration(v.pages.sumOf { it.duration }))
                    .put("stat", JSONObject().put("play", count(v.play)).put("danmaku", count(v.danmaku)))))))
        })
        return json(ok(JSONObject().put("items", items).put("offset", page.lastOrNull()?.aid?.toString().orEmpty())
            .put("has_more", start + page.size < all.size)))
    }

    private fun followingLives(): Reply {
        val list = site.rooms.filter { it.mid in site.follows }.map { r ->
            val u = site.user(r.mid)!!
            JSONObject().put("roomid", r.roomId).put("uid", r.mid).put("uname", u.name).put("face", u.face).put("title", r.title)
                .put("room_cover", "//i0.hdslb.com/bfs/live/${r.roomId}.jpg").put("live_status", r.liveStatus).put("text_small", count(r.online))
        }
        return json(ok(JSONObject().put("title", "我的关注").put("list", JSONArray(list.page(c.int("page", 1), c.int("page_size", 10))))
            .put("count", list.size)))
    }

    private fun followings(): Reply {
        if (c.q("vmid").toLongOrNull() != site.account.mid) return json(err(22115, "用户已设置隐私，无法查看"))
        val all = site.follows.mapNotNull { site.user(it) }
        val list = all.page(c.int("pn", 1), c.int("ps", 50)).map {
            // Every entry gets attribute 2, so mutual follows look the same as one-way ones here,
            // unlike on the site.
            JSONObject().put("mid", it.mid).put("uname", it.name).put("face", it.face).put("sign", it.sign).put("attribute", 2)
        }
        return json(ok(JSONObject().put("list", JSONArray(list)).put("total", all.size)))
    }

    private fun search(): Reply {
        val kw = c.q("keyword").trim()
        if (kw.isEmpty()) return json(err(-400, "请求错误"))
        val pn = c.int("page", 1)
        fun hit(s: String) = s.contains(kw, ignoreCase = true)
        fun em(s: String) = s.replace(kw, "<em class=\"keyword\">$kw</em>")
        val all: List<JSONObject> = when (c.q("search_type")) {
            "video" -> site.videos.filter { hit(it.title) || hit(site.user(it.mid)!!.name) }.sortedByDescending { it.play }.map { v ->
                JSONObject().put("type", "video").put("aid", v.aid).put("bvid", v.bvid).put("title", em(v.title)).put("pic", cover(v))
                    .put("author", site.user(v.mid)!!.name).put("mid", v.mid).put("play", v.play).put("video_review", v.danmaku)
                    .put("duration", duration(v.pages.sumOf { it.duration }).removePrefix("0")).put("pubdate", v.pubdate)
            }
            "bili_user" -> site.users.filter { hit(it.name) }.sortedByDescending { it.fans }.map { u ->
                JSONObject().put("type", "bili_user").put("mid", u.mid).put("uname", u.name).put("upic", u.face).put("usign", u.sign).put("fans", u.fans)
            }
            "live_room" -> site.rooms.filter { hit(it.title) || hit(site.user(it.mid)!!.name) }.map { r ->
                val u = site.user(r.mid)!!
                JSONObject().put("type", "live_room").put("roomid", r.roomId).put("uid", r.mid).put("title", em(r.title)).put("uname", u.name)
                    .put("uface", u.face).put("user_cover", "//i0.hdslb.com/bfs/live/${r.roomId}.jpg").put("online", r.online).put("live_status", r.liveStatus)
            }
            else -> return json(err(-400, "请求错误"))
        }
        return json(ok(JSONObject().put("page", pn).put("pagesize", SEARCH_PAGE).put("numResults", all.size)
            .put("numPages", (all.size + SEARCH_PAGE - 1) / SEARCH_PAGE).put("result", JSONArray(all.page(pn, SEARCH_PAGE)))))
    }

    private fun modify(): Reply {
        val fid = c.f("fid").toLongOrNull() ?: 0
        if (site.user(fid) == null) return json(err(22003, "用户不存在"))
        if (fid == site.account.mid) return json(err(22001, "不能关注自己"))
        // Only acts 1 and 2 are accepted here; any other act, including the blocking ones the site
        // takes, gets -400.
        when (c.f("act")) {
            "1" -> site.follows += fid
            "2" -> site.follows -= fid
            else -> return json(err(-400, "请求错误"))
        }
        return json(ok(JSONObject.NULL))
    }

    private fun upVideos(): Reply {
        val u = site.user(c.q("mid").toLongOrNull() ?: 0) ?: return notFound
        val all = site.videos.filter { it.mid == u.mid }
            .sortedByDescending { if (c.q("order") == "click") it.play else it.pubdate }
        val pn = c.int("pn", 1); val ps = c.int("ps", 30)
        val vlist = all.page(pn, ps).map { v ->
            JSONObject().put("aid", v.aid).put("bvid", v.bvid).put("title", v.title).put("pic", cover(v)).put("author", u.name)
                .put("mid", u.mid).put("play", v.play).put("video_review", v.danmaku).put("created", v.pubdate)
                .put("length", duration(v.pages.sumOf { it.duration }))
        }
        return json(ok(JSONObject().put("list", JSONObject().put("vlist", JSONArray(vlist)))
            .put("page", JSONObject().put("pn", pn).put("ps", ps).put("count", all.size))))
    }

    private fun folderJson(f: Folder) = JSONObject().put("id", f.id).put("fid", f.id / 100).put("mid", site.account.mid)
        .put("attr", f.attr).put("title", f.title).put("media_count", f.videos.size)

    private fun folders(): Reply {
        if (c.q("up_mid").toLongOrNull() != site.account.mid) return json(ok(JSONObject().put("count", 0).put("list", JSONArray())))
        return json(ok(JSONObject().put("count", site.folders.size).put("list", JSONArray(site.folders.map(::folderJson)))))
    }

    private fun favVideos(): Reply {
        val f = site.folders.firstOrNull { it.id == c.q("media_id").toLongOrNull() } ?: return notFound
        val pn = c.int("pn", 1); val ps = c.int("ps", 20)
        val medias = f.videos.page(pn, ps).mapNotNull { site.video(it) }.map { v ->
            val u = site.user(v.mid)!!
            JSONObject().put("id", v.aid).put("type", 2).put("bvid", v.bvid).put("title", v.title).put("cover", cover(v))
                .put("duration", v.pages.sumOf { it.duration }).put("upper", JSONObject().put("mid", u.mid).put("name", u.name).put("face", u.face))
                .put("cnt_info", JSONObject().put("play", v.play).put("danmaku", v.danmaku).put("collect", 0))
        }
        return json(ok(JSONObject().put("info", folderJson(f)).put("medias", if (medias.isEmpty()) JSONObject.NULL else JSONArray(medias))
            .put("has_more", pn * ps < f.videos.size)))
    }

    private fun view(v: Video): JSONObject {
        val u = site.user(v.mid)!!
        val first = v.pages.first()
        return JSONObject().put("bvid", v.bvid).put("aid", v.aid).put("title", v.title).put("pic", cover(v)).put("pubdate", v.pubdate)
            .put("duration", v.pages.sumOf { it.duration }).put("cid", first.cid).put("videos", v.pages.size)
            .put("owner", JSONObject().put("mid", u.mid).put("name", u.name).put("face", u.face))
            .put("stat", JSONObject().put("view", v.play).put("danmaku", v.danmaku))
            .put("dimension", dimension(first))
            .put("pages", JSONArray(v.pages.mapIndexed { i, p ->
                JSONObject().put("cid", p.cid).put("page", i + 1).put("part", p.part).put("duration", p.duration).put("dimension", dimension(p))
            }))
    }

    /**
     * Rotate is always 0 in this stub, while the site can report a rotated upload.
     */
    private fun dimension(p: Page) = JSONObject().put("width", p.width).put("height", p.height).put("rotate", 0)

    private fun playurl(): Reply {
        val v = site.video(c.q("bvid")) ?: return notFound
        val p = v.pages.firstOrNull { it.cid == c.q("cid").toLongOrNull() } ?: return notFound
        val asked = c.int("qn", 64)
        // The asked quality when the video has it, else the best one below it, else its lowest.
        val qn = v.qualities.filter { it <= asked }.maxOrNull() ?: v.qualities.min()
        val media = "$base/media/${v.bvid}/${p.cid}"
        val data = JSONObject().put("quality", qn).put("format", if (v.durl) "mp4" else "dash").put("timelength", p.duration * 1000L)
            .put("accept_quality", JSONArray(v.qualities)).put("accept_description", JSONArray(v.qualities.map { NAMES[it] ?: "${it}P" }))
        if (v.durl) {
            // The size is a fixed 64 KiB whatever the length, where the site gives the real file
            // size.
            data.put("durl", JSONArray().put(JSONObject().put("order", 1).put("length", p.duration * 1000L).put("size", 64 * 1024)
                .put("url", "$media/$qn.mp4").put("backup_url", JSONArray().put("$base/media-backup/${v.bvid}/${p.cid}/$qn.mp4"))))
        } else {
            // Widths and bandwidths are derived from qn and the page's size, and the index ranges
            // are fixed, where the site's come from real encodes; every quality is offered in the
            // same two codecs.
            val scale = { q: Int -> if (q >= 80) 1.0 else if (q >= 64) 2.0 / 3 else 4.0 / 9 }
            val video = JSONArray()
            v.qualities.forEach { q ->
                listOf("avc1.640032" to 7, "hev1.1.6.L120.90" to 12).forEach { (codecs, codecid) ->
                    video.put(JSONObject().put("id", q).put("codecid", codecid).put("codecs", codecs).put("bandwidth", q * 20_000)
                        .put("mime_type", "video/mp4").put("width", (p.width * scale(q)).toInt()).put("height", (p.height * scale(q)).toInt())
                        .put("base_url", "$media/$q-$codecid.m4s").put("backup_url", JSONArray().put("$base/media-backup/${v.bvid}/${p.cid}/$q-$codecid.m4s"))
                        .put("segment_base", JSONObject().put("initialization", "0-999").put("index_range", "1000-1199")))
                }
            }
            // Every video gets the same two audio tracks here, whatever its source.
            val audio = JSONArray(listOf(30280 to 192_000, 30216 to 64_000).map { (id, bw) ->
                JSONObject().put("id", id).put("codecs", "mp4a.40.2").put("bandwidth", bw).put("mime_type", "audio/mp4")
                    .put("base_url", "$media/audio-$id.m4s").put("backup_url", JSONArray().put("$base/media-backup/${v.bvid}/${p.cid}/audio-$id.m4s"))
                    .put("segment_base", JSONObject().put("initialization", "0-799").put("index_range", "800-999"))
            })
            data.put("dash", JSONObject().put("duration", p.duration).put("video", video).put("audio", audio))
        }
        return json(ok(data))
    }

    private fun replies(): Reply {
        val aid = c.q("oid").toLongOrNull() ?: 0
        if (site.video(aid) == null) return json(err(12002, "评论区已关闭"))
        val all = site.comments[aid].orEmpty()
        val pn = c.int("pn", 1); val ps = c.int("ps", 20)
        // Each comment's replies are nested in full at any depth, while the site only previews a
        // few sub-replies under each root comment.
        fun reply(r: Comment): JSONObject {
            val u = site.user(r.mid)!!
            return JSONObject().put("rpid", r.rpid).put("oid", aid).put("mid", r.mid).put("ctime", r.ctime).put("like", r.like)
                .put("rcount", r.replies.size).put("member", JSONObject().put("mid", "${u.mid}").put("uname", u.name).put("avatar", u.face))
                .put("content", JSONObject().put("message", r.message)).put("replies", JSONArray(r.replies.map(::reply)))
        }
        return json(ok(JSONObject().put("page", JSONObject().put("num", pn).put("size", ps).put("count", all.size))
            .put("replies", JSONArray(all.page(pn, ps).map(::reply)))))
    }

    private fun room(): Room? = site.rooms.firstOrNull { it.roomId == c.q("room_id").toLongOrNull() }

    private fun roomPlay(r: Room): JSONObject {
        val data = JSONObject().put("room_id", r.roomId).put("uid", r.mid).put("live_status", r.liveStatus)
        if (r.liveStatus != 1) return data.put("playurl_info", JSONObject.NULL)
        // current_qn is always 10000 and expires is an hour after the request, whatever quality
        // the client asked for.
        fun codec(name: String, path: String) = JSONObject().put("codec_name", name).put("current_qn", 10000).put("base_url", path)
            .put("url_info", JSONArray().put(JSONObject().put("host", base).put("extra", "?expires=${System.currentTimeMillis() / 1000 + 3600}")))
        val streams = JSONArray()
            .put(JSONObject().put("protocol_name", "http_stream").put("format", JSONArray().put(JSONObject().put("format_name", "flv")
                .put("codec", JSONArray().put(codec("avc", "/live-flv/${r.roomId}/live.flv"))))))
            .put(JSONObject().put("protocol_name", "http_hls").put("format", JSONArray()
                .put(JSONObject().put("format_name", "fmp4").put("codec", JSONArray().put(codec("hevc", "/live-hls/${r.roomId}/hevc/index.m3u8"))))
                .put(JSONObject().put("format_name", "ts").put("codec", JSONArray().put(codec("avc", "/live-hls/${r.roomId}/avc/index.m3u8"))))))
        return data.put("playurl_info", JSONObject().put("playurl", JSONObject().put("stream", streams)))
    }

    private fun cover(v: Video) = "//i0.hdslb.com/bfs/archive/${v.bvid}.jpg"
    private fun count(n: Long) = if (n >= 10000) "%.1f万".format(n / 10000.0) else "$n"
    private fun duration(s: Int) = if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)

    companion object {
        // Feed pages hold only three items, fewer than the site returns per page.
        const val FEED_PAGE = 3
        const val SEARCH_PAGE = 20
        val NAMES = mapOf(80 to "高清 1080P", 64 to "高清 720P", 32 to "清晰 480P", 16 to "流畅 360P")
    }
}
