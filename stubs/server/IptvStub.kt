// Stand-in for a user's IPTV provider (Xtream Codes API, M3U playlist, XMLTV guide, stream files) — not the
// real service. Answers are computed from stubs/data/iptv/*.json and the current time.
// User xtream/xtream is the login Engine reads back once a test has put type "xtream" in its prefs.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Mounted at /iptv/: `player_api.php`, `xmltv.php`, `get.php` or `playlist.m3u` (M3U), `img/<kind>/<name>.png`
 * and `live|movie|series/<user>/<pass>/<id>.<ext>`.
 */
class IptvStub : HttpHandler {
    /**
     * Rereads the JSON files under stubs/data/iptv on every request, so an edit to them shows on
     * the next call. handle() sends each path to the Xtream API, the XMLTV guide, the M3U
     * playlist, an image or a stream file. Every link in these answers points back at this same
     * mount. The guide and short EPG come from schedule rows that loop endlessly, and images and
     * stream bodies are made from their names instead of real media.
     */
    private class Prog(val start: Long, val stop: Long, val row: JSONArray)

    override fun handle(ex: HttpExchange) {
        val p = ex.path()
        val q = ex.query()
        when {
            p == "/player_api.php" -> api(ex, q)
            p == "/xmltv.php" -> withUser(ex, q) { ex.send(200, xmltv(), "application/xml") }
            p == "/get.php" || p == "/playlist.m3u" -> withUser(ex, q) { ex.send(200, m3u(base(ex), it), "audio/x-mpegurl") }
            p.startsWith("/img/") -> image(ex, p)
            else -> stream(ex, p)
        }
    }

