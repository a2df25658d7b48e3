/*
 * Engine loads an IPTV service's catalogue and TV guide in the background and hands the results to
 * publish and publishGuide. For an xtream login, loadVod reads movie and series categories and
 * streams section by section. refreshGuide downloads and filters an XMLTV guide, and
 * loadSavedGuide restores a gzipped JSON copy at startup. fillShortEpg fetches per-channel
 * listings for channels the guide left empty. The volatile db is swapped whole, so each reader
 * first copies it to a local. Busy flags are set under locks, and the onUpdated and onGuide
 * callbacks run on whichever worker thread finished the job.
 */
package tv.bigtime.app

import android.util.JsonReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

object Engine {

    /**
     * Set only inside synchronized blocks, so two refreshGuide calls can't both start, but cleared
     * without the lock once the work ends.
     */
    @Volatile private var guideBusy = false
    @Volatile private var moviesBusy = false
    /**
     * Not volatile and invoked from worker threads, so the callback must switch to the UI thread
     * itself if it needs to.
     */
    private var onGuide: ((Boolean) -> Unit)? = null
    private var onUpdated: (() -> Unit)? = null
    @Volatile private var showsBusy = false
    /**
     * Replaced rather than mutated by loaders, so methods take one snapshot (see refreshGuide and
     * fillShortEpg) to avoid mixing two versions.
     */
    @Volatile private var db = Db()
    @Volatile private var notes: List<String> = emptyList()
    private val vodLock = Any()
    @Volatile private var vodError = ""
    @Volatile private var guideError = ""
    private val guideLock = Any()
    private val shortEpg = ConcurrentHashMap<String, ArrayList<P>>()
    /**
     * Channel id to the millisecond time its short EPG fetch was last started, used for the
     * 20-minute skip.
     */
    private val shortTried = ConcurrentHashMap<String, Long>()
    /**
     * Ids whose short EPG fetch returned without error, including ones that came back empty.
     */
    private val shortDone: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Six workers, so at most six short EPG fetches run at once; the rest of up to 40 queue behind
     * them.
     */
    private val epgPool: ExecutorService = Executors.newFixedThreadPool(6)
    private var playlistEpg = ""

    /**
     * count is incremented while streams are read and counts only streams that landed in this
     * group.
     */
    class Grp(val name: String, var count: Int)

