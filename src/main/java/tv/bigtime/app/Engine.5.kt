/*
 * Fills a Db with categories and entries for a login. loadLive either queries an Xtream Codes API
 * (account check, then categories, then streams) or hands an M3U playlist to parseM3u, and always
 * ends by sorting channels. Categories are Grp entries whose list position is the number stored on
 * each channel, movie or show, and whose count grows as entries join. The volatile step string is
 * rewritten at each stage and every 500 entries, so another thread can read the latest progress
 * text. parseM3u also records the playlist's guide address in playlistEpg and in prefs.
 */
package tv.bigtime.app

import android.util.Base64
import org.json.JSONObject

// Loads live channels from an Xtream Codes login, or channels, movies and series from an M3U
// playlist, and reports its progress through `step`.
object Engine {

    @Volatile var step = ""
    /**
     * Cleared at the start of every parseM3u run, then set only when the #EXTM3U header names a
     * guide.
     */
    private var playlistEpg = "" // points at an XMLTV file for an M3U login

    /**
     * The count is mutable because loaders add one for each entry or show filed under this
     * category.
     */
    class Grp(val name: String, var count: Int)
    /**
     * parseM3u builds one for each series line; when the title has no episode pattern, the second
     * value falls back to 1 and the third to the show's current episode count plus one.
     */
    class Ep(val id: String, val s: Int, val e: Int, val t: String,
             val x: String, val url: String)