    // ---------- data ----------
    private fun obj(name: String) = JSONObject(dataFile("iptv/$name").readText())
    private fun list(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }
    private fun users() = list(JSONArray(dataFile("iptv/users.json").readText()))
    private fun user(u: String?, p: String?) = users().firstOrNull { it.optString("username") == u && it.optString("password") == p }
    private fun active(u: JSONObject) = u.optString("status").equals("Active", true)
    private fun channels() = list(obj("live.json").optJSONArray("channels"))
    private fun movies() = list(obj("vod.json").optJSONArray("movies"))
    private fun series() = list(obj("series.json").optJSONArray("series"))
    // the XMLTV id of a channel: its epg id, else the id the guide lists it under (matched by name)
    private fun gid(c: JSONObject) = c.optString("epg").ifEmpty { c.optString("guide") }
    private fun epId(sid: Int, season: Int, ep: Int) = sid * 1000 + season * 100 + ep
    private fun base(ex: HttpExchange) =
        "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}") + ex.httpContext.path.trimEnd('/')

    // Playlist and guide: the given login must be valid and active; with none, the first active user.
    private fun withUser(ex: HttpExchange, q: Map<String, String>, go: (JSONObject) -> Unit) {
        val u = if ("username" in q) user(q["username"], q["password"]) else users().firstOrNull { active(it) }
        if (u == null || !active(u)) ex.send(401, "not authorised", "text/plain") else go(u)
    }

    // ---------- Xtream player_api.php ----------
    private fun api(ex: HttpExchange, q: Map<String, String>) {
        val u = user(q["username"], q["password"])
            ?: return ex.send(200, JSONObject().put("user_info", JSONObject().put("auth", 0)).toString())
        val action = q["action"] ?: ""
        if (action.isEmpty() || !active(u)) return ex.send(200, account(ex, u).toString())
        val b = base(ex)
        val cat = q["category_id"]
        fun <T> rows(all: List<JSONObject>, row: (JSONObject, Int) -> T) =
            JSONArray(all.filter { cat == null || it.optString("cat") == cat }.mapIndexed { i, o -> row(o, i + 1) })
        val out: Any = when (action) {
            "get_live_categories" -> cats(obj("live.json"))
            "get_vod_categories" -> cats(obj("vod.json"))
            "get_series_categories" -> cats(obj("series.json"))
            "get_live_streams" -> rows(channels()) { c, _ -> liveRow(b, c) }
            "get_vod_streams" -> rows(movies()) { m, n -> movieRow(b, m, n) }
            "get_series" -> rows(series()) { s, n -> seriesRow(b, s, n) }
            "get_vod_info" -> vodInfo(b, q["vod_id"])
            "get_series_info" -> seriesInfo(b, q["series_id"])
            "get_short_epg" -> shortEpg(q["stream_id"], q["limit"]?.toIntOrNull() ?: 4)
            else -> JSONArray()
        }
        ex.send(200, out.toString())
    }

    private fun account(ex: HttpExchange, u: JSONObject): JSONObject {
        // exp_date and created_at are counted from the current time on each call. An account's
        // expiry therefore stays days_left days ahead and never arrives.
        val now = System.currentTimeMillis() / 1000
        val ui = JSONObject().put("username", u.optString("username")).put("password", u.optString("password"))
            .put("message", "").put("auth", 1).put("status", u.optString("status"))
            .put("exp_date", (now + u.optLong("days_left") * 86400).toString()).put("is_trial", "0").put("active_cons", "0")
            .put("created_at", (now - u.optLong("created_days_ago") * 86400).toString())
            .put("max_connections", u.optInt("max_connections", 1).toString())
            .put("allowed_output_formats", JSONArray().put("ts").put("m3u8"))
        val si = JSONObject().put("url", "127.0.0.1").put("port", ex.localAddress.port.toString()).put("https_port", "")
            .put("server_protocol", "http").put("timezone", "UTC").put("timestamp_now", now).put("time_now", stamp(now))
        return JSONObject().put("user_info", ui).put("server_info", si)
    }

    private fun cats(o: JSONObject) = JSONArray(list(o.optJSONArray("categories")).map {
        JSONObject().put("category_id", it.optString("id")).put("category_name", it.optString("name")).put("parent_id", 0)
    })

    private fun liveRow(b: String, c: JSONObject) = JSONObject().put("num", c.optInt("num")).put("name", c.optString("name"))
        .put("stream_type", "live").put("stream_id", c.optInt("id")).put("stream_icon", "$b/img/ch/${c.optInt("id")}.png")
        .put("epg_channel_id", c.optString("epg").ifEmpty { null } ?: JSONObject.NULL)
        .put("added", "0").put("category_id", c.optString("cat")).put("tv_archive", 0)

    private fun movieRow(b: String, m: JSONObject, n: Int) = JSONObject().put("num", n).put("name", m.optString("name"))
        .put("stream_type", "movie").put("stream_id", m.optInt("id")).put("stream_icon", "$b/img/m/${m.optInt("id")}.png")
        .put("rating", m.optDouble("rating", 0.0).toString()).put("rating_5based", half(m.optDouble("rating", 0.0)))
        .put("added", day(m.optString("added")).toString()).put("category_id", m.optString("cat"))
        .put("container_extension", m.optString("ext").ifEmpty { "mp4" }).put("year", m.optInt("year").toString())

    private fun seriesRow(b: String, s: JSONObject, n: Int) = JSONObject().put("num", n).put("name", s.optString("name"))
        .put("series_id", s.optInt("id")).put("cover", "$b/img/s/${s.optInt("id")}.png").put("plot", s.optString("plot"))
        .put("cast", s.optString("cast")).put("director", s.optString("director")).put("genre", s.optString("genre"))
        .put("releaseDate", s.optInt("year").toString()).put("last_modified", day(s.optString("modified")).toString())
        .put("rating", s.optDouble("rating", 0.0).toString()).put("rating_5based", half(s.optDouble("rating", 0.0)))
        .put("backdrop_path", JSONArray().put("$b/img/b/s${s.optInt("id")}.png")).put("youtube_trailer", "")
        .put("category_id", s.optString("cat"))

    private fun vodInfo(b: String, id: String?): JSONObject {
        val m = movies().firstOrNull { it.optString("id") == id } ?: return JSONObject()
        val mid = m.optInt("id")
        val secs = m.optInt("minutes") * 60
        val info = JSONObject().put("name", m.optString("name")).put("movie_image", "$b/img/m/$mid.png")
            .put("cover_big", "$b/img/m/$mid.png").put("backdrop_path", JSONArray().put("$b/img/b/m$mid.png"))
            .put("plot", m.optString("plot")).put("cast", m.optString("cast")).put("director", m.optString("director"))
            .put("genre", m.optString("genre")).put("releasedate", m.optString("released").ifEmpty { m.optInt("year").toString() })
            .put("duration_secs", secs).put("duration", hms(secs)).put("rating", m.optDouble("rating", 0.0).toString())
            .put("age", m.optString("age")).put("mpaa_rating", m.optString("age")).put("youtube_trailer", "")
        val data = JSONObject().put("stream_id", mid).put("name", m.optString("name")).put("added", day(m.optString("added")).toString())
            .put("category_id", m.optString("cat")).put("container_extension", m.optString("ext").ifEmpty { "mp4" })
        return JSONObject().put("info", info).put("movie_data", data)
    }

    private fun seriesInfo(b: String, id: String?): JSONObject {
        val s = series().firstOrNull { it.optString("id") == id } ?: return JSONObject()
        val sid = s.optInt("id")
        val seasons = JSONArray()
        val episodes = JSONObject()
        for (se in list(s.optJSONArray("seasons"))) {
            val n = se.optInt("n")
            val rows = JSONArray()
            list(se.optJSONArray("eps")).forEachIndexed { i, e ->
                val eid = epId(sid, n, i + 1)
                val secs = e.optInt("minutes") * 60
                rows.put(JSONObject().put("id", eid.toString()).put("episode_num", i + 1).put("title", e.optString("title"))
                    .put("container_extension", s.optString("ext").ifEmpty { "mp4" }).put("season", n)
                    .put("info", JSONObject().put("plot", e.optString("plot")).put("duration_secs", secs)
                        .put("duration", hms(secs)).put("movie_image", "$b/img/e/$eid.png")))
            }
            seasons.put(JSONObject().put("season_number", n).put("name", "Season $n").put("episode_count", rows.length())
                .put("cover", "$b/img/s/$sid.png"))
            episodes.put(n.toString(), rows)
        }
        val info = JSONObject().put("name", s.optString("name")).put("cover", "$b/img/s/$sid.png").put("plot", s.optString("plot"))
            .put("cast", s.optString("cast")).put("director", s.optString("director")).put("genre", s.optString("genre"))
            .put("releaseDate", s.optInt("year").toString()).put("rating", s.optDouble("rating", 0.0).toString())
            .put("backdrop_path", JSONArray().put("$b/img/b/s$sid.png")).put("youtube_trailer", "")
        return JSONObject().put("seasons", seasons).put("info", info).put("episodes", episodes)
    }

    // ---------- guide ----------
    // One guide id's programmes overlapping [from, to): its rows in schedule.json repeat from 00:00 UTC yesterday.
    private fun progs(sched: JSONObject, id: String, from: Long, to: Long): List<Prog> {
        val rows = sched.optJSONArray(id) ?: return emptyList()
        if (rows.length() == 0 || (0 until rows.length()).sumOf { rows.getJSONArray(it).optInt(0) } <= 0) return emptyList()
        val out = ArrayList<Prog>()
        var t = (System.currentTimeMillis() / 1000 / 86400 - 1) * 86400
        var i = 0
        while (t < to) {
            val r = rows.getJSONArray(i++ % rows.length())
            val e = t + r.optInt(0) * 60L
            if (e > t && e > from) out.add(Prog(t, e, r))
            t = e
        }
        return out
    }

    private fun xmltv(): String {
        val now = System.currentTimeMillis() / 1000
        val sched = obj("schedule.json")
        // a channel marked "xmltv": false is left out (providers' guides often miss some; short EPG only)
        val chans = channels().filter { sched.has(gid(it)) && it.optBoolean("xmltv", true) }.distinctBy { gid(it) }
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"iptv stand-in\">\n")
        for (c in chans) sb.append("  <channel id=\"${esc(gid(c))}\"><display-name>${esc(c.optString("name"))}</display-name></channel>\n")
        for (c in chans) for (p in progs(sched, gid(c), now - 3 * 3600, now + 24 * 3600)) {
            sb.append("  <programme start=\"${xt(p.start)}\" stop=\"${xt(p.stop)}\" channel=\"${esc(gid(c))}\">")
            sb.append("<title>${esc(p.row.optString(1))}</title>")
            if (p.row.optString(2).isNotEmpty()) sb.append("<sub-title>${esc(p.row.optString(2))}</sub-title>")
            if (p.row.optString(3).isNotEmpty()) sb.append("<desc>${esc(p.row.optString(3))}</desc>")
            if (p.row.optString(4).isNotEmpty()) sb.append("<category>${esc(p.row.optString(4))}</category>")
            sb.append("</programme>\n")
        }
        return sb.append("</tv>\n").toString()
    }

    // Xtream's short EPG: from the programme on now, titles and descriptions in Base64.
    private fun shortEpg(id: String?, limit: Int): JSONObject {
        val out = JSONArray()
        val c = channels().firstOrNull { it.optString("id") == id }
        val now = System.currentTimeMillis() / 1000
        if (c != null) for (p in progs(obj("schedule.json"), gid(c), now, now + 24 * 3600).take(limit)) {
            out.put(JSONObject().put("id", "${c.optInt("id")}${p.start}").put("epg_id", gid(c)).put("title", b64(p.row.optString(1)))
                .put("lang", "en").put("start", stamp(p.start)).put("end", stamp(p.stop)).put("description", b64(p.row.optString(3)))
                .put("channel_id", gid(c)).put("start_timestamp", p.start.toString()).put("stop_timestamp", p.stop.toString()))
        }
        return JSONObject().put("epg_listings", out)
    }

    // ---------- M3U ----------
    private fun m3u(b: String, u: JSONObject): String {
        val user = enc(u.optString("username"))
        val pass = enc(u.optString("password"))
        val sb = StringBuilder("#EXTM3U url-tvg=\"$b/xmltv.php?username=$user&password=$pass\"\n")
        fun entry(tvgId: String, name: String, logo: String, group: String, extra: String, url: String) {
            sb.append("#EXTINF:-1 tvg-id=\"${esc(tvgId)}\" tvg-name=\"${esc(name)}\" tvg-logo=\"${esc(logo)}\"$extra group-title=\"${esc(group)}\",$name\n$url\n")
        }
        val live = obj("live.json")
        for (c in channels()) entry(c.optString("epg"), c.optString("name"), "$b/img/ch/${c.optInt("id")}.png",
            catName(live, c), " tvg-chno=\"${c.optInt("num")}\"", "$b/live/$user/$pass/${c.optInt("id")}.ts")
        val vod = obj("vod.json")
        for (m in movies()) entry("", m.optString("name"), "$b/img/m/${m.optInt("id")}.png", catName(vod, m), "",
            "$b/movie/$user/$pass/${m.optInt("id")}.${m.optString("ext").ifEmpty { "mp4" }}")
        val ser = obj("series.json")
        for (s in series()) for (se in list(s.optJSONArray("seasons"))) list(se.optJSONArray("eps")).forEachIndexed { i, e ->
            val n = se.optInt("n")
            entry("", "%s S%02dE%02d %s".format(Locale.US, s.optString("name"), n, i + 1, e.optString("title")), "$b/img/s/${s.optInt("id")}.png",
                catName(ser, s), "", "$b/series/$user/$pass/${epId(s.optInt("id"), n, i + 1)}.${s.optString("ext").ifEmpty { "mp4" }}")
        }
        return sb.toString()
    }

    private fun catName(data: JSONObject, o: JSONObject) =
        list(data.optJSONArray("categories")).firstOrNull { it.optString("id") == o.optString("cat") }?.optString("name") ?: "Other"

    // ---------- files ----------
    // live|movie|series/<user>/<pass>/<id>.<ext>: a few KB made from the id; Range requests are honoured.
    private fun stream(ex: HttpExchange, p: String) {
        val seg = p.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        if (seg.size != 4 || seg[0] !in setOf("live", "movie", "series")) return ex.send(404, "not found", "text/plain")
        val u = user(seg[1], seg[2])
        if (u == null || !active(u)) return ex.send(401, "not authorised", "text/plain")
        val id = seg[3].substringBefore('.')
        val ext = seg[3].substringAfter('.', "")
        val known = when (seg[0]) {
            "live" -> channels().any { it.optString("id") == id }
            "movie" -> movies().any { it.optString("id") == id }
            else -> series().any { s ->
                list(s.optJSONArray("seasons")).any { se ->
                    (1..(se.optJSONArray("eps")?.length() ?: 0)).any { epId(s.optInt("id"), se.optInt("n"), it).toString() == id }
                }
            }
        }
        if (!known) return ex.send(404, "not found", "text/plain")
        // The body is 188 × 24 = 4512 bytes of seeded data with no picture or sound. A player can
        // fetch it and request ranges of it, but finds no video to show.
        val body = media(seg[0] + "/" + id, ext)
        val type = when (ext) { "ts" -> "video/mp2t"; "mkv" -> "video/x-matroska"; else -> "video/mp4" }
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        // Only the first range in a Range header is served. A suffix range such as bytes=-500 does
        // not match this pattern, so the whole body comes back with status 200.
        val r = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
            ?: return ex.sendBytes(200, body, type)
        val a = r.groupValues[1].toIntOrNull() ?: Int.MAX_VALUE
        val z = (r.groupValues[2].toIntOrNull() ?: body.size - 1).coerceAtMost(body.size - 1)
        if (a > z) {
            ex.responseHeaders.set("Content-Range", "bytes */${body.size}")
            return ex.sendBytes(416, ByteArray(0), type)
        }
        ex.responseHeaders.set("Content-Range", "bytes $a-$z/${body.size}")
        ex.sendBytes(206, body.copyOfRange(a, z + 1), type)
    }

    // Bytes from a seeded generator: MPEG-TS null packets for .ts, else an MP4 'ftyp' box and a 'free' box.
    private fun media(seed: String, ext: String): ByteArray {
        val out = ByteArray(188 * 24)
        var x = seed.hashCode()
        for (i in out.indices) { x = x * 1103515245 + 12345; out[i] = (x ushr 16).toByte() }
        if (ext == "ts") {
            for (k in 0 until 24) {
                val o = k * 188
                out[o] = 0x47; out[o + 1] = 0x1f; out[o + 2] = 0xff.toByte(); out[o + 3] = (0x10 or (k and 15)).toByte()
            }
        } else {
            ByteBuffer.wrap(out).putInt(24).put("ftypisom".toByteArray()).putInt(0x200).put("isommp41".toByteArray())
                .putInt(out.size - 24).put("free".toByteArray())
        }
        return out
    }

    // Logos, posters, backdrops and stills drawn from their file name: two colours in diagonal bands.
    private fun image(ex: HttpExchange, p: String) {
        val kind = p.removePrefix("/img/").substringBefore('/')
        val name = p.substringAfterLast('/')
        val (w, h) = when (kind) { "m", "s" -> 120 to 180; "b", "e" -> 320 to 180; else -> 96 to 96 }
        val c1 = name.hashCode() and 0xffffff
        val c2 = c1.inv() and 0xffffff
        ex.sendBytes(200, png(w, h) { x, y -> if ((x + y) / 24 % 2 == 0) c1 else c2 }, "image/png")
    }

    // ---------- formats ----------
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))
    private fun half(r: Double) = (Math.round(r * 5) / 10.0).toString()
    private fun hms(secs: Int) = "%02d:%02d:%02d".format(Locale.US, secs / 3600, secs / 60 % 60, secs % 60)
    private fun day(s: String) = try { LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toEpochSecond() } catch (e: Exception) { 0L }
    private fun utc(f: String) = SimpleDateFormat(f, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun stamp(t: Long) = utc("yyyy-MM-dd HH:mm:ss").format(Date(t * 1000))
    private fun xt(t: Long) = utc("yyyyMMddHHmmss").format(Date(t * 1000)) + " +0000"
}