    // Loads movie and series categories and streams. Each section publishes as soon as
    // it's ready and fails on its own, so an error in one section doesn't drop the other.
    private fun loadVod(l: Login) {
        if (l.type != "xtream") return
        /**
         * Either flag blocks a new load, and both are set in the same lock, so movie and show
         * loading never overlap with another run.
         */
        synchronized(vodLock) {
            if (moviesBusy || showsBusy) return
            moviesBusy = true
            showsBusy = true
        }
        val errors = ArrayList<String>()
        try {
            val db2 = Db()
            try {
                val catIndex = HashMap<String, Int>()
                readArray(xurl(l, "get_vod_categories")) {
                    // Maps the provider's category id to its index in movieCats; a repeated id
                    // points at the later group, leaving the earlier one at count 0.
                    catIndex[it["category_id"] ?: ""] = db2.movieCats.size
                    db2.movieCats.add(Grp((it["category_name"] ?: "Other").trim(), 0))
                }
                readArray(xurl(l, "get_vod_streams"), 300_000) { o ->
                    val id = o["stream_id"] ?: return@readArray
                    var ci = catIndex[o["category_id"] ?: ""]
                    // Unknown category ids get their own "Other" group, remembered under that id.
                    // For example, if id "99" is unlisted and movieCats has 5 groups, ci becomes
                    // 5, and later streams in "99" reuse index 5.
                    if (ci == null) { ci = db2.movieCats.size; catIndex[o["category_id"] ?: ""] = ci; db2.movieCats.add(Grp("Other", 0)) }
                    db2.movieCats[ci].count++
                    val ext = (o["container_extension"] ?: "").ifEmpty { "mp4" }
                    // "added" goes through Double before Long, so "1600000000.0" parses as well as
                    // "1600000000"; missing or bad values give 0.
                    db2.movies.add(Vod(id, (o["name"] ?: "").trim(), ci, o["stream_icon"] ?: "",
                        rating(o), o["added"]?.toDoubleOrNull()?.toLong() ?: 0L, yearOf(o["year"] ?: o["releaseDate"] ?: o["name"]),
                        ext, xstream(l, "movie", id, ext)))
                }
            } catch (e: Throwable) { errors.add("movies: " + scrub(e.message ?: e.toString(), l)) }
            // Publish the movies we got, even if it's a partial list.
            if (db2.movies.isNotEmpty() || errors.isEmpty()) publish(movies = db2, login = l)
            // Cleared early so movies read as idle while shows still load; a new loadVod stays
            // blocked because showsBusy is still set.
            moviesBusy = false
            onUpdated?.invoke()

            val db3 = Db()
            try {
                val catIndex = HashMap<String, Int>()
                readArray(xurl(l, "get_series_categories")) {
                    catIndex[it["category_id"] ?: ""] = db3.showCats.size
                    db3.showCats.add(Grp((it["category_name"] ?: "Other").trim(), 0))
                }
                readArray(xurl(l, "get_series"), 300_000) { o ->
                    val id = o["series_id"] ?: return@readArray
                    var ci = catIndex[o["category_id"] ?: ""]
                    if (ci == null) { ci = db3.showCats.size; catIndex[o["category_id"] ?: ""] = ci; db3.showCats.add(Grp("Other", 0)) }
                    db3.showCats[ci].count++
                    db3.shows.add(Show(id, (o["name"] ?: "").trim(), ci, o["cover"] ?: "", o["backdrop_path"] ?: "",
                        rating(o),
                        o["last_modified"]?.toDoubleOrNull()?.toLong() ?: 0L, yearOf(o["releaseDate"] ?: o["release_date"] ?: o["year"]),
                        (o["genre"] ?: "").take(80), cutStory(o["plot"] ?: "")))
                }
            } catch (e: Throwable) { errors.add("TV shows: " + scrub(e.message ?: e.toString(), l)) }
            // errors may already hold a movies entry, so only a "TV shows" error suppresses
            // publishing an empty show list.
            if (db3.shows.isNotEmpty() || errors.none { it.startsWith("TV shows") }) {
                publish(shows = db3, login = l)
            }
        } finally {
            // Runs even if a read or publish throws, so the flags can never stay stuck on.
            moviesBusy = false; showsBusy = false
        }
        /**
         * Empty when both sections succeeded; otherwise one message per failed section, joined
         * with "; ".
         */
        vodError = errors.joinToString("; ")
        notes = errors
        try { saveLineup() } catch (e: Throwable) {}
        onUpdated?.invoke()
        // Warm the heroes last, once everything else is published.
        try { warmHeroes() } catch (e: Throwable) {}
    }

    // ---------- guide ----------
    // Downloads the XMLTV guide and keeps only programmes for channels we show, matched
    // by EPG id or by normalised channel name.
    fun refreshGuide() {
        val l = getLogin() ?: return
        synchronized(guideLock) {
            if (guideBusy) return
            guideBusy = true
        }
        Bg.slow.execute {
            val ok = try {
                val db = Engine.db
                val url = if (l.type == "xtream")
                    "${l.server}/xmltv.php?username=${enc(l.user)}&password=${enc(l.pass)}"
                else {
                    // Guide source precedence: the login's own EPG link, then playlistEpg, then
                    // the saved "m3uEpg" preference.
                    val src = l.epg.ifEmpty {
                        playlistEpg.ifEmpty { getPrefs().getString("m3uEpg", "") ?: "" }
                    }
                    if (src.isEmpty())
                        throw Exception("your playlist has no TV guide link — add one in Settings → Your IPTV service")
                    src
                }
                val byEid = HashMap<String, ArrayList<String>>()
                // Keys are lowercased EPG ids; several channels can share one id, so each maps to
                // a list of channel ids.
                db.channels.forEach { if (it.eid.isNotEmpty()) byEid.getOrPut(it.eid.lowercase()) { ArrayList() }.add(it.id) }
                val byName = HashMap<String, ArrayList<String>>()
                db.channels.forEach { val n = normName(it.name); if (n.isNotEmpty()) byName.getOrPut(n) { ArrayList() }.add(it.id) }
                // If the heap can't hold the guide, retry with a shorter, slimmer parse
                // rather than showing nothing.
                val parsed = try {
                    parseXmltv(url, byEid, byName, 36, true)
                } catch (e: OutOfMemoryError) {
                    System.gc()
                    parseXmltv(url, byEid, byName, 12, false)
                }
                // An empty match is treated as a failure, so guideError is set and onGuide gets
                // false instead of clearing the guide.
                if (parsed.second == 0) throw Exception("the guide from your provider had no listings for your channels")
                publishGuide(parsed.first, parsed.second, System.currentTimeMillis(), l)
                guideError = ""
                try { saveGuide() } catch (e: Throwable) {}
                true
            } catch (e: Throwable) {
                guideError = scrub(e.message ?: e.toString(), l)
                false
            } finally {
                guideBusy = false
            }
            // Called after guideBusy is cleared, so the callback may start another refresh.
            onGuide?.invoke(ok)
        }
    }

