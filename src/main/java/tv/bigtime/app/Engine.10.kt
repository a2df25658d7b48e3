/*
 * Builds the JSON behind the app's hero rows and detail pages from a catalogue snapshot held in
 * db. warmHeroes takes up to 40 recent movies and up to 40 recent shows, skipping items with an
 * empty p or a category name matching Household.adult, and swaps both hero lists in at once. info
 * builds details either from the snapshot alone or from the Xtream provider. It then lets TVmaze
 * or Wikidata fill the gaps, marks plots that look truncated, and caches the finished object per
 * kind and id. Both methods read db once into a local, so each call works on a single snapshot
 * even if db is replaced meanwhile.
 */
package tv.bigtime.app

import org.json.JSONArray
import org.json.JSONObject

object Engine {
    @Volatile
    private var db = Db()
    /**
     * first is the movie list, second the show list; both go in with one assignment, so a reader
     * never sees a new movie list beside an old show list.
     */
    @Volatile
    private var heroes: Pair<JSONArray, JSONArray> = Pair(JSONArray(), JSONArray())

    /**
     * s is the key episodes are grouped into seasons by, and e is the sort order within a season,
     * as info's snapshot branch uses them.
     */
    class Ep(val id: String, val s: Int, val e: Int, val t: String, val x: String, val url: String)
    class Grp(val name: String, var count: Int)

    /**
     * set while warmHeroes runs, so a call arriving meanwhile returns at once; finally clears it
     * even when picking throws.
     */
    @Volatile
    private var warming = false
    private fun warmHeroes() {
        if (warming) return
        warming = true
        try {
            val d = db
            // ord starts as each id's input index, but every hero pickHeroes returns is
            // overwritten with 1_000_000 plus its pick position, so the sort keeps pickHeroes'
            // order. For example, ids a,b,c with heroes c,a give c=1_000_000 and a=1_000_001, so
            // the result is c,a. An object whose id isn't in ord sorts as 1_000_000.
            fun pick(kind: String, ids: List<String>): JSONArray {
                val ord = LinkedHashMap<String, Int>()
                ids.forEachIndexed { i, id -> ord[id] = i }
                val out = JSONArray()
                pickHeroes(kind, ids).forEach { o ->
                    ord[o.optString("id")] = 1_000_000 + out.length()
                    out.put(o)
                }
                // warnPreviews gets the first picked object, which is null when nothing was
                // picked.
                warnPreviews(kind, out.optJSONObject(0))
                return JSONArray().also { arr -> (0 until out.length()).map { out.getJSONObject(it) }.sortedBy { ord[it.optString("id")] ?: 1_000_000 }.forEach { arr.put(it) } }
            }
            // only the first 40 matches are taken, in mRecent's order; a category index out of
            // range is tested as an empty name.
            val mt = pick("m", d.mRecent.asSequence().filter { it.p.isNotEmpty() && !Household.adult.containsMatchIn(d.movieCats.getOrNull(it.c)?.name ?: "") }.take(40).map { it.id }.toList())
            val st = pick("s", d.sRecent.asSequence().filter { it.p.isNotEmpty() && !Household.adult.containsMatchIn(d.showCats.getOrNull(it.c)?.name ?: "") }.take(40).map { it.id }.toList())
            heroes = Pair(mt, st)
        } finally { warming = false }
    }

    //----------------------------------------- detail page -----------------------------------------

