// Stand-in for the site's web API (api, passport, live, comment and media hosts), with plain
// stand-ins for the slider captcha (/stub/captcha) and for the phone app that scans the sign-in QR
// code (/stub/qr/scan, /stub/qr/confirm). Not the real service: a small server on 127.0.0.1 with
// the data set of stubs/data/site.json, for tests and local runs (see README).
package com.selrovia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** One request the server saw: method, path, decoded query and form. */
data class Seen(val method: String, val path: String, val query: Map<String, String>, val form: Map<String, String>)

/** A reply: status, content type, body and the cookies it sets. */
class Reply(val status: Int, val type: String, val body: ByteArray, val cookies: List<String> = emptyList())

class StubServer(private val dataFile: File = File(System.getProperty("selrovia.stub.data") ?: "stubs/data/site.json")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Every request, in order. */
    val requests: MutableList<Seen> = Collections.synchronizedList(mutableListOf())
    lateinit var site: Site
        private set
    /** The SMS codes sent, by phone number (the stand-in for the phone that receives them). */
    val smsCodes = mutableMapOf<String, String>()
    /** How long a QR key stays valid. */
    var qrTtlMs = 180_000L

    private val sessions = mutableMapOf<String, String>() // SESSDATA -> csrf
    private val captchas = mutableMapOf<String, String>() // token -> challenge
    private val validates = mutableMapOf<String, String>() // challenge -> validate
    private val smsKeys = mutableMapOf<String, String>() // captcha_key -> tel
    private val qrKeys = mutableMapOf<String, QrKey>()

    class QrKey(val created: Long, var state: Int = 86101)

    init {
        reset()
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): StubServer = apply { server.start() }
    fun stop() = server.stop(0)

    /** Back to the data set: follows, folders, sessions, keys and the request log. */
    @Synchronized
    fun reset() {
        site = Site(JSONObject(dataFile.readText()))
        requests.clear(); smsCodes.clear(); sessions.clear(); captchas.clear(); validates.clear()
        smsKeys.clear(); qrKeys.clear(); qrTtlMs = 180_000L
    }

    fun saw(path: String): Boolean = synchronized(requests) { requests.any { it.path == path } }

    /** Opens a session for the account, as a finished sign-in would: the Cookie header value. */
    @Synchronized
    fun signIn(): String {
        val (sess, csrf) = newSession()
        return "SESSDATA=$sess; bili_jct=$csrf; DedeUserID=${site.account.mid}"
    }

    private fun newSession(): Pair<String, String> {
        val sess = hex(); val csrf = hex()
        sessions[sess] = csrf
        return sess to csrf
    }

    /**
     * Every sign-in opens a session for the one account in the data set, whatever phone number or
     * QR key was used, whereas a real sign-in opens the session of the account that owns the
     * number or confirmed the code.
     */
    private fun sessionCookies(): List<String> {
        val (sess, csrf) = newSession()
        return listOf("SESSDATA=$sess; Path=/; HttpOnly", "bili_jct=$csrf; Path=/", "DedeUserID=${site.account.mid}; Path=/")
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = Call(exchange)
            requests += Seen(exchange.requestMethod, call.path, call.query, call.form)
            media(call) ?: synchronized(this) { route(call) }
        } catch (e: Exception) {
            json(err(-500, e.toString()), 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.cookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    inner class Call(exchange: HttpExchange) {
        val path: String = exchange.requestURI.rawPath
        val query = parseForm(exchange.requestURI.rawQuery.orEmpty())
        val form = if (exchange.requestMethod == "POST") parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        private val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
        val loggedIn get() = cookies["SESSDATA"]?.let { it in sessions } == true
        val csrfOk get() = loggedIn && sessions[cookies["SESSDATA"]] == form["csrf"]
        fun q(name: String) = query[name].orEmpty()
        fun f(name: String) = form[name].orEmpty()
        fun int(name: String, default: Int) = (query[name] ?: form[name])?.toIntOrNull() ?: default
    }

    // ── JSON API ─────────────────────────────────────────────────────────────

    private fun route(c: Call): Reply {
        val wbi = c.path.contains("/wbi/") && c.path.startsWith("/x/")
        if (wbi && !Wbi.valid(c.query, site.wbiImg, site.wbiSub)) return json(err(-403, "访问权限不足"))
        val api = Api(site, c, baseUrl)
        return when (c.path) {
            "/x/web-interface/nav" -> json(if (c.loggedIn) ok(api.nav(true)) else err(-101, "账号未登录").put("data", api.nav(false)))
            "/x/passport-login/captcha" -> {
                val token = hex(); val challenge = hex()
                captchas[token] = challenge
                json(ok(JSONObject().put("type", "geetest").put("token", token)
                    .put("geetest", JSONObject().put("gt", "stub-gt").put("challenge", challenge))))
            }
            "/stub/captcha" -> {
                // The slider: solving it for a challenge gives its validate.
                val challenge = c.q("challenge")
                // Unlike a real slider captcha, which gives a validate only after the user drags
                // the piece, this stub makes no drag or check and returns a validate for any
                // challenge it has issued.
                if (challenge !in captchas.values) return json(err(-400, "challenge 无效"))
                val validate = validates.getOrPut(challenge) { hex() }
                json(ok(JSONObject().put("challenge", challenge).put("validate", validate).put("seccode", "$validate|jordan")))
            }
            "/x/passport-login/web/sms/send" -> {
                val challenge = captchas[c.f("token")]
                if (challenge == null || challenge != c.f("challenge") || validates[challenge] != c.f("validate") || c.f("validate").isBlank())
                    return json(err(86211, "极验验证失败"))
                if (c.f("tel").isBlank()) return json(err(86206, "手机号为空"))
                captchas.remove(c.f("token"))
                val key = hex()
                smsKeys[key] = c.f("tel")
                smsCodes[c.f("tel")] = (100000 + (Math.random() * 900000).toInt()).toString()
                // No text message is sent: the code goes only to stdout and to smsCodes.
                println("[stub] SMS to ${c.f("tel")}: ${smsCodes[c.f("tel")]}")
                json(ok(JSONObject().put("captcha_key", key)))
            }
            "/x/passport-login/web/login/sms" -> {
                val tel = smsKeys[c.f("captcha_key")]
                if (tel == null || tel != c.f("tel")) return json(err(86207, "请先获取验证码"))
                if (smsCodes[tel] != c.f("code")) return json(err(1006, "验证码错误"))
                smsKeys.remove(c.f("captcha_key"))
                Reply(200, JSON, ok(JSONObject().put("status", 0).put("refresh_token", hex())).toString().toByteArray(), sessionCookies())
            }
            "/x/passport-login/web/qrcode/generate" -> {
                val key = hex()
                qrKeys[key] = QrKey(System.currentTimeMillis())
                json(ok(JSONObject().put("url", "$baseUrl/stub/qr/scan?qrcode_key=$key").put("qrcode_key", key)))
            }
            "/stub/qr/scan", "/stub/qr/confirm" -> {
                // The phone: scanning marks the key scanned, confirming signs it in.
                val qr = liveQr(c.q("qrcode_key")) ?: return json(err(86038, "二维码已失效"))
                qr.state = if (c.path.endsWith("confirm")) 0 else 86090
                json(ok(JSONObject().put("state", qr.state)))
            }
            "/x/passport-login/web/qrcode/poll" -> {
                val key = c.q("qrcode_key")
                val qr = liveQr(key)
                val state = qr?.state ?: 86038
                val message = mapOf(0 to "0", 86038 to "二维码已失效", 86090 to "二维码已扫码未确认", 86101 to "未扫码")[state]
                val data = JSONObject().put("code", state).put("message", message).put("url", "").put("refresh_token", "")
                if (state != 0) return json(ok(data))
                qrKeys.remove(key)
                Reply(200, JSON, ok(data.put("refresh_token", hex())).toString().toByteArray(), sessionCookies())
            }
            else -> api.route() ?: json(err(-404, "啥都木有"), 404)
        }
    }

    private fun liveQr(key: String): QrKey? =
        qrKeys[key]?.takeIf { System.currentTimeMillis() - it.created < qrTtlMs }

    // ── Bytes: media, live HLS, danmaku, images ─────────────────────────────

    private fun media(c: Call): Reply? {
        val p = c.path
        return when {
            // The body is a repeating byte pattern seeded by the path hash, not a playable MP4,
            // even though it is sent with an MP4 content type; a real media host serves playable
            // streams.
            p.startsWith("/media/") || p.startsWith("/media-backup/") -> Reply(200, if (p.contains("audio")) "audio/mp4" else "video/mp4", placeholder(p, 64 * 1024))
            p.startsWith("/live-hls/") && p.endsWith(".m3u8") -> {
                val seq = (System.currentTimeMillis() / 2000)
                // The playlist always lists three 2-second segments numbered from the current time
                // divided by 2000, and the segments themselves are placeholder bytes rather than
                // decodable MPEG-TS.
                val lines = (seq until seq + 3).joinToString("") { "#EXTINF:2.000,\nseg$it.ts\n" }
                text("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$seq\n$lines", "application/vnd.apple.mpegurl")
            }
            p.startsWith("/live-hls/") || p.startsWith("/live-flv/") -> Reply(200, "video/mp2t", placeholder(p, 16 * 1024))
            p == "/x/v2/dm/web/seg.so" -> synchronized(this) { Reply(200, "application/octet-stream", Danmaku.segment(site, c.int("oid", 0).toLong(), c.int("segment_index", 1))) }
            Regex("/\\d+\\.xml").matches(p) -> synchronized(this) { text(Danmaku.xml(site, p.drop(1).substringBefore('.').toLong()), "text/xml") }
            p.startsWith("/bfs/subtitle/") -> synchronized(this) {
                val rows = site.subtitles[p.substringAfterLast('/').substringBefore('.').toLongOrNull()]
                    ?: return@synchronized json(err(-404, "啥都木有"), 404)
                json(JSONObject().put("body", JSONArray(rows.map { JSONObject().put("from", it[0]).put("to", it[1]).put("content", it[2]) })))
            }
            p.startsWith("/bfs/") -> Reply(200, "image/png", Images.png(p))
            else -> null
        }
    }

    companion object {
        const val JSON = "application/json; charset=utf-8"
        fun ok(data: Any?) = JSONObject().put("code", 0).put("message", "0").put("ttl", 1).put("data", data ?: JSONObject.NULL)
        fun err(code: Int, message: String) = JSONObject().put("code", code).put("message", message).put("ttl", 1)
        fun json(o: JSONObject, status: Int = 200) = Reply(status, JSON, o.toString().toByteArray())
        fun text(s: String, type: String) = Reply(200, "$type; charset=utf-8", s.toByteArray())
        fun hex() = UUID.randomUUID().toString().replace("-", "")

        fun parseForm(raw: String): Map<String, String> = raw.split("&").filter { it.isNotEmpty() }
            .map { it.split("=", limit = 2) }
            .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

        /** Placeholder bytes, the same for the same path. */
        fun placeholder(path: String, size: Int): ByteArray {
            val seed = path.hashCode()
            return ByteArray(size) { ((it * 31 + seed) and 0xFF).toByte() }
        }
    }
}

/** Starts the stand-in alone and prints its base URL, e.g. for -Dselrovia.api.base=. */
fun main() {
    val server = StubServer().start()
    println("Stand-in site API on ${server.baseUrl} (set -Dselrovia.api.base=${server.baseUrl}); Ctrl+C stops it")
}