    /**
     * Entries are dropped if either timestamp fails to parse, the title is empty, or stop is not
     * after start, so every returned item has a positive span; a missing epg_listings array gives
     * an empty list.
     */
    private fun fetchShortEpg(l: Login, id: String): ArrayList<P> {
        val s = fetchText(xurl(l, "get_short_epg", "&stream_id=" + enc(id) + "&limit=16"), 10000)
        val arr = JSONObject(s).optJSONArray("epg_listings") ?: return ArrayList()
        val list = ArrayList<P>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val start = o.optString("start_timestamp").toLongOrNull() ?: continue
            val stop = o.optString("stop_timestamp").toLongOrNull() ?: continue
            val title = b64(o.optString("title")).trim()
            if (title.isEmpty() || stop <= start) continue
            // Descriptions are capped at 300 characters after decoding and trimming.
            val desc = b64(o.optString("description")).trim().take(300)
            list.add(P(start, stop, title, "", desc, "", ""))
        }
        list.sortBy { it.start }
        return list
    }

    // EPG text may arrive Base64-encoded. The input comes back unchanged when it does not decode
    // to clean text (a replacement character or a control character other than a line break or tab).
    private fun b64(s: String): String {
        if (s.isEmpty()) return s
        val out = try { String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8) } catch (e: Exception) { return s }
        if (out.isEmpty()) return s
        // A replacement character means the bytes were not valid UTF-8, which is a sign the input
        // was plain text rather than Base64.
        for (c in out) if (c == '\uFFFD' || (c < ' ' && c != '\n' && c != '\r' && c != '\t')) return s
        return out
    }

    private fun loadLive(l: Login, nd: Db) {
        if (l.type == "xtream") {
            // Say something before the slow part starts.
            step = "Checking your IPTV login\u2026"
            // A ProxyError (rejected credentials) is rethrown so loading stops; any other failure
            // here leaves the account fields untouched and loading continues.
            try {
                val root = JSONObject(fetchText(xurl(l, ""), 30000))
                root.optJSONObject("user_info")?.let { ui ->
                    if (ui.optString("auth") == "0")
                        throw ProxyError("Your provider didn't accept the IPTV username and password. Check them in Settings → Your IPTV service.", 401)
                    nd.acctStatus = ui.optString("status")
                    // The expiry value is scaled by 1000, and a missing or non-numeric exp_date
                    // gives 0.
                    nd.acctExpires = (ui.optString("exp_date").toLongOrNull() ?: 0) * 1000
                    nd.maxConn = ui.optString("max_connections").toIntOrNull() ?: 0
                }
            } catch (e: ProxyError) { throw e }
            catch (e: Exception) { /* any other failure of the account check is not fatal */ }
            step = "Loading channel groups…"
            val catNo = HashMap<String, Int>()
            readArray(xurl(l, "get_live_categories")) { o ->
                catNo[o["category_id"] ?: ""] = nd.groups.size
                nd.groups.add(Grp((o["category_name"] ?: "Other").trim(), 0))
            }
            step = "Loading channels…"
            var n = 0
            // n is bumped before the stream_id check, so skipped rows still advance the fallback
            // channel number.
            readArray(xurl(l, "get_live_streams"), 180000) { o ->
                n++
                val id = o["stream_id"] ?: return@readArray
                // A stream whose category was not listed gets a new "Other" group, which is
                // created once for each unknown id and then reused.
                val cat = catNo[o["category_id"] ?: ""] ?: run {
                    val x = nd.groups.size; catNo[o["category_id"] ?: ""] = x; nd.groups.add(Grp("Other", 0)); x
                }
                nd.groups[cat].count++
                val eid = (o["epg_channel_id"] ?: "").trim()
                // num is parsed as a double and truncated, so "12.0" becomes 12; if it is missing,
                // the running row count is used.
                nd.channels.add(Ch(id, (o["num"]?.toDoubleOrNull())?.toInt() ?: n,
                    (o["name"] ?: "").trim(), cat, o["stream_icon"] ?: "", false, xstream(l, "live", id, "ts"))
                    .also { it.eid = eid })
                if (n % 500 == 0) step = "Loading channels… ${"%,d".format(n)}"
            }
        } else {
            step = "Loading your playlist…"
            parseM3u(l, nd)
        }
        // The sort is by group index, which follows category order, and then by channel number
        // within a group.
        nd.channels.sortWith(compareBy<Ch> { it.group }.thenBy { it.number })
    }

    // ── M3U ─────────────────────────────────────────────────────────────────────────────────────
    // Streamed line by line. Movies and series are told apart by patterns in their URLs.
    private fun parseM3u(l: Login, nd: Db) {
        playlistEpg = ""
        val chCat = HashMap<String, Int>(); val vodCat = HashMap<String, Int>()
        val serCat = HashMap<String, Int>(); val show = HashMap<String, Show>()
        var curGroup = "Other"
        // A URL line is accepted only while wait is set by a preceding #EXTINF, so stray URLs are
        // skipped and each #EXTINF yields at most one entry.
        openStream(l.m3u, 300000).bufferedReader().useLines { lines ->
            var pt = ""; var pl = ""; var ptv = ""; var pchno = 0; var wait = false; var n = 0
            for (raw in lines) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                if (line.startsWith("#EXTM3U")) {
                    var xg = attr(line, "url-tvg"); if (xg.isEmpty()) xg = attr(line, "x-tvg-url")
                    // Only the first guide in a comma-separated list is kept.
                    if (xg.isNotEmpty()) { playlistEpg = xg.split(",")[0].trim(); prefs.edit().putString("m3uEpg", playlistEpg).apply() }
                    continue
                }
                if (line.startsWith("#EXTINF")) {
                    // The title is the text after the last comma; for example, #EXTINF:-1
                    // tvg-id="a",News 24 gives "News 24".
                    pt = line.substring(line.lastIndexOf(',') + 1).trim(); pl = attr(line, "tvg-logo")
                    ptv = attr(line, "tvg-id"); curGroup = attr(line, "group-title").ifEmpty { "Other" }
                    pchno = attr(line, "tvg-chno").toIntOrNull() ?: 0; wait = true; continue
                }
                // This applies only between an #EXTINF and its URL, and an empty #EXTGRP keeps the
                // group from group-title.
                if (line.startsWith("#EXTGRP:")) { if (wait) curGroup = line.substring(8).trim().ifEmpty { curGroup } ; continue }
                if (line.startsWith("#") || !wait) continue
                // n counts every entry of all three kinds, so the "p"+n ids and the channel ids
                // never collide within one playlist.
                wait = false; n++
                val url = line
                val ext = RX_URL_EXT.find(url)?.groupValues?.get(1) ?: "mp4"
                if (RX_MOVIE_URL.containsMatchIn(url)) {
                    // Each kind has its own name-to-index map, so one group-title can become a
                    // movie category and a channel group separately.
                    val cat = vodCat[curGroup] ?: run { nd.movieCats.add(Grp(curGroup, 0)); (nd.movieCats.size - 1).also { vodCat[curGroup] = it } }
                    nd.movieCats[cat].count++
                    nd.movies.add(Vod("p" + n, pt, cat, pl, 0.0, 0, yearOf(pt), ext, url))
                } else if (RX_SERIES_URL.containsMatchIn(url)) {
                    val se = RX_EPISODE_TITLE.find(pt)
                    val name = (se?.groupValues?.get(1) ?: pt).trim()
                    val cat = serCat[curGroup] ?: run { nd.showCats.add(Grp(curGroup, 0)); (nd.showCats.size - 1).also { serCat[curGroup] = it } }
                    // Shows are keyed by name, so later episodes join the first one, and the show
                    // keeps that episode's category and logo; showCats counts shows, not episodes.
                    val s = show[name] ?: run {
                        val x = Show("p" + n, name, cat, pl, "", 0.0, 0, yearOf(name), "", "")
                        nd.shows.add(x); nd.showCats[cat].count++; show[name] = x; x
                    }
                    s.eps.add(Ep("p" + n, se?.groupValues?.get(2)?.toIntOrNull() ?: 1,
                        se?.groupValues?.get(3)?.toIntOrNull() ?: s.eps.size + 1,
                        se?.groupValues?.get(4)?.trim()?.trimStart('-', ':', ' ')?.ifEmpty { pt } ?: pt, ext, url))
                } else {
                    val cat = chCat[curGroup] ?: run { nd.groups.add(Grp(curGroup, 0)); (nd.groups.size - 1).also { chCat[curGroup] = it } }
                    nd.groups[cat].count++
                    nd.channels.add(Ch(n.toString(), if (pchno > 0) pchno else nd.channels.size + 1, pt, cat, pl, false, url)
                        .also { it.eid = ptv.trim() })
                    if (n % 500 == 0) step = "Loading your playlist… ${"%,d".format(n)}"
                }
            }
        }
    }
    private fun attr(tag: String, name: String): String {
        // The name must start at a word boundary, matching is case-insensitive, and group 2 holds
        // a double-quoted value while group 3 holds a single-quoted one; for example,
        // tvg-logo='a.png' gives "a.png".
        val re = Regex("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", RegexOption.IGNORE_CASE)
        return re.find(tag)?.let { unent(it.groupValues[2].ifEmpty { it.groupValues[3] }) } ?: ""
    }
    private fun unent(s: String) = s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")

    /**
     * A null input or no match gives 0.
     */
    private fun yearOf(s: String?) = RX_YEAR.find(s ?: "")?.value?.toInt() ?: 0
    private fun normName(s: String) = s.lowercase()
        .replace(RX_NORM_SPACE, " ")
        .replace(RX_NORM_STRIP, "")
        .replace(RX_NORM_CHARS, "")
    // Anything that isn't a finite number (null, a stray word) comes back as 0.0 instead of throwing.
    private fun num(s: String?): Double = if (s == null) 0.0
        else s.toDoubleOrNull()?.takeIf { !it.isNaN() && !it.isInfinite() } ?: 0.0
    /**
     * A positive "rating" is used as is; otherwise rating_5based is doubled, so 4.5 becomes 9.0.
     */
    private fun rating(o: Map<String, String>): Double = num(o["rating"]).let { if (it > 0) it else num(o["rating_5based"]) * 2 }

}
