/*
 * Answers the app's local JSON API from in-memory data. get splits the path from its query,
 * answers /api/me at once, and otherwise calls ensureLive. It then reads the current Db once and,
 * when the guide is stale, starts a throttled refreshGuide before branching per endpoint. The
 * endpoints cover channels, guide windows, now/next, device info, movie and show catalogues, home
 * rails and search. Shared state such as short guide slices, the list cache, the home cache and
 * the hero rails sits in volatile fields or concurrent maps, so requests can read it while other
 * calls replace it.
 */
package tv.bigtime.app

import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object Engine {
    /**
     * While true, get neither starts another guide refresh nor reports empty schedules for
     * channels that lack data.
     */
    @Volatile private var guideBusy: Boolean = false
    /**
     * Wall-clock milliseconds of the last refresh attempt, used to space attempts at least 15
     * minutes apart.
     */
    @Volatile private var lastGuideTry: Long = 0L
    /**
     * get copies this once into a local, so one request always works on a single snapshot; its
     * identity hash is part of every cache key, so assigning a new Db makes old cache entries
     * miss.
     */
    @Volatile private var db: Db = Db()
    /**
     * Returned as "loading" by /api/info.
     */
    @Volatile var step: String = ""

    // Short guide slices per channel, filled by fillShortEpg.
    private val shortEpg = ConcurrentHashMap<String, ArrayList<P>>()

    /**
     * Channel ids whose short guide fetch has finished; for Xtream logins an empty schedule is
     * reported only for these.
     */
    private val shortDone = ConcurrentHashMap.newKeySet<String>()

    /**
     * Movie and show hero rails; the home cache key uses the pair's identity, so a replaced pair
     * invalidates it but a mutated one does not.
     */
    @Volatile private var heroes: Pair<JSONArray, JSONArray> = Pair(JSONArray(), JSONArray())

    /**
     * A channel group with its channel count, serialised by /api/channels.
     */
    class Grp(val name: String, var count: Int)

    // Cache the filtered+sorted LIST of objects; serialize only the page that's shown.
    @Volatile private var listCache: Pair<String, List<Any>>? = null

    // Cached JSON of the home page's heavy rails, keyed on the database, the parental state
    // and the hero/trending data.
    @Volatile private var homeBase: Pair<Triple<Int, Boolean, Int>, String>? = null

    /** Router — path is e.g. "/api/channels" or "/api/epg?ids=...&from=&to=". */
    fun get(path: String): String {
        // The path without its query string picks the endpoint; q(path) parses the parameters.
        val p = path.substringBefore('?')
        val q = this.q(path)

        // /api/me is answered without waking the engine.
        if (p == "/api/me") return Household.json().toString()

        // Runs before db is read, for every endpoint except /api/me.
        ensureLive()
        val d = db

        // Refresh the guide once it is older than three hours, trying at most every 15 minutes.
        if (!guideBusy && d.channels.isNotEmpty() && System.currentTimeMillis() - d.epgAt > 3 * 60 * 60 * 1000L &&
            System.currentTimeMillis() - lastGuideTry > 15 * 60 * 1000L) {
            // Stamped before the call, so the 15-minute gap counts from the attempt, not from when
            // the refresh finishes.
            lastGuideTry = System.currentTimeMillis()
            refreshGuide()
        }

        when (p) {
            "/api/channels" -> {
                val groups = JSONArray(); d.groups.forEach { groups.put(JSONObject().put("name", it.name).put("count", it.count)) }
                val channels = JSONArray(); d.channels.forEach {
                    // The logo is sent only as a flag for whether it is non-empty.
                    channels.put(JSONObject().put("id", it.id).put("n", it.n).put("name", it.name)
                        .put("g", it.g).put("logo", it.logo.isNotEmpty()).put("epg", it.epg))
                }
                val epgChannels = d.channels.count { it.epg }
                return JSONObject()
                    .put("updatedAt", d.updatedAt).put("epgChannels", epgChannels)
                    .put("programmes", d.programmes)
                    .put("groups", groups).put("channels", channels).toString()
            }
            "/api/epg" -> {
                // The app fetches only the channels you're looking at: ?ids=a,b,c&from=&to=
                val now = System.currentTimeMillis() / 1000
                // The window is in epoch seconds and defaults to one hour back through four hours
                // ahead, e.g. now=10000 gives from=6400 and to=24400.
                val from = q["from"]?.toLongOrNull() ?: (now - 3600)
                val to = q["to"]?.toLongOrNull() ?: (now + 4 * 3600)
                val out = JSONObject()
                // Empty ids are dropped and at most 400 are kept, so "a,,b" becomes [a, b].
                val ids = (q["ids"] ?: "").split(',').filter { it.isNotEmpty() }.take(400)
                // Runs before the loop below reads shortEpg for the same ids.
                fillShortEpg(ids) // short guide for just these channels
                val slow = login?.type == "xtream"
                for (cid in ids) {
                    // The full guide is used only when its list is non-empty; otherwise the short
                    // slice is used, if any.
                    val p = d.progs[cid]?.takeIf { it.isNotEmpty() } ?: shortEpg[cid]
                    if (p == null) {
                        // An empty list means "no schedule": for Xtream only once a short-EPG
                        // fetch was done, and never while the guide is loading.
                        if (d.epgAt > 0 && !guideBusy && (!slow || shortDone.contains(cid)))
                            // Channels that get no key at all stay unanswered, unlike an empty
                            // array, which states there is no schedule.
                            out.put(cid, JSONArray())
                        continue
                    }
                    val arr = JSONArray()
                    for (e in p) {
                        // Keeps programmes that overlap the window: with from=6400 and to=24400,
                        // s=6000/e=7000 is kept, but e=6400 is not.
                        if (e.e > from && e.s < to)
                            // Each entry is [start, end, title, sub, d, cat, ep].
                            arr.put(JSONArray().put(e.s).put(e.e).put(e.t)
                                .put(e.sub).put(e.d).put(e.cat).put(e.ep))
                    }
                    out.put(cid, arr)
                }
                return out.toString()
            }
            "/api/nownext" -> {
                // Multi-channel now/next for Live TV rows: [ now[6], next[6]|null ] per channel.
                val at = System.currentTimeMillis() / 1000
                val out = JSONObject()
                // Merge short-EPG slices with the full guide; non-empty full guide entries win.
                val progMerged = HashMap<String, ArrayList<P>>(shortEpg).apply { putAll(d.progs.filter { it.value.isNotEmpty() }) }
                for ((id, p) in progMerged) {
                    // Takes the first programme that has not ended as "now", which relies on each
                    // list being in time order.
                    val nowIdx = p.indexOfFirst { it.e > at }                 // first with e > at
                    // Channels whose programmes have all ended are left out.
                    if (nowIdx < 0) continue
                    val nWhen = p[nowIdx]; val nNext = p.getOrNull(nowIdx + 1)
                    val item = JSONArray()
                        .put(JSONArray().put(nWhen.s).put(nWhen.e).put(nWhen.t).put(nWhen.sub).put(nWhen.d).put(nWhen.cat))
                        .put(if (nNext == null) JSONObject.NULL
                             else JSONArray().put(nNext.s).put(nNext.e).put(nNext.t).put(nNext.sub).put("").put(nNext.cat))
                    out.put(id, item)
                }
                return JSONObject().put("at", at).put("items", out).toString()
            }
            "/api/info" -> {
                // Counts channels flagged with guide data.
                val threeWayCount = d.channels.count { it.epg }
                return JSONObject().put("name", "This device").put("channels", d.channels.size).put("groups", d.groups.size)
                    .put("epgChannels", threeWayCount)
                    .put("epgCoverage", if (d.channels.isEmpty()) 0.0 else Math.round(threeWayCount * 1000.0 / d.channels.size) / 10.0)
                    .put("movies", d.movies.size).put("shows", d.shows.size)
                    .put("account", if (d.acctStatus.isEmpty() && d.acctExpires == 0L) JSONObject.NULL
                        else JSONObject().put("status", d.acctStatus.ifEmpty { "—" })
                            .put("expires", if (d.acctExpires > 0) d.acctExpires else JSONObject.NULL))
                    .put("maxStreams", d.maxConn).put("watching", JSONArray())
                    .put("loading", step).put("provider", summary()).toString()
            }

            // ── Movies & Shows ──
            "/api/movies/cats" -> {
                // A category's id is its index in movieCats, which is what the list endpoint's cat
                // parameter indexes; categories rejected by kidsOk are skipped but keep their
                // index.
                val r = JSONArray(); d.movieCats.forEachIndexed { i, c -> if (kidsOk(c.name)) r.put(JSONObject().put("id", i).put("name", c.name).put("count", c.count)) }
                return r.toString()
            }
            "/api/shows/cats" -> {
                val r = JSONArray(); d.showCats.forEachIndexed { i, c -> if (kidsOk(c.name)) r.put(JSONObject().put("id", i).put("name", c.name).put("count", c.count)) }
                return r.toString()
            }
            "/api/movies/list" -> {
                val cat = q["cat"]?.toIntOrNull(); val query = (q["q"] ?: "").lowercase(); val sort = q["sort"] ?: "recent"
                // limit defaults to 60 and is capped at 200; offset defaults to 0.
                val offset = q["offset"]?.toIntOrNull() ?: 0; val limit = (q["limit"]?.toIntOrNull() ?: 60).coerceAtMost(200)
                // Fast path: library order, no search, no parental filter — page straight from the stored list.
                if (query.isEmpty() && sort == "recent" && !Parental.hideAdult()) {
                    // The sublist bounds are clamped, so with 50 items, offset 40 and limit 60 the
                    // page is items 40 to 49, and any offset past the end gives an empty page.
                    val src = if (cat == null) d.mRecent else d.mByCat.getOrNull(cat) ?: emptyList()
                    val out = JSONObject().put("total", src.size)
                        .put("items", vodArr(src.subList(minOf(offset, src.size), minOf(offset + limit, src.size))))
                    return out.toString()
                }
                // General path: filter + sort, cached across requests (invalidated when parental flips).
                val key = listOf(p, cat, query, sort, Parental.hideAdult(), System.identityHashCode(d))
                val list: List<Any> = listCache?.takeIf { it.first == key.toString() }?.second ?: run {
                    // Filter in-domain, then reorder the (smaller) list — sorted lists are never mutated here.
                    val src = if (cat == null) d.mRecent else d.mByCat.getOrNull(cat) ?: emptyList()
                    // kidsOk is given null when the item's category index is outside movieCats.
                    var l = src.filter { (query.isEmpty() || it.name.lowercase().contains(query)) && kidsOk(d.movieCats.getOrNull(it.c)?.name) }
                    // Any sort other than rating, name or year keeps the source order.
                    l = when (sort) { "rating" -> l.sortedByDescending { it.r }; "name" -> l.sortedBy { it.name }
                        "year" -> l.sortedByDescending { it.y }; else -> l }
                    l.also { listCache = key.toString() to it }
                }
                // The cached list is typed Any, so the page is narrowed back to Vod before
                // serialising.
                return JSONObject().put("total", list.size)
                    .put("items", vodArr(list.drop(offset).take(limit).filterIsInstance<Vod>())).toString()
            }
            "/api/shows/list" -> {
                val cat = q["cat"]?.toIntOrNull(); val query = (q["q"] ?: "").lowercase(); val sort = q["sort"] ?: "recent"
                val offset = q["offset"]?.toIntOrNull() ?: 0; val limit = (q["limit"]?.toIntOrNull() ?: 60).coerceAtMost(200)
                // Same fast path and cache as movies, reading the show lists and categories.
                if (query.isEmpty() && sort == "recent" && !Parental.hideAdult()) {
                    val src = if (cat == null) d.sRecent else d.sByCat.getOrNull(cat) ?: emptyList()
                    val out = JSONObject().put("total", src.size)
                        .put("items", showArr(src.subList(minOf(offset, src.size), minOf(offset + limit, src.size))))
                    return out.toString()
                }
                // Shares the single listCache slot with movies, so switching between the two lists
                // rebuilds it.
                val key = listOf(p, cat, query, sort, Parental.hideAdult(), System.identityHashCode(d))
                val list: List<Any> = listCache?.takeIf { it.first == key.toString() }?.second ?: run {
                    val src = if (cat == null) d.sRecent else d.sByCat.getOrNull(cat) ?: emptyList()
                    var l = src.filter { (query.isEmpty() || it.name.lowercase().contains(query)) && kidsOk(d.showCats.getOrNull(it.c)?.name) }
                    l = when (sort) { "rating" -> l.sortedByDescending { it.r }; "name" -> l.sortedBy { it.name }
                        "year" -> l.sortedByDescending { it.y }; else -> l }
                    l.also { listCache = key.toString() to it }
                }
                return JSONObject().put("total", list.size)
                    .put("items", showArr(list.drop(offset).take(limit).filterIsInstance<Show>())).toString()
            }
            "/api/movies/info" -> return info("m", q["id"] ?: "").toString()
            "/api/shows/info" -> return info("s", q["id"] ?: "").toString()

            "/api/vod/home" -> {
                // The heavy rails are cached as a JSON string, keyed on the database identity,
                // the parental state and the hero/trending data. The user's own lists, progress
                // and picks are read every time and spliced in.
                val key = Triple(System.identityHashCode(d), Parental.hideAdult(),
                    System.identityHashCode(heroes) * 31 + System.identityHashCode(Trending.hits))
                // On a key miss the rails are rebuilt and stored as a string.
                val out = homeBase.takeIf { it?.first == key }?.second ?: run {
                    // Top rails need a rating of at least 7.0 and a year within three of the
                    // current year; new rails need a year within one.
                    val (hm, hs) = heroes; val y = Calendar.getInstance().get(Calendar.YEAR)
                    JSONObject()
                        .put("heroesMovies", hm).put("heroesShows", hs)
                        .put("recentMovies", vodArr(recentOf(d.mRecent, 30)))
                        .put("recentShows", showArr(recentShows(d.sRecent, 30)))
                        .put("topMovies", vodArr(d.mRecent.filter { it.p.isNotEmpty() && okV(it) && it.r >= 7.0 && it.y >= y - 3 }
                            .sortedByDescending { it.r }.take(30)))
                        .put("newMovies", vodArr(d.mRecent.filter { it.p.isNotEmpty() && okV(it) && it.y >= y - 1 }
                            .sortedWith(compareByDescending<Vod> { it.y }.thenByDescending { it.r }).take(30)))
                        .put("newShows", showArr(d.sRecent.filter { it.p.isNotEmpty() && okS(it) && it.y >= y - 1 }
                            .sortedWith(compareByDescending<Show> { it.y }.thenByDescending { it.r }).take(30)))
                        .put("trendingMovies", vodArr(Trending.movies(d, { okV(it) }, 10)))
                        .put("trendingShows", showArr(Trending.shows(d, { okS(it) }, 10)))
                        .toString().also { homeBase = key to it }
                }
                // Per-user parts, read fresh on every request.
                JSONObject(out).put("continue", Household.json().optJSONArray("continue") ?: JSONArray())
                    .put("pickedMovies", vodArr(Household.picked(d, "m").mapNotNull { d.movieById[it] }))
                    .put("pickedShows", showArr(Household.picked(d, "s").mapNotNull { d.showById[it] }))
                    .put("listMovies", vodArr(Household.list("m").mapNotNull { d.movieById[it] }))
                    .put("listShows", showArr(Household.list("s").mapNotNull { d.showById[it] }))
                    .toString().also { return it }
            }
            "/api/search" -> return Search.run(d, q["q"] ?: "", q["limit"]?.toIntOrNull() ?: 30).toString()
        }
        // Any path not matched above ends here as a 404.
        throw ProxyError("not found", 404)
    }

}
