/*
 * Keeps the provider lineup loaded and current. ensureLive fills it from the saved cache file or
 * from the provider. refreshInBackground and reloadVod refetch on worker threads. Every result
 * goes through publish or publishGuide under pubLock, which drop any result whose login is no
 * longer the active one. UI status sits in volatile fields with private setters, written by
 * background tasks and read from any thread. HTTP goes through openStream, and error text passes
 * through scrub before it is shown or kept.
 */
package tv.bigtime.app

import android.content.Context
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

object Engine {
    private lateinit var appCtx: Context

    /**
     * Replaced wholesale by publish, so a reader that grabs this reference keeps a consistent set
     * of sections while a new one is built.
     */
    @Volatile var db: Db = Db()
        private set
    /**
     * Progress text set while ensureLive works. Every exit path of ensureLive clears it again,
     * including the error paths.
     */
    @Volatile var step: String = ""
        private set
    @Volatile var notes: List<String> = emptyList()
        private set
    @Volatile var moviesBusy = false
        private set
    @Volatile var showsBusy = false
        private set
    @Volatile var vodError: String = ""
        private set
    @Volatile var guideBusy = false
        private set
    @Volatile var guideError: String = ""
        private set

    /** Called after a background refresh has published a new lineup. */
    var onUpdated: (() -> Unit)? = null
    var onGuide: ((Boolean) -> Unit)? = null

    /**
     * Removes the six stored login keys. Then, under the object lock, it resets the published
     * value, deletes the active cache file and empties infoMem.
     */
    fun forgetLogin() {
        prefs.edit().remove("iptvType").remove("iptvServer").remove("iptvUser").remove("iptvPass")
            .remove("iptvM3u").remove("iptvEpg").apply()
        synchronized(this) { db = Db(); cacheFile().delete(); infoMem.clear() }
    }

    /** The User-Agent sent on provider HTTP requests. */
    val userAgent: String get() = "VLC/3.0.20 LibVLC/3.0.20"

    /**
     * Used for every credential put into a URL, so spaces or symbols in a user name or password
     * cannot break the query or path.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Xtream `player_api.php` URL for the given action (none when empty). */
    private fun xurl(l: Login, action: String, extra: String = ""): String =
        "${l.server}/player_api.php?username=${enc(l.user)}&password=${enc(l.pass)}" +
            (if (action.isNotEmpty()) "&action=$action" else "") + extra

    /** Xtream stream URL; `kind` is the path segment, the extension is left off when empty. */
    private fun xstream(l: Login, kind: String, id: String, ext: String): String =
        "${l.server}/$kind/${enc(l.user)}/${enc(l.pass)}/$id" + (if (ext.isNotEmpty()) ".$ext" else "")

    /** Scrub credentials from anything we log. */
    private fun scrub(s: String, l: Login? = login): String {
        // Each of user, password, m3u and epg is replaced both raw and URL-encoded, since it may
        // appear either way in a URL. Values shorter than 3 characters are skipped.
        var r = s
        if (l != null) for (v in listOf(l.user, l.pass, l.m3u, l.epg)) {
            if (v.length >= 3) { r = r.replace(v, "•••"); r = r.replace(enc(v), "•••") }
        }
        // A final pattern pass masks secret query parameters, keeping the parameter name and
        // hiding its value.
        return r.replace(SECRET_PARAM_RX, "$1=•••")
    }

    /**
     * Open an HTTP stream over the (decompressed) body. Follows up to 6 redirects by hand, unpacks gzip
     * announced by Content-Encoding and also sniffs the gzip magic bytes as a safety net.
     */
    private fun openStream(url: String, timeout: Int = 30_000): InputStream {
        var target = url
        // At most six connections are made. Example: if every response is a 3xx, the sixth
        // redirect ends the loop and "too many redirects" is thrown.
        for (hop in 0..5) {
            val c = URL(target).openConnection() as HttpURLConnection
            c.connectTimeout = 15_000; c.readTimeout = timeout
            // Redirects are followed by hand so that each hop gets the same headers and timeouts.
            c.instanceFollowRedirects = false
            c.setRequestProperty("user-agent", userAgent)
            c.setRequestProperty("accept", "*/*")
            c.setRequestProperty("accept-encoding", "gzip")
            val code = c.responseCode
            if (code in 300..399) {
                val loc = c.getHeaderField("location") ?: throw Exception("HTTP $code")
                // Resolves a relative Location against the current URL. The connection is closed
                // before the next hop.
                target = URL(URL(target), loc).toString(); c.disconnect(); continue
            }
            if (code >= 400) { c.disconnect(); throw Exception("HTTP $code") }
            val raw = BufferedInputStream(c.inputStream, 64 * 1024)
            val enc = c.contentEncoding.orEmpty()
            if (enc.contains("gzip", true)) return java.util.zip.GZIPInputStream(raw, 64 * 1024)
            // Peeks at two bytes and resets, so a plain body is returned with nothing consumed.
            raw.mark(4)
            val b1 = raw.read(); val b2 = raw.read(); raw.reset()
            return if (b1 == 0x1f && b2 == 0x8b) java.util.zip.GZIPInputStream(raw, 64 * 1024) else raw
        }
        throw Exception("too many redirects")
    }