    // Loads the saved guide from disk, dropping programmes that ended more than three
    // hours ago.
    private fun loadSavedGuide() {
        val f = guideFile()
        // Only restores into an empty guide; a guide already loaded in memory wins.
        if (!f.exists() || db.progs.isNotEmpty()) return
        // Cutoff is in seconds. With now at 1,000,000 s it is 989,200, so a programme ending at
        // 989,000 is dropped.
        val cutoff = System.currentTimeMillis() / 1000 - 3 * 3600
        val progs = HashMap<String, ArrayList<P>>()
        var count = 0
        var at = 0L
        try {
            f.inputStream().buffered(65536).let { GZIPInputStream(it) }.use { gz ->
                val r = JsonReader(gz.reader())
                r.use {
                    r.beginObject()
                    while (r.hasNext()) {
                        when (r.nextName()) {
                            "epgAt" -> at = r.nextLong()
                            "progs" -> {
                                r.beginObject()
                                while (r.hasNext()) {
                                    val chId = r.nextName()
                                    val list = ArrayList<P>()
                                    r.beginArray()
                                    while (r.hasNext()) {
                                        r.beginArray()
                                        // Each programme is an array of two longs then five
                                        // strings, read strictly in order; any other layout throws
                                        // and abandons the load.
                                        val p = P(r.nextLong(), r.nextLong(), r.nextString(), r.nextString(),
                                            r.nextString(), r.nextString(), r.nextString())
                                        r.endArray()
                                        if (p.e > cutoff) list.add(p)
                                    }
                                    r.endArray()
                                    // Channels whose programmes all ended before the cutoff are
                                    // left out entirely.
                                    if (list.isNotEmpty()) { progs[chId] = list; count += list.size }
                                }
                                r.endObject()
                            }
                            else -> r.skipValue()
                        }
                    }
                    r.endObject()
                }
            }
        } catch (e: Throwable) { return }
        // Checked again because refreshGuide may have published a guide while the file was being
        // read.
        if (count > 0 && db.progs.isEmpty()) {
            publishGuide(progs, count, at)
            onGuide?.invoke(true)
        }
    }

    // ---------- short EPG ----------
    // Fetches listings for up to 40 of the given channels that have no guide data, on a
    // small thread pool, waiting up to 7 seconds in all. A channel tried in the last
    // 20 minutes is skipped; a failed fetch may be retried on the next call.
    private fun fillShortEpg(ids: List<String>) {
        val l = getLogin() ?: return
        if (l.type != "xtream") return
        val db = Engine.db
        val now = System.currentTimeMillis()
        // Skips channels with guide data or a cached short EPG, and ones tried within the last
        // 1,200,000 ms.
        val need = ids.filter {
            (db.progs[it].isNullOrEmpty()) && !shortEpg.containsKey(it) &&
                (now - (shortTried[it] ?: 0L)) > 20 * 60 * 1000L
        }.take(40)
        if (need.isEmpty()) return
        // Marked before submitting so an overlapping call doesn't queue the same channels again.
        need.forEach { shortTried[it] = now }
        val futures = need.map { id ->
            epgPool.submit {
                try {
                    val list = fetchShortEpg(l, id)
                    if (list.isNotEmpty()) {
                        shortEpg[id] = list
                        db.byId[id]?.epg = true
                    }
                    shortDone += id
                } catch (e: Throwable) {
                    shortTried.remove(id) // let it retry next pass
                }
            }
        }
        // One shared deadline: if the first future takes 5 s, all the rest together get about 2 s
        // more.
        val deadline = System.currentTimeMillis() + 7_000
        for (f in futures) {
            val left = deadline - System.currentTimeMillis()
            // Timeouts and task errors are swallowed; unfinished fetches keep running in the pool
            // and fill shortEpg later.
            try { f.get(left.coerceAtLeast(1L), TimeUnit.MILLISECONDS) } catch (e: Exception) {}
        }
    }

}