    fun info(kind: String, id: String): JSONObject {
        // kind is m or s, so a key looks like "m123"; a hit returns the same object that earlier
        // callers got.
        val key = kind + id
        synchronized(infoMem) { infoMem[key] }?.let { return it }
        // 412 when no login is set; this is checked after the cache, so cached pages still load.
        val l = login ?: throw ProxyError("Add your IPTV service first.", 412)
        val d = db
        var out: JSONObject
        if (kind == "m") {
            val m = d.movieById[id] ?: throw ProxyError("That movie isn't on your service any more.", 404)
            // non-Xtream logins and ids starting with p are built from the snapshot alone, with no
            // network call and with plot and backdrops left empty.
            if (l.type != "xtream" || id.startsWith("p")) {
                out = JSONObject().put("id", id).put("name", m.name).put("poster", m.p)
                    .put("backdrops", JSONArray()).put("plot", "").put("year", m.y).put("rating", m.r).put("duration", 0)
            } else {
                // a fetch or JSON failure becomes a 502; the message passes through scrub with the
                // login before it is shown.
                val root = try { JSONObject(fetchText(xurl(l, "get_vod_info", "&vod_id=" + enc(id)), 30000)) } catch (e: Exception) { throw ProxyError("Couldn't get the details from your provider (" + scrub(e.message ?: "", l) + ").", 502) }
                val info = root.optJSONObject("info") ?: JSONObject()
                val data = root.optJSONObject("movie_data") ?: JSONObject()
                // each field falls back in turn through movie_data, info, then the catalogue
                // entry; year and rating keep the provider value only when it is above zero, and
                // duration prefers duration_secs over parsing duration.
                out = JSONObject().put("id", id).put("name", data.optString("name").ifEmpty { info.optString("name").ifEmpty { m.name } })
                    .put("poster", firstStr(info, "movie_image").ifEmpty { firstStr(info, "cover_big").ifEmpty { m.p } })
                    .put("backdrops", strList(info, "backdrop_path"))
                    .put("plot", info.optString("plot").ifEmpty { info.optString("description") })
                    .put("cast", info.optString("cast").ifEmpty { info.optString("actors") })
                    .put("director", info.optString("director"))
                    .put("genre", info.optString("genre"))
                    .put("year", yearOf(info.optString("releasedate").ifEmpty { info.optString("release_date") }).takeIf { it > 0 } ?: m.y)
                    .put("duration", info.optString("duration_secs").toIntOrNull() ?: durSecs(info.optString("duration")))
                    .put("rating", num(info.optString("rating")).let { if (it > 0) it else null } ?: m.r)
                    .put("age", info.optString("age").ifEmpty { info.optString("mpaa_rating") })
                    .put("trailer", info.optString("youtube_trailer").ifEmpty { info.optString("trailer") })
            }
        } else {
            val s = d.showById[id] ?: throw ProxyError("That show isn't on your service any more.", 404)
            if (l.type != "xtream" || id.startsWith("p")) {
                //a season per pile of episodes, in the order the numbers give
                out = JSONObject().put("id", id).put("name", s.name).put("poster", s.p)
                    .put("backdrops", if (s.b.isNotEmpty()) JSONArray().put(s.b) else JSONArray())
                    .put("plot", s.d).put("genre", s.g).put("year", s.y).put("rating", s.r)
                // episodes s1e2, s2e1, s1e1 give Season 1 with 1,2 and then Season 2 with 1; plot,
                // dur and still are left as placeholders.
                val seasons = JSONArray()
                s.eps.groupBy { it.s }.toSortedMap().forEach { (n, eps) ->
                    val eps2 = JSONArray(); eps.sortedBy { it.e }.forEach { e ->
                        eps2.put(JSONObject().put("id", e.id).put("n", e.e).put("title", e.t).put("plot", "").put("dur", 0).put("still", ""))
                    }
                    seasons.put(JSONObject().put("n", n).put("name", "Season $n").put("eps", eps2))
                }
                out.put("seasons", seasons)
            } else {
                val root = try { JSONObject(fetchText(xurl(l, "get_series_info", "&series_id=" + enc(id)), 30000)) } catch (e: Exception) { throw ProxyError("Couldn't get the details from your provider (" + scrub(e.message ?: "", l) + ").", 502) }
                val info = root.optJSONObject("info") ?: JSONObject()
                // season names are keyed by season_number as a string, to match the keys of the
                // episodes object.
                val names = HashMap<String, String>(); val arr = root.optJSONArray("seasons"); if (arr != null) for (i in 0 until arr.length()) { val sd = arr.optJSONObject(i); if (sd != null) names[sd.optString("season_number")] = sd.optString("name") }
                val seasons = ArrayList<JSONObject>()
                val epRoot = root.optJSONObject("episodes")
                if (epRoot != null) for (key in epRoot.keys()) {
                    val eps = epRoot.optJSONArray(key) ?: continue
                    val clean = ArrayList<JSONObject>()
                    for (i in 0 until eps.length()) {
                        val ed = eps.optJSONObject(i) ?: continue
                        val einfo = ed.optJSONObject("info") ?: JSONObject()
                        val eid = ed.optString("id")
                        val ext = ed.optString("container_extension").ifEmpty { "mp4" }
                        // each episode's stream URL is recorded in epUrl under its id as the list
                        // is walked, under a lock because the map sits in the shared snapshot;
                        // container_extension defaults to mp4.
                        synchronized(d.epUrl) { d.epUrl[eid] = xstream(l, "series", eid, ext) }
                        clean.add(JSONObject().put("id", eid).put("n", ed.optString("episode_num").toIntOrNull() ?: 0).put("title", ed.optString("title")).put("plot", einfo.optString("plot")).put("dur", einfo.optString("duration_secs").toIntOrNull() ?: durSecs(einfo.optString("duration"))).put("still", firstStr(einfo, "movie_image")))
                    }
                    // an episode without a numeric episode_num has n 0 and sorts first.
                    if (clean.size > 1) clean.sortBy { it.optInt("n", 0) }
                    // a season key that isn't a number sorts as 0 and, without a name from the
                    // seasons list, is titled "Season " plus the key; seasons with no usable
                    // episodes are dropped.
                    if (clean.isNotEmpty()) seasons.add(JSONObject().put("n", key.toIntOrNull() ?: 0).put("name", names[key].orEmpty().ifEmpty { "Season $key" }).put("eps", JSONArray(clean)))
                }
                if (seasons.size > 1) seasons.sortBy { it.optInt("n", 0) }
                // provider backdrops come first; the catalogue's single b is used only when the
                // provider gave none.
                val imgs = strList(info, "backdrop_path"); if (imgs.length() == 0 && s.b.isNotEmpty()) imgs.put(s.b)
                out = JSONObject().put("id", id).put("name", info.optString("name").ifEmpty { s.name })
                    .put("poster", firstStr(info, "cover").ifEmpty { s.p })
                    .put("backdrops", imgs)
                    .put("plot", info.optString("plot").ifEmpty { s.d })
                    .put("cast", info.optString("cast")).put("director", info.optString("director"))
                    .put("genre", info.optString("genre").ifEmpty { s.g })
                    .put("year", yearOf(info.optString("releaseDate").ifEmpty { info.optString("release_date") }).takeIf { it > 0 } ?: s.y)
                    .put("rating", num(info.optString("rating")).let { if (it > 0) it else null } ?: s.r)
                    .put("seasons", JSONArray(seasons))
                    .put("trailer", info.optString("youtube_trailer").ifEmpty { info.optString("trailer") })
            }
        }
        //fill gaps from TVmaze for shows and Wikidata for movies; lookup failures are ignored
        if (kind == "s") {
            // any exception from TVmaze is swallowed, so the page still loads with provider data.
            try {
                val tvr = TvMaze.lookup(out.optString("name"), out.optInt("year"))
                if (tvr != null) {
                    val imgs = out.optJSONArray("backdrops") ?: JSONArray()
                    // TVmaze's background goes to the front of the existing backdrops.
                    if (tvr.background.isNotEmpty()) { val n = JSONArray().put(tvr.background); for (i in 0 until imgs.length()) n.put(imgs.get(i)); out.put("backdrops", n) }
                    val cur = out.optString("plot")
                    // the plot is replaced only when blank, or when cutOff says it looks truncated
                    // and the summary is longer.
                    if (tvr.summary.isNotEmpty() && (cur.isBlank() || (cutOff(cur) && tvr.summary.length > cur.length))) out.put("plot", tvr.summary)
                    if (out.optString("genre").isBlank() && tvr.genres.isNotEmpty()) out.put("genre", tvr.genres)
                    if (out.optDouble("rating", 0.0) <= 0 && tvr.rating > 0) out.put("rating", tvr.rating)
                    if (out.optString("poster").isBlank() && tvr.poster.isNotEmpty()) out.put("poster", tvr.poster)
                    // where is overwritten, not merged.
                    if (tvr.service.isNotEmpty()) out.put("where", JSONArray().put(JSONObject().put("name", tvr.service).put("url", tvr.link)))
                    out.put("credit", "TV details from TVmaze (tvmaze.com)")
                }
            } catch (e: Exception) {}
        }
        if (kind == "m") {
            try {
                val md = Wikidata.movie(out.optString("name"), out.optInt("year"))
                if (md != null) {
                    // minutes become seconds, and only when no duration is known: 95 becomes 5700.
                    if (out.optInt("duration") <= 0 && md.minutes > 0) out.put("duration", md.minutes * 60)
                    // an empty where from Wikidata leaves any existing where in place.
                    if (md.where.isNotEmpty()) {
                        val arr = JSONArray(); for ((n, u) in md.where) arr.put(JSONObject().put("name", n).put("url", u))
                        out.put("where", arr)
                    }
                    out.put("credit", "Movie details from Wikidata (wikidata.org)")
                }
            } catch (e: Exception) {}
        }
        //a plot cut off mid-sentence gets trailing punctuation trimmed and an ellipsis
        val pl = out.optString("plot")
        if (cutOff(pl)) {
            // a 150-character plot ending "the crew must decide," ends up as "the crew must
            // decide…"; this runs after enrichment, and since the ellipsis is in cutOff's closing
            // set, the stored plot no longer counts as cut off.
            out.put("plot", pl.trimEnd().trimEnd(',', ';', ':', '-') + "…")
        }

        // stored only after enrichment and trimming, including when a lookup failed, so that
        // lookup isn't repeated for this key while the entry stays.
        synchronized(infoMem) { infoMem[key] = out }
        return out
    }

    //long text that doesn't end in closing punctuation looks truncated
    private fun cutOff(p: String): Boolean {
        // trailing whitespace doesn't count; the length test runs first, so an empty string
        // returns false before last() could throw.
        val s = p.trimEnd()
        return s.length >= 120 && s.last() !in ".!?\u2026\"\u201d\u2019')]"
    }

}