    /**
     * Reads the whole body into memory, with a longer default read timeout than openStream.
     */
    private fun fetchText(url: String, timeout: Int = 60_000): String =
        openStream(url, timeout).use { it.reader().readText() }

    /** True while the movie ("m") or show catalogue is loading and still empty. */
    fun vodLoading(kind: String): Boolean =
        if (kind == "m") moviesBusy && db.movies.isEmpty() else showsBusy && db.shows.isEmpty()

    /** Cache files are keyed per provider login so one account never sees another's data. */
    private fun activeFileKey(): String = fileKey(login?.let { keyOf(it) } ?: "")

    /** The saved lineup of the active login. */
    private fun cacheFile(): File = File(appCtx.filesDir, "lineup-v3-${activeFileKey()}.json.gz").also {
        // Migrate the pre-user-scoped file once
        val v2 = File(appCtx.filesDir, "lineup-v2.json.gz")
        if (!it.exists() && v2.exists() && login != null) v2.renameTo(it)
    }
    /** The saved guide of the active login, named like the lineup file. */
    private fun guideFile(): File = File(appCtx.filesDir, "guide-v3-${activeFileKey()}.json.gz").also {
        val v2 = File(appCtx.filesDir, "guide-v2.json.gz")
        if (!it.exists() && v2.exists() && login != null) v2.renameTo(it)
    }
    private fun oldCacheFile(): File = File(appCtx.filesDir, "lineup-v1.json.gz")
    private val loadLock = Any(); private val pubLock = Any()
    @Volatile private var bgRunning = false
    @Volatile private var lastVodTry = 0L

    /** True when a fetch made for [from] no longer belongs to the active login. */
    private fun stale(from: Login?) = from != null && login?.let { keyOf(it) } != keyOf(from)

    /**
     * Swap freshly-loaded sections into a new Db, so the published one is never changed mid-read.
     * Null sections carry forward the live copy as-is.
     */
    private fun publish(live: Db? = null, movies: Db? = null, shows: Db? = null, from: Login? = null) {
        synchronized(pubLock) {
            if (stale(from)) return  // login changed mid-flight; drop the older fetch
            // Each section comes from its argument, or from the current value when the argument is
            // null. Example: publish(live = nd) replaces only the channels and account fields and
            // keeps the current movies and shows.
            val cur = db; val lv = live ?: cur; val mv = movies ?: cur; val sh = shows ?: cur
            val nd = Db()
            nd.groups.addAll(lv.groups); nd.channels.addAll(lv.channels); nd.updatedAt = lv.updatedAt
            nd.acctStatus = lv.acctStatus; nd.acctExpires = lv.acctExpires; nd.maxConn = lv.maxConn
            nd.movieCats.addAll(mv.movieCats); nd.movies.addAll(mv.movies)
            nd.showCats.addAll(sh.showCats); nd.shows.addAll(sh.shows)
            // The full guide is always carried over from the current value, because guide data
            // arrives only through publishGuide.
            nd.progs = cur.progs; nd.epgAt = cur.epgAt; nd.programmes = cur.programmes
            // A channel is marked as having a guide when the full guide has entries for its id, or
            // when a short EPG was loaded on demand for it.
            for (c in nd.channels) c.epg = nd.progs[c.id]?.isNotEmpty() == true || shortEpg.containsKey(c.id)
            // Assigned last, so readers never see a half-filled value.
            nd.index(); db = nd
        }
    }
    private fun publishGuide(progs: Map<String, ArrayList<P>>, programmes: Int, epgAt: Long, from: Login? = null) {
        synchronized(pubLock) {
            if (stale(from)) return
            val cur = db
            // In-place update of the published Db.
            cur.progs = progs; cur.programmes = programmes; cur.epgAt = epgAt
            for (c in cur.channels) c.epg = !progs[c.id].isNullOrEmpty() || shortEpg.containsKey(c.id)
            // Short EPG lists are kept, but their attempt and completion records are cleared, so
            // on-demand loads can run again.
            shortTried.clear(); shortDone.clear()  // a full guide refresh re-baselines the on-demand one
        }
    }

