// Stand-in for the site's web API: the data set (stubs/data/site.json) and the state that the
// calls change for the run (follows, favourite folders). Not the real service.
package com.selrovia.stub

import org.json.JSONArray
import org.json.JSONObject

class User(val mid: Long, val name: String, val face: String, val sign: String, val fans: Long)
class Page(val cid: Long, val part: String, val duration: Int, val width: Int, val height: Int)
class Video(
    val bvid: String, val aid: Long, val mid: Long, val title: String, val pubdate: Long, val play: Long,
    val danmaku: Long, val qualities: List<Int>, val durl: Boolean, val pages: List<Page>,
)
class Comment(val rpid: Long, val mid: Long, val message: String, val like: Int, val ctime: Long, val replies: List<Comment>)
class Room(val roomId: Long, val mid: Long, val title: String, val liveStatus: Int, val online: Long)
class Folder(val id: Long, var title: String, val attr: Int, val videos: MutableList<Long>)

class Site(json: JSONObject) {
    val wbiImg: String = json.getJSONObject("wbi").getString("img")
    val wbiSub: String = json.getJSONObject("wbi").getString("sub")
    val account = user(json.getJSONObject("account"))
    val users = mutableListOf<User>()
    val follows = LinkedHashSet<Long>()
    val videos = mutableListOf<Video>()
    val danmaku = mutableMapOf<Long, List<JSONArray>>()
    val danmakuXmlOnly = mutableSetOf<Long>()
    val comments = mutableMapOf<Long, List<Comment>>()
    val rooms = mutableListOf<Room>()
    val folders = mutableListOf<Folder>()
    val subtitles = mutableMapOf<Long, List<JSONArray>>()
    var nextFolderId = 9100L

    init {
        json.getJSONArray("users").forEachObject { users += user(it) }
        val filler = json.getJSONObject("filler_users")
        repeat(filler.getInt("count")) { i ->
            val mid = filler.getLong("first_mid") + i
            users += User(mid, filler.getString("name").format(i + 1), "//i0.hdslb.com/bfs/face/$mid.png", "", i.toLong())
        }
        json.getJSONArray("follows").let { a -> (0 until a.length()).forEach { follows += a.getLong(it) } }
        if (json.optBoolean("follows_fillers")) (0 until filler.getInt("count")).forEach { follows += filler.getLong("first_mid") + it }
        json.getJSONArray("videos").forEachObject { v ->
            val pages = mutableListOf<Page>()
            v.getJSONArray("pages").forEachObject { pages += Page(it.getLong("cid"), it.getString("part"), it.getInt("duration"), it.getInt("width"), it.getInt("height")) }
            val q = v.getJSONArray("qualities")
            videos += Video(
                v.getString("bvid"), v.getLong("aid"), v.getLong("mid"), v.getString("title"), v.getLong("pubdate"),
                v.getLong("play"), v.getLong("danmaku"), (0 until q.length()).map { q.getInt(it) }, v.optBoolean("durl"), pages,
            )
        }
        val s = json.getJSONObject("series")
        repeat(s.getInt("count")) { i ->
            val n = i + 1
            videos += Video(
                s.getString("bvid").format(n), s.getLong("first_aid") + i, s.getLong("mid"), s.getString("title").format(n),
                s.getLong("first_pubdate") + i * 86400L, 100L + i, 0, listOf(64, 32), false,
                listOf(Page(s.getLong("first_cid") + i, "第${n}天", s.getInt("duration"), 1280, 720)),
            )
        }
        json.getJSONObject("danmaku").let { d -> d.keys().forEach { cid -> danmaku[cid.toLong()] = d.getJSONArray(cid).arrays() } }
        json.getJSONArray("danmaku_xml_only").let { a -> (0 until a.length()).forEach { danmakuXmlOnly += a.getLong(it) } }
        json.getJSONObject("comments").let { all ->
            all.keys().forEach { aid ->
                val entry = all.getJSONObject(aid)
                val list = mutableListOf<Comment>()
                entry.getJSONArray("list").forEachObject { list += comment(it) }
                entry.optJSONObject("filler")?.let { f ->
                    repeat(f.getInt("count")) { i ->
                        list += Comment(f.getLong("first_rpid") + i, f.getLong("mid"), f.getString("message").format(i + 1), 0, 1700100000L + i, emptyList())
                    }
                }
                comments[aid.toLong()] = list
            }
        }
        json.getJSONArray("lives").forEachObject {
            rooms += Room(it.getLong("roomid"), it.getLong("mid"), it.getString("title"), it.getInt("live_status"), it.getLong("online"))
        }
        json.getJSONArray("folders").forEachObject { f ->
            val ids = f.optJSONArray("videos")?.let { a -> (0 until a.length()).map { a.getLong(it) } }
                ?: videos.filter { it.mid == f.getLong("videos_of") }.sortedByDescending { it.pubdate }.map { it.aid }
            folders += Folder(f.getLong("id"), f.getString("title"), f.getInt("attr"), ids.toMutableList())
        }
        json.getJSONObject("subtitles").let { d -> d.keys().forEach { cid -> subtitles[cid.toLong()] = d.getJSONArray(cid).arrays() } }
    }

    fun user(mid: Long): User? = users.firstOrNull { it.mid == mid } ?: account.takeIf { it.mid == mid }
    fun video(bvid: String): Video? = videos.firstOrNull { it.bvid == bvid }
    fun video(aid: Long): Video? = videos.firstOrNull { it.aid == aid }
    fun videoOfCid(cid: Long): Video? = videos.firstOrNull { v -> v.pages.any { it.cid == cid } }

    private fun user(o: JSONObject) = User(o.getLong("mid"), o.getString("name"), o.getString("face"), o.optString("sign"), o.optLong("fans"))
    private fun comment(o: JSONObject): Comment {
        val replies = mutableListOf<Comment>()
        o.optJSONArray("replies")?.forEachObject { replies += comment(it) }
        return Comment(o.getLong("rpid"), o.getLong("mid"), o.getString("message"), o.getInt("like"), o.getLong("ctime"), replies)
    }
}

fun JSONArray.forEachObject(block: (JSONObject) -> Unit) = (0 until length()).forEach { block(getJSONObject(it)) }
fun JSONArray.arrays(): List<JSONArray> = (0 until length()).map { getJSONArray(it) }