    /** Per-channel short EPG loaded on demand, with its attempt and completion records. */
    private val shortEpg = ConcurrentHashMap<String, ArrayList<P>>()
    private val shortTried = ConcurrentHashMap<String, Long>()
    private val shortDone: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Make sure the live lineup is loaded. The saved lineup comes first: younger than 6 h it is served
     * as is while VOD and guide fill in off-thread, older it is refreshed in the background. Without a
     * saved lineup the channels are fetched from the provider before returning. Single-flight via [loadLock].
     */
    fun ensureLive() {
        // Unlocked fast path. The check is repeated inside loadLock so that concurrent callers
        // load only once.
        if (db.channels.isNotEmpty()) return
        synchronized(loadLock) {
            if (db.channels.isNotEmpty()) return
            val l = login ?: throw ProxyError("Add your IPTV service first.", 412)

            step = "Opening your saved channels…"
            // A broken cache leaves the lineup empty and falls through to a network fetch.
            try { loadCache() } catch (t: Throwable) { }

            if (db.channels.isNotEmpty()) {
                step = ""
                val cur = db
                val age = System.currentTimeMillis() - cur.updatedAt
                // Six hours is 21,600,000 ms. Example: a lineup saved 7 h ago is returned at once
                // while a refresh, guide included, runs behind it.
                val fresh = age <= 6 * 60 * 60_000L
                if (!fresh) {
                    refreshInBackground(true)
                    return
                }
                // A saved Xtream lineup without any EPG ids is refetched.
                if (l.type == "xtream" && cur.channels.none { it.eid.isNotEmpty() }) {
                    refreshInBackground(true)
                    return
                }
                if (l.type == "xtream" && (cur.movies.isEmpty() && cur.shows.isEmpty())) {
                    Bg.slow.execute { loadVod(l) }
                }
                // The saved guide is loaded first. A network refresh follows only when the guide
                // is older than 3 h.
                Bg.slow.execute { loadSavedGuide(); if (System.currentTimeMillis() - db.epgAt > 3 * 60 * 60_000L) refreshGuide() }
                return
            }

            val nd = Db()
            try {
                // A ProxyError passes through unchanged. Any other failure becomes a 502 whose
                // message has been scrubbed.
                loadLive(l, nd)
            } catch (e: ProxyError) {
                step = ""
                throw e
            } catch (e: Exception) {
                step = ""
                throw ProxyError("Couldn't load channels from your provider: " + scrub(e.message ?: e.toString(), l), 502)
            }
            if (nd.channels.isEmpty()) {
                step = ""
                throw ProxyError("Your provider returned no live channels.", 502)
            }
            nd.updatedAt = System.currentTimeMillis()
            // A fresh fetch fills all three sections from the same result.
            publish(nd, nd, nd, l)
            step = ""
            Bg.slow.execute { try { saveLineup() } catch (t: Throwable) { } }
            if (l.type == "xtream") Bg.slow.execute { loadVod(l) }
            refreshGuide()
        }
    }

    /**
     * Refresh the live lineup in the background. Serves the current lineup until this lands,
     * then swaps a fresh one in.
     */
    fun refreshInBackground(guideToo: Boolean = false) {
        val l = login ?: return
        // Only one background refresh runs at a time. A second call returns while the flag is set,
        // and the flag is cleared in finally even on failure.
        if (bgRunning) return; bgRunning = true
        Bg.slow.execute {
            try {
                val nd = Db(); loadLive(l, nd)
                // Drop a result when the viewer signed out meanwhile.
                if (nd.channels.isNotEmpty() && login != null) {
                    nd.updatedAt = System.currentTimeMillis()
                    // An M3U load carries its VOD too; an Xtream live refresh keeps the current movies and shows.
                    if (l.type == "m3u") publish(live = nd, movies = nd, shows = nd, from = l)
                    else publish(live = nd, from = l)
                    saveLineup(); onUpdated?.invoke()
                }
            } catch (t: Throwable) {
                // Replaces any earlier notes with this single failure line.
                notes = listOf("refresh: " + scrub(t.message ?: "", l))
            } finally {
                bgRunning = false
            }
            // The guide and VOD steps run even when the live refresh failed, so an old lineup can
            // still gain a guide and VOD.
            if (guideToo) {
                if (db.progs.isEmpty()) loadSavedGuide()
                refreshGuide()
            }
            if (l.type == "xtream") loadVod(l)
        }
    }

    /** Reload the VOD catalogue of the active login, at most once a minute. */
    fun reloadVod() {
        val l = login ?: return
        val now = System.currentTimeMillis()
        // The timestamp is set before loading starts, so a failed attempt also blocks retries for
        // a minute. Example: calls at 0 s and 61 s load, and a call at 30 s is ignored.
        if (now - lastVodTry >= 60_000L) { lastVodTry = now; Bg.slow.execute { loadVod(l) } }
    }
}
