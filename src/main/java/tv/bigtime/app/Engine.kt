/*
 * Declares file-private regular expressions, compiled once, for matching credential parameters,
 * URL extensions, season and episode markers, years, title noise and time strings.
 *
 * Keeps the provider lineup loaded and current. ensureLive fills it from the saved cache file or
 * from the provider. refreshInBackground and reloadVod refetch on worker threads. Every result
 * goes through publish or publishGuide under pubLock, which drop any result whose login is no
 * longer the active one. UI status sits in volatile fields with private setters, written by
 * background tasks and read from any thread. HTTP goes through openStream, and error text passes
 * through scrub before it is shown or kept.
 *
 * Engine loads an IPTV service's catalogue and TV guide in the background and hands the results to
 * publish and publishGuide. For an xtream login, loadVod reads movie and series categories and
 * streams section by section. refreshGuide downloads and filters an XMLTV guide, and
 * loadSavedGuide restores a gzipped JSON copy at startup. fillShortEpg fetches per-channel
 * listings for channels the guide left empty. The volatile db is swapped whole, so each reader
 * first copies it to a local. Busy flags are set under locks, and the onUpdated and onGuide
 * callbacks run on whichever worker thread finished the job.
 *
 * Fills a Db with categories and entries for a login. loadLive either queries an Xtream Codes API
 * (account check, then categories, then streams) or hands an M3U playlist to parseM3u, and always
 * ends by sorting channels. Categories are Grp entries whose list position is the number stored on
 * each channel, movie or show, and whose count grows as entries join. The volatile step string is
 * rewritten at each stage and every 500 entries, so another thread can read the latest progress
 * text. parseM3u also records the playlist's guide address in playlistEpg and in prefs.
 *
 * Streams remote JSON arrays and XMLTV guides into compact in-memory data. readArray walks a JSON
 * array one object at a time, flattening each object to string fields for a callback. parseXmltv
 * makes a single pull pass over an XMLTV feed: channel elements record display names, and each
 * programme is matched to tracked ids by epg id or by display name, filtered to a time window,
 * interned and grouped per id. Each group is then sorted and its overlaps are removed. Name
 * matching works only for channel elements that come before their programmes, because the match
 * for each channel is cached on first use.
 *
 * Persists and restores an in-memory catalogue of channels, groups, movies, shows with episodes,
 * and guide entries as gzip-compressed JSON. The whole catalogue lives in one Db snapshot held in
 * a volatile field. The two save functions write that snapshot as positional arrays, one file for
 * the lineup and one for the guide. loadCache parses the same layout back, drops stale guide
 * entries, and swaps in the new snapshot only once parsing finishes. Field order inside each array
 * is the format, so writer and reader must list values in exactly the same sequence.
 *
 * Answers the app's local JSON API from in-memory data. get splits the path from its query,
 * answers /api/me at once, and otherwise calls ensureLive. It then reads the current Db once and,
 * when the guide is stale, starts a throttled refreshGuide before branching per endpoint. The
 * endpoints cover channels, guide windows, now/next, device info, movie and show catalogues, home
 * rails and search. Shared state such as short guide slices, the list cache, the home cache and
 * the hero rails sits in volatile fields or concurrent maps, so requests can read it while other
 * calls replace it.
 *
 * Engine is a shared singleton that answers app requests from a catalog snapshot held in db and a
 * separate short guide map. Household POST actions are routed by path to Household, and unknown
 * paths fail with 404. Movies and shows are filtered by their category name through the parental
 * check before listing, and serialized to compact JSON. Guide windows, play URLs and small JSON
 * parsing helpers also read the current snapshot.
 *
 * Builds the JSON behind the app's hero rows and detail pages from a catalogue snapshot held in
 * db. warmHeroes takes up to 40 recent movies and up to 40 recent shows, skipping items with an
 * empty p or a category name matching Household.adult, and swaps both hero lists in at once. info
 * builds details either from the snapshot alone or from the Xtream provider. It then lets TVmaze
 * or Wikidata fill the gaps, marks plots that look truncated, and caches the finished object per
 * kind and id. Both methods read db once into a local, so each call works on a single snapshot
 * even if db is replaced meanwhile.
 *
 * Engine keeps an in-memory catalogue of live channels, guide programmes, movies and shows, plus
 * login records. Callers fill Db's lists, then call index() so the id maps and the sorted,
 * per-category views match those lists. pickHeroes() reads per-title details through info() and turns
 * them into compact hero entries. The volatile fields are replaced as whole objects, so another
 * thread sees either the old list or the new one.
 */
package tv.bigtime.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

// Credential query parameters (name=value).
private val SECRET_PARAM_RX = Regex("(username|password|user|pass|token)=([^&\\s\"]+)", RegexOption.IGNORE_CASE)
// Extension at the end of a URL or before its query.
private val RX_URL_EXT = Regex("\\.(\\w{2,4})(\\?|$)")
private val RX_MOVIE_URL = Regex("/movie/", RegexOption.IGNORE_CASE)
private val RX_SERIES_URL = Regex("/series/", RegexOption.IGNORE_CASE)
// Title, season, episode and rest from names like "Title S01E02 ...".
private val RX_EPISODE_TITLE = Regex("^(.*?)[\\s._-]*S(\\d{1,2})\\s*E(\\d{1,3})\\b(.*)$", RegexOption.IGNORE_CASE)
/**
 * No word boundaries, so any 19xx or 20xx run inside longer digits also matches, e.g. within
 * "12019".
 */
private val RX_YEAR = Regex("(19|20)\\d\\d")
// Quality tags and bracketed parts.
private val RX_NORM_SPACE = Regex("\\b(hd|fhd|uhd|4k|sd|hevc|h265|backup|raw)\\b|\\(.*?\\)|\\[.*?\\]")
// Two- or three-letter prefix followed by ':', '|' or '-'.
private val RX_NORM_STRIP = Regex("^[a-z]{2,3}\\s*[:|\\-]\\s*")
/**
 * Uppercase letters count as non-alphanumeric here, so text must be lowercased before this is
 * applied.
 */
private val RX_NORM_CHARS = Regex("[^a-z0-9]+")
// XMLTV time: yyyyMMddHHmm, optional seconds and +-hhmm offset.
private val RX_XMLTV_TIME = Regex("^(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)?\\s*([+-]\\d{4})?")
/**
 * Hours take any number of digits: "1:02:03" and "100:00:00" match, "02:03" does not.
 */
private val DURATION_REGEX = Regex("^(\\d+):(\\d\\d):(\\d\\d)$")
// "m:" or "e:" followed by an id.
internal val RX_PLAY_KEY = Regex("^[me]:[\\w-]+$")

/** Connects the app to an IPTV provider (Xtream account or M3U playlist link) and its TV guide. */
object Engine {
    /** A saved IPTV service and its login. */
    class Svc(val name: String, val l: Login)
    private const val UA = ""

    private lateinit var appCtx: Context
    @Volatile private var bgRunning = false
    @Volatile private var lastVodTry = 0L

    private val loadLock = Any()
    private val pubLock = Any()
    private val vodLock = Any()
    private val guideLock = Any()

    // Recently used info objects, least recently used dropped past 400 entries.
    private val infoMem = object : LinkedHashMap<String, JSONObject>(200, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>?): Boolean = size > 400
    }

    // Shortens a long description, preferring to cut at a word break.
    private fun cutStory(p: String): String {
        if (p.length <= 400) return p
        val s = p.take(399)
        val i = s.lastIndexOf(' ')
        return (if (i > 300) s.take(i) else s).trimEnd(*charArrayOf()) + ""
    }

    private val prefs: SharedPreferences get() = Proxy.prefs

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        Bg.slow.execute { sealLogins() }
    }

    // Re-stores any saved value still kept in plain form in sealed form.
    private fun sealLogins() {
        try {
            for (k in listOf("", "", "")) {
                val v = prefs.getString(k, "") ?: ""
                if (v.isEmpty() || Vault.sealed(v)) continue
                val sealed = Vault.seal(v)
                if (Vault.sealed(sealed) && Vault.open(sealed) == v) {
                    synchronized(this) {
                        if (prefs.getString(k, "") == v) prefs.edit().putString(k, sealed).commit()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    // ===== Login (Xtream or plain M3U playlist, each with an optional TV guide link) =====
    val login: Login?
        get() {
            val type = prefs.getString("", "") ?: ""
            val l = Login(
                type, prefs.getString("iptvServer", "") ?: "", prefs.getString("", "") ?: "",
                Vault.open(prefs.getString("", "")), Vault.open(prefs.getString("", "")),
                prefs.getString("", "") ?: "",
            )
            return when (type) {
                "xtream" -> if (l.server.isNotEmpty() && l.user.isNotEmpty() && l.pass.isNotEmpty()) l else null
                "" -> if (l.m3u.isNotEmpty()) l else null
                else -> null
            }
        }
    val configured get() = login != null
    fun summary(): String {
        val l = login ?: return "Not added yet"
        return if (l.type == "xtream") "Server " + l.server.removePrefix("http://").removePrefix("https://") + " · user " + l.user.take(2) + "•••"
        else "Playlist link (M3U)" + if (l.epg.isNotEmpty()) " + TV guide link" else ""
    }

    // Fills in a missing http:// scheme on whatever address was typed.
    private fun baseOf(s: String): String {
        val t = s.trim().trimEnd(*charArrayOf())
        return if (t.isEmpty() || t.startsWith("http://", true) || t.startsWith("https://", true)) t else "http://$t"
    }

    fun saveLogin(l: Login, replacing: Login? = null) {
        val n = if (l.type == "xtream")
            Login("xtream", baseOf(l.server), l.user.trim(), l.pass.trim(), "", "")
        else
            Login("", "", "", "", l.m3u.trim(), l.epg.trim())
        if (n.type == "xtream") {
            if (n.server.isEmpty() || n.user.isEmpty() || n.pass.isEmpty()) throw Exception("Fill in the server, username and password from your provider.")
            val reply = try { JSONObject(fetchText(xurl(n, ""), 20000)) }
            catch (e: Exception) { throw Exception("Couldn't reach your provider at ${n.server.removePrefix("http://")} (${scrub(e.message ?: "", n)}). Check the server address.") }
            val info = reply.optJSONObject("user_info")
                ?: throw Exception("That address answered, but not like an IPTV service. Check the server address.")
            if (info.optString("auth") == "0") throw Exception("Your provider didn't accept that username and password.")
            val status = info.optString("status")
            if (status.isNotEmpty() && !status.equals("Active", true)) throw Exception("Your provider says this login is \u201c" + status + "")
        } else {
            if (!n.m3u.startsWith("http://", true) && !n.m3u.startsWith("https://", true)) throw Exception("The playlist link should start with http:// or https://")
            val head = try {
                openStream(n.m3u, 20000).use { s ->
                    val buf = ByteArray(4096); val n = s.read(buf)
                    if (n > 0) String(buf, 0, n, Charsets.UTF_8) else ""
                }
            } catch (e: Exception) { throw Exception("Couldn't open the playlist link (${scrub(e.message ?: "", n)}).") }
            if (!head.contains("") && !head.contains("#EXTINF")) throw Exception("That link didn't give a channel playlist.")
        }
        val services = ArrayList(services())
        val key = keyOf(n)
        // Editing a service's credentials re-keys it (server/user/m3u changed). Swap the old service
        // in place instead of appending a second one.
        if (replacing != null && keyOf(replacing) != key) {
            val old = services.indexOfFirst { keyOf(it.l) == keyOf(replacing) }
            if (old >= 0) services[old] = Svc(nameOf(n), n)
        }
        val existing = services.indexOfFirst { keyOf(it.l) == key }
        if (existing >= 0) services[existing] = Svc(services[existing].name, n)
        else services.add(Svc(nameOf(n), n))
        saveServices(services)
        setActive(n)
        cacheFile().delete()
        guideFile().delete()
    }

    // Identity of a service for de-duplication — server+user for Xtream, the list URL for M3U.
    private fun keyOf(l: Login) =
        if (l.type == "xtream") (l.server.lowercase() + "|" + l.user) else l.m3u

    private fun nameOf(l: Login): String {
        val raw = if (l.type == "xtream") l.server else l.m3u
        val host = try {
            URI(baseOf(raw)).host
        } catch (e: Exception) {
            null
        }
        val short = (host ?: raw).removePrefix("")
        return short.ifEmpty { if (l.type == "xtream") "IPTV service" else "Playlist link" }
    }

    /** The saved services, with the login in use always among them. */
    fun services(): List<Svc> {
        // An empty or unreadable store reads as an empty list.
        val arr = try {
            JSONArray(Vault.open(prefs.getString("iptvServices", "[]")).ifEmpty { "[]" })
        } catch (e: Exception) {
            JSONArray()
        }
        val out = ArrayList<Svc>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val l = Login(o.optString("type"), o.optString("server"), o.optString("user"), o.optString("pass"), o.optString(""), o.optString(""))
            if (l.type == "xtream" || l.type == "") out.add(Svc(o.optString("name").ifEmpty { nameOf(l) }, l))
        }
        // The login in use is always listed, first when it was missing.
        login?.let {
            if (out.none { s -> keyOf(s.l) == keyOf(it) }) {
                out.add(0, Svc(nameOf(it), it))
                saveServices(out)
            }
        }
        return out
    }

    private fun saveServices(l: List<Svc>) {
        val arr = JSONArray()
        l.forEach { arr.put(JSONObject().put("name", it.name).put("type", it.l.type).put("server", it.l.server).put("user", it.l.user).put("pass", it.l.pass).put("", it.l.m3u).put("", it.l.epg)) }
        prefs.edit().putString("iptvServices", Vault.seal(arr.toString())).apply()
    }

    fun isActive(s: Svc) = login?.let { keyOf(it) } == keyOf(s.l)
    fun describe(s: Svc) = if (s.l.type == "xtream") s.l.server.removePrefix("http://").removePrefix("https://") + " · user " + s.l.user.take(2) + "•••" else "Playlist link (M3U)"

    private fun setActive(n: Login) {
        prefs.edit().putString("", n.type).putString("iptvServer", n.server).putString("", n.user)
            .putString("", Vault.seal(n.pass)).putString("", Vault.seal(n.m3u)).putString("", n.epg).apply()
        synchronized(this) {
            db = Db()
            infoMem.clear()
            heroes = Pair(JSONArray(), JSONArray())
            shortEpg.clear()
            shortTried.clear()
            shortDone.clear()
        }
    }

    /**
     * Make this saved service the one in use. Only the in-memory derived state is renewed —
     * it describes the channel list that just changed.
     */
    fun switchTo(s: Svc) {
        if (isActive(s)) return
        setActive(s.l)
    }

    /** Delete one saved service and only its data. Returns true when it was the last one. */
    fun removeService(s: Svc): Boolean {
        val key = keyOf(s.l)
        val rest = services().filter { keyOf(it.l) != key }
        // The cache files are keyed by service too, so removing one never throws away another's.
        File(appCtx.filesDir, "lineup-v3-" + fileKey(key) + ".json.gz").delete()   // this service's own lineup
        File(appCtx.filesDir, "guide-v3-" + fileKey(key) + ".json.gz").delete()    // this one's TV guide
        saveServices(rest)
        if (login?.let { keyOf(it) } == key) {
            val next = rest.firstOrNull()
            if (next != null) setActive(next.l) else forgetLogin()
        }
        return rest.isEmpty()
    }

    private fun fileKey(k: String) = Integer.toHexString(k.hashCode())

    /**
     * Replaced rather than mutated by loaders, so methods take one snapshot (see refreshGuide and
     * fillShortEpg) to avoid mixing two versions.
     *
     * loadCache replaces this whole rather than mutating it, and the volatile write lets other
     * threads see either the old snapshot or the fully built new one, never a partly filled one.
     *
     * get copies this once into a local, so one request always works on a single snapshot; its
     * identity hash is part of every cache key, so assigning a new Db makes old cache entries
     * miss.
     *
     * Volatile, so a snapshot assigned on one thread is seen by readers on others.
     *
     * Replaced wholesale by publish, so a reader that grabs this reference keeps a consistent set
     * of sections while a new one is built.
     */
    @Volatile var db: Db = Db()
        private set
    /**
     * Returned as "loading" by /api/info.
     *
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
    /**
     * Set only inside synchronized blocks, so two refreshGuide calls can't both start, but cleared
     * without the lock once the work ends.
     *
     * While true, get neither starts another guide refresh nor reports empty schedules for
     * channels that lack data.
     */
    @Volatile var guideBusy = false
        private set
    @Volatile var guideError: String = ""
        private set

    /**
     * Not volatile and invoked from worker threads, so the callback must switch to the UI thread
     * itself if it needs to.
     *
     * onUpdated is called after a background refresh has published a new lineup.
     */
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
            // Episode URLs that info() recorded go along, since its pages stay cached in infoMem.
            synchronized(cur.epUrl) { nd.epUrl.putAll(cur.epUrl) }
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
    // Short guide slices per channel, filled by fillShortEpg.
    private val shortEpg = ConcurrentHashMap<String, ArrayList<P>>()
    /**
     * Channel id to the millisecond time its short EPG fetch was last started, used for the
     * 20-minute skip.
     */
    private val shortTried = ConcurrentHashMap<String, Long>()
    /**
     * Ids whose short EPG fetch returned without error, including ones that came back empty.
     *
     * Channel ids whose short guide fetch has finished; for Xtream logins an empty schedule is
     * reported only for these.
     */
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

    /**
     * Six workers, so at most six short EPG fetches run at once; the rest of up to 40 queue behind
     * them.
     */
    private val epgPool: ExecutorService = Executors.newFixedThreadPool(6)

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
            val movieDb = Db()
            try {
                val catIndex = HashMap<String, Int>()
                readArray(xurl(l, "get_vod_categories")) {
                    // Maps the provider's category id to its index in movieCats; a repeated id
                    // points at the later group, leaving the earlier one at count 0.
                    catIndex[it["category_id"] ?: ""] = movieDb.movieCats.size
                    movieDb.movieCats.add(Grp((it["category_name"] ?: "Other").trim(), 0))
                }
                readArray(xurl(l, "get_vod_streams"), 300_000) { o ->
                    val id = o["stream_id"] ?: return@readArray
                    var ci = catIndex[o["category_id"] ?: ""]
                    // Unknown category ids get their own "Other" group, remembered under that id.
                    // For example, if id "99" is unlisted and movieCats has 5 groups, ci becomes
                    // 5, and later streams in "99" reuse index 5.
                    if (ci == null) { ci = movieDb.movieCats.size; catIndex[o["category_id"] ?: ""] = ci; movieDb.movieCats.add(Grp("Other", 0)) }
                    movieDb.movieCats[ci].count++
                    val ext = (o["container_extension"] ?: "").ifEmpty { "mp4" }
                    // "added" goes through Double before Long, so "1600000000.0" parses as well as
                    // "1600000000"; missing or bad values give 0.
                    movieDb.movies.add(Vod(id, (o["name"] ?: "").trim(), ci, o["stream_icon"] ?: "",
                        rating(o), o["added"]?.toDoubleOrNull()?.toLong() ?: 0L, yearOf(o["year"] ?: o["releaseDate"] ?: o["name"]),
                        ext, xstream(l, "movie", id, ext)))
                }
            } catch (e: Throwable) { errors.add("movies: " + scrub(e.message ?: e.toString(), l)) }
            // Publish the movies we got, even if it's a partial list.
            if (movieDb.movies.isNotEmpty() || errors.isEmpty()) publish(movies = movieDb, from = l)
            // Cleared early so movies read as idle while shows still load; a new loadVod stays
            // blocked because showsBusy is still set.
            moviesBusy = false
            onUpdated?.invoke()

            val showDb = Db()
            try {
                val catIndex = HashMap<String, Int>()
                readArray(xurl(l, "get_series_categories")) {
                    catIndex[it["category_id"] ?: ""] = showDb.showCats.size
                    showDb.showCats.add(Grp((it["category_name"] ?: "Other").trim(), 0))
                }
                readArray(xurl(l, "get_series"), 300_000) { o ->
                    val id = o["series_id"] ?: return@readArray
                    var ci = catIndex[o["category_id"] ?: ""]
                    if (ci == null) { ci = showDb.showCats.size; catIndex[o["category_id"] ?: ""] = ci; showDb.showCats.add(Grp("Other", 0)) }
                    showDb.showCats[ci].count++
                    showDb.shows.add(Show(id, (o["name"] ?: "").trim(), ci, o["cover"] ?: "", o["backdrop_path"] ?: "",
                        rating(o),
                        o["last_modified"]?.toDoubleOrNull()?.toLong() ?: 0L, yearOf(o["releaseDate"] ?: o["release_date"] ?: o["year"]),
                        (o["genre"] ?: "").take(80), cutStory(o["plot"] ?: "")))
                }
            } catch (e: Throwable) { errors.add("TV shows: " + scrub(e.message ?: e.toString(), l)) }
            // errors may already hold a movies entry, so only a "TV shows" error suppresses
            // publishing an empty show list.
            if (showDb.shows.isNotEmpty() || errors.none { it.startsWith("TV shows") }) {
                publish(shows = showDb, from = l)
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
        val l = login ?: return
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
                        playlistEpg.ifEmpty { prefs.getString("m3uEpg", "") ?: "" }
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
        val l = login ?: return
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

    // Loads live channels from an Xtream Codes login, or channels, movies and series from an M3U
    // playlist, and reports its progress through `step`.
    /**
     * Cleared at the start of every parseM3u run, then set only when the #EXTM3U header names a
     * guide.
     */
    private var playlistEpg = "" // points at an XMLTV file for an M3U login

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
        list.sortBy { it.s }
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
        nd.channels.sortWith(compareBy<Ch> { it.g }.thenBy { it.n })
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

    // Read a JSON array of objects, handing each to `each` as a map of
    // its scalar fields. Streaming: one object alive at a time; the same
    // map is cleared and reused for every object
    private inline fun readArray(url: String, timeout: Int = 60_000,
                                 crossinline each: (Map<String, String>) -> Unit) {
        // The stream is closed by use even on the early return, since readArray and use are both
        // inline.
        openStream(url, timeout).use { ins ->
            val r = JsonReader(ins.reader(Charsets.UTF_8))
            // Lenient mode accepts JSON that a strict reader would reject, such as unquoted names.
            r.isLenient = true
            // a document that is not an array (e.g. an error object)
            // degrades to "nothing parsed"
            if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return }
            r.beginArray()
            // The callback must copy anything it keeps, because the next object clears this map.
            val obj = HashMap<String, String>()
            while (r.hasNext()) {
                // Numbers, strings or nested arrays at the top level are skipped, so only objects
                // reach the callback.
                if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                obj.clear()
                r.beginObject()
                while (r.hasNext()) {
                    val k = r.nextName()
                    // Null and nested object values are skipped, so their keys stay absent; when a
                    // key repeats, the later scalar value wins.
                    when (r.peek()) {
                        // A number is stored as its text from the document, not as a parsed
                        // number.
                        JsonToken.STRING, JsonToken.NUMBER -> obj[k] = r.nextString()
                        JsonToken.BOOLEAN -> obj[k] = r.nextBoolean().toString()
                        // an array field keeps its first string element;
                        // an array without one leaves the key unmapped
                        JsonToken.BEGIN_ARRAY -> {
                            r.beginArray()
                            var first = ""
                            while (r.hasNext()) {
                                // An empty string does not count as found, so ["", "a"] maps the
                                // key to "a".
                                if (first.isEmpty()
                                        && r.peek() == JsonToken.STRING) first = r.nextString()
                                else r.skipValue()
                            }
                            r.endArray()
                            if (first.isNotEmpty()) obj[k] = first
                        }
                        else -> r.skipValue()
                    }
                }
                r.endObject()
                // The callback runs only after the object's closing brace has been consumed.
                each(obj)
            }
            r.endArray()
        }
    }

    // Stream the xmltv once, keeping only programmes of the
    // tracked channels and only the next `hours` (plus a 3h margin)
    private fun parseXmltv(url: String, epgIds: Map<String, ArrayList<String>>, byName: Map<String, ArrayList<String>>,
                           hours: Int, keepDesc: Boolean):
    Pair<HashMap<String, ArrayList<P>>, Int> {
        val now = System.currentTimeMillis() / 1000
        // 3h backward margin: programmes that ended up to 3h before now
        // are kept too, so one already running at the window start is held
        val from = now - 3L * 3600
        // For example, with hours = 24 the window runs from now - 10800 to now + 86400, and a
        // programme is kept if any part of it falls inside.
        val to = now + hours.toLong() * 3600
        // xmltv channel id -> display name, used to match channels by name
        val chanNames = HashMap<String, String>()
        // Maps each tracked id to its programmes; one P object is shared by every id of the same
        // feed channel.
        val out = HashMap<String, ArrayList<P>>()
        // shared result for programme channels that match no tracked id
        val noIds = ArrayList<String>(0)
        var insideProgramme = false
        var insideChannel = false
        var current = ""
        // Name of the element opened most recently, reset to "" at every end tag, so whitespace
        // between closing tags is never appended.
        var tag = ""
        var start = 0L
        var stop = 0L
        var kept = 0
        // These builders are reused for every programme and cleared when a tracked programme
        // opens.
        var title = StringBuilder()
        var sub = StringBuilder()
        var desc = StringBuilder()
        var channelName = StringBuilder()
        var cat = StringBuilder()
        var ep = StringBuilder()
        // The tracked ids of the programme currently open; it stays valid until that programme's
        // end tag.
        var inside: ArrayList<String> = noIds
        // temporary intern pool: each distinct string is kept once;
        // cleared right after parsing
        val pin = HashMap<String, String>()
        // programme channel -> tracked ids, memoized per distinct
        // channel of this feed
        val idsOf = HashMap<String, ArrayList<String>>()
        openStream(url, 600 * 1000).use { ins ->
            val xp = XmlPullParserFactory.newInstance()
            xp.isNamespaceAware = false
            val x = xp.newPullParser()
            // relaxed mode tolerates slightly malformed feeds; a parser
            // without the feature is used as it is
            try { x.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true) } catch (e: Exception) {}
            x.setInput(ins.reader(Charsets.UTF_8))
            // a malformed feed ends the parse: it throws only if nothing
            // was kept, otherwise the programmes read so far are returned
            try {
                var t = x.eventType
                while (t != XmlPullParser.END_DOCUMENT) {
                    when (t) {
                        XmlPullParser.START_TAG -> {
                            // This is set for child elements such as title too, which lets the
                            // TEXT branch route text by element name.
                            tag = x.name
                            when (tag) {
                                "channel" -> {
                                    insideChannel = true
                                    current = x.getAttributeValue(null, "id") ?: ""
                                    channelName.setLength(0)
                                }
                                "programme" -> {
                                    val id = x.getAttributeValue(null, "channel") ?: ""
                                    inside = parseXmltvIdsOf(idsOf, epgIds, chanNames, noIds, byName, id)
                                    // skipTag consumes the whole untracked programme, so none of
                                    // its child text reaches the TEXT branch.
                                    if (inside.isEmpty()) { skipTag(x); tag = "" }
                                    else {
                                        val s = xmltvTime(x.getAttributeValue(null, "start"))
                                        val e = xmltvTime(x.getAttributeValue(null, "stop"))
                                        title.setLength(0); sub.setLength(0); desc.setLength(0)
                                        cat.setLength(0); ep.setLength(0)
                                        // The programme is dropped if its start does not parse,
                                        // its stop is not after its start, it ended before the
                                        // window or it starts after it; with from = 989200, one
                                        // stopping at 989000 is skipped.
                                        if (s == 0L || e <= s || e < from || s > to) {
                                            skipTag(x); insideProgramme = false; tag = ""
                                        } else { start = s; stop = e; insideProgramme = true }
                                    }
                                }
                            }
                        }
                        XmlPullParser.TEXT -> {
                            val text = x.text
                            if (insideProgramme) when (tag) {
                                "title" -> if (title.isEmpty()) title.append(text)
                                "sub-title" -> if (sub.isEmpty()) sub.append(text)
                                "desc" -> if (keepDesc && desc.length < 300) desc.append(text)
                                "category" -> if (cat.isEmpty()) cat.append(text)
                                "episode-num" -> if (ep.isEmpty()) ep.append(text)
                            } else if (insideChannel && tag == "display-name"
                                    && channelName.isEmpty()) channelName.append(text)
                        }
                        XmlPullParser.END_TAG -> {
                            when (x.name) {
                                "channel" -> {
                                    if (current.isNotEmpty())
                                        chanNames[current] = channelName.toString().trim()
                                    insideChannel = false
                                }
                                "programme" -> if (insideProgramme) {
                                    // A programme without a title is dropped even if its other
                                    // fields are filled.
                                    val tt = title.toString().trim()
                                    if (tt.isNotEmpty()) {
                                        // titles, sub-titles, descriptions and categories
                                        // repeat heavily per channel; intern them
                                        val p = P(start, stop, parseXmltvPin(pin, tt),
                                            parseXmltvPin(pin, sub.toString().trim()),
                                            parseXmltvPin(pin, desc.toString().trim().take(300)),
                                            parseXmltvPin(pin, cat.toString().trim()), ep.toString().trim())
                                        // kept counts assignments of programmes to ids, so one
                                        // programme on two tracked ids counts twice.
                                        for (cid in inside) {
                                            out.getOrPut(cid) { ArrayList() }.add(p)
                                            kept++
                                        }
                                    }
                                    insideProgramme = false
                                }
                            }
                            tag = ""
                        }
                    }
                    t = x.next()
                }
            } catch (e: Exception) {
                // The exception is swallowed once anything was kept, so a truncated feed still
                // gives partial results.
                if (kept == 0) throw e
            }
        }
        // the intern pool is only needed while parsing
        pin.clear()
        // per channel: sort by start, drop a later programme with the same
        // start, and cut an overlapping programme short at the next start
        for (list in out.values) {
            // sortBy is stable, so among programmes with equal starts the one read first stays
            // first.
            if (list.size > 1) list.sortBy { it.s }
            var i = 1
            while (i < list.size) {
                val prev = list[i - 1]; val cur = list[i]
                // Example: prev 100–200 and cur 150–250 shortens prev to 100–150. i does not
                // advance, so cur is checked again against the shortened prev, and the check then
                // passes.
                if (cur.s < prev.e) {
                    // With equal starts, the later programme is removed and the next one is
                    // compared with the same prev.
                    if (cur.s == prev.s) list.removeAt(i)
                    else {
                        list[i - 1] = P(prev.s, cur.s, prev.t,
                            prev.sub, prev.d, prev.cat, prev.ep)
                    }
                } else i++
            }
        }
        // kept is counted before duplicates are removed, so it can exceed the number of stored
        // programmes.
        return out to kept
    }

    private fun parseXmltvIdsOf(cache: HashMap<String, ArrayList<String>>,
                                byEpgId: Map<String, ArrayList<String>>,
                                names: HashMap<String, String>,
                                fallback: ArrayList<String>,
                                byName: Map<String, ArrayList<String>>,
                                channelId: String): ArrayList<String> = cache.getOrPut(channelId) {
        // The epg id is tried lowercased first, then the feed's display name normalized by
        // normName; a miss is cached as the fallback and stays cached for this parse.
        byEpgId[channelId.lowercase()]
            ?: names[channelId]?.let { byName[normName(it)] }
            ?: fallback
    }

    // the FIRST occurrence is its own canonical string;
    // shared by every later one, reference held by the index
    private fun parseXmltvPin(pin: HashMap<String, String>, s: String): String =
        if (s.isEmpty()) s else pin.getOrPut(s) { s }

    /**
     * Called just after a START_TAG, this consumes events until the matching END_TAG. It stops
     * early at END_DOCUMENT.
     */
    private fun skipTag(x: XmlPullParser) {
        var depth = 1
        while (depth > 0) {
            val next = x.next()
            if (next == XmlPullParser.END_DOCUMENT) break
            when (next) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }

    // xmltv timestamp (date, time, optional seconds and +/-HHMM offset)
    // -> epoch seconds; 0 when it does not match
    private fun xmltvTime(s: String?): Long {
        // find searches anywhere in the trimmed text rather than requiring a full match; null
        // input becomes "" and gives 0.
        val m = RX_XMLTV_TIME.find((s ?: "").trim()) ?: return 0L
        // The fields are read as UTC wall time, and clear() zeroes the milliseconds and any
        // leftover fields.
        val c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(m.groupValues[1].toInt(), m.groupValues[2].toInt() - 1, m.groupValues[3].toInt(),
            m.groupValues[4].toInt(), m.groupValues[5].toInt(),
            m.groupValues[6].ifEmpty { "0" }.toInt())
        var ts = c.timeInMillis / 1000
        if (m.groupValues[7].isNotEmpty()) {
            val sign = if (m.groupValues[7][0] == '-') -1 else 1
            // The offset is converted to minutes, so "+0130" gives 90 and 5400 seconds are
            // subtracted; 12:00 at +0200 becomes 10:00 UTC.
            val off = m.groupValues[7].substring(1, 3).toInt() * 60 + m.groupValues[7].substring(3, 5).toInt()
            ts -= sign * off * 60L
        }
        return ts
    }

    /**
     * Both save functions hold this lock, so a lineup write and a guide write never run at once
     * and never race on a temp file.
     */
    private val cacheLock = Any()

    /**
     * Writes the lineup to a temp file first and renames it over the cache, so a
     * failed write leaves the previous cache intact. Once written, the legacy
     * cache file is removed.
     */
    private fun saveLineup(): Boolean = synchronized(cacheLock) {
        // Read once so every section of the file comes from the same snapshot, even if loadCache
        // swaps Engine.db during the write.
        val db = Engine.db
        val file = cacheFile()
        val tmp = File(file.path + ".tmp")
        try {
            // The rename below runs only after use closes this chain, which flushes the buffer and
            // writes the gzip trailer; renaming earlier could publish a truncated file.
            JsonWriter(OutputStreamWriter(GZIPOutputStream(FileOutputStream(tmp).buffered(65536)), Charsets.UTF_8)).use { w ->
                fun grps(key: String, list: List<Grp>) {
                    w.name(key).beginArray()
                    for (g in list) w.beginArray().value(g.name).value(g.count.toLong()).endArray()
                    w.endArray()
                }
                // Lenient mode lets the writer emit non-finite doubles, such as a NaN in a double
                // field, instead of throwing.
                w.isLenient = true
                w.beginObject()
                w.name("updatedAt").value(db.updatedAt)
                // Account data is a fixed three-value array of status string, expiry long and
                // maxConn, and loadCache reads it back in that order.
                w.name("acct").beginArray().value(db.acctStatus).value(db.acctExpires)
                    .value(db.maxConn.toLong()).endArray()
                grps("groups", db.groups)
                grps("movieCats", db.movieCats)
                grps("showCats", db.showCats)
                w.name("channels").beginArray()
                for (ch in db.channels) {
                    // Eight positional values; the last one, eid, is the one loadCache treats as
                    // optional.
                    w.beginArray().value(ch.id).value(ch.n.toLong()).value(ch.name).value(ch.g.toLong())
                        .value(ch.logo).value(ch.epg).value(ch.url).value(ch.eid)
                        .endArray()
                }
                w.endArray()
                w.name("movies").beginArray()
                for (vod in db.movies) {
                    w.beginArray().value(vod.id).value(vod.name).value(vod.c.toLong())
                        .value(vod.p).value(vod.r).value(vod.a).value(vod.y.toLong())
                        .value(vod.x).value(vod.url).endArray()
                }
                w.endArray()
                w.name("shows").beginArray()
                for (show in db.shows) {
                    // A show is ten scalar values followed by a nested array of its episodes, all
                    // inside one outer array, hence the two endArray calls after the episode loop.
                    w.beginArray().value(show.id).value(show.name).value(show.c.toLong())
                        .value(show.p).value(show.b).value(show.r).value(show.a)
                        .value(show.y.toLong()).value(show.g).value(show.d)
                    w.beginArray()
                    for (ep in show.eps) {
                        w.beginArray().value(ep.id).value(ep.s.toLong()).value(ep.e.toLong()).value(ep.t)
                            .value(ep.x).value(ep.url).endArray()
                    }
                    w.endArray()
                    w.endArray()
                }
                w.endArray()
                w.endObject()
            }
            tmp.renameTo(file)
            // Runs only if nothing above threw, so the legacy file is kept until a current-format
            // cache has been written.
            oldCacheFile().delete()
        } catch (e: Throwable) {
            // Any failure, including an Error, discards the partial temp file and leaves the
            // existing file untouched.
            tmp.delete()
        }
    }

    /** Writes the guide through a temp file that is renamed over the guide file. */
    private fun saveGuide(): Boolean = synchronized(cacheLock) {
        val db = Engine.db
        val file = guideFile()
        val tmp = File(file.path + ".tmp")
        try {
            JsonWriter(OutputStreamWriter(GZIPOutputStream(FileOutputStream(tmp).buffered(65536)), Charsets.UTF_8)).use { w ->
                w.isLenient = true
                w.beginObject()
                w.name("epgAt").value(db.epgAt)
                w.name("progs").beginObject()
                // Each map key becomes a JSON name holding that key's entries as seven-value
                // arrays: two longs, then five strings.
                for ((key, list) in db.progs) {
                    w.name(key).beginArray()
                    for (p in list) {
                        w.beginArray().value(p.s).value(p.e).value(p.t).value(p.sub)
                            .value(p.d).value(p.cat).value(p.ep).endArray()
                    }
                    w.endArray()
                }
                w.endObject()
                w.endObject()
            }
            tmp.renameTo(file)
        } catch (e: Throwable) {
            tmp.delete()
        }
    }

    private fun loadCache() {
        // cacheFile() may return the legacy file, which the equality check near the end relies on
        // to trigger a rewrite.
        val file = cacheFile().takeIf { it.exists() } ?: return
        val db = Db()
        // programmes that ended more than three hours ago are dropped
        val cutoff = System.currentTimeMillis() / 1000 - 10800
        val progs = HashMap<String, ArrayList<P>>()
        var epgAt = 0L
        var count = 0
        // There is no catch here: a malformed file throws out of loadCache before Engine.db is
        // assigned, so the current snapshot stays in place.
        JsonReader(GZIPInputStream(FileInputStream(file).buffered(65536)).reader(Charsets.UTF_8)).use { r ->
            fun grps(list: ArrayList<Grp>) {
                r.beginArray()
                while (r.hasNext()) {
                    r.beginArray()
                    list.add(Grp(r.nextString(), r.nextInt()))
                    r.endArray()
                }
                r.endArray()
            }
            r.beginObject()
            // Sections are dispatched by name, so they may come in any order; unknown keys are
            // skipped, and epgAt and progs are accepted whenever the file being read holds them.
            while (r.hasNext()) {
                when (r.nextName()) {
                    "updatedAt" -> db.updatedAt = r.nextLong()
                    "acct" -> {
                        r.beginArray()
                        db.acctStatus = r.nextString()
                        db.acctExpires = r.nextLong()
                        db.maxConn = r.nextInt()
                        r.endArray()
                    }
                    "groups" -> grps(db.groups)
                    "movieCats" -> grps(db.movieCats)
                    "showCats" -> grps(db.showCats)
                    "epgAt" -> epgAt = r.nextLong()
                    "movies" -> {
                        r.beginArray()
                        while (r.hasNext()) {
                            r.beginArray()
                            db.movies.add(Vod(r.nextString(), r.nextString(), r.nextInt(), r.nextString(),
                                r.nextDouble(), r.nextLong(), r.nextInt(), r.nextString(), r.nextString()))
                            r.endArray()
                        }
                        r.endArray()
                    }
                    "progs" -> {
                        r.beginObject()
                        while (r.hasNext()) {
                            val id = r.nextName()
                            val list = ArrayList<P>()
                            r.beginArray()
                            while (r.hasNext()) {
                                r.beginArray()
                                val p = P(r.nextLong(), r.nextLong(), r.nextString(), r.nextString(),
                                    r.nextString(), r.nextString(), r.nextString())
                                r.endArray()
                                // Expired entries are still read fully so the reader stays aligned
                                // on the next array.
                                if (p.e > cutoff) list.add(p)
                            }
                            r.endArray()
                            // Keys whose entries all expired are left out, so count sums only
                            // surviving entries.
                            if (list.isNotEmpty()) {
                                progs[id] = list
                                count += list.size
                            }
                        }
                        r.endObject()
                    }
                    "shows" -> {
                        r.beginArray()
                        while (r.hasNext()) {
                            r.beginArray()
                            val show = Show(r.nextString(), r.nextString(), r.nextInt(), r.nextString(),
                                r.nextString(), r.nextDouble(), r.nextLong(), r.nextInt(), r.nextString(),
                                r.nextString())
                            r.beginArray()
                            while (r.hasNext()) {
                                r.beginArray()
                                show.eps.add(Ep(r.nextString(), r.nextInt(), r.nextInt(), r.nextString(),
                                    r.nextString(), r.nextString()))
                                r.endArray()
                            }
                            r.endArray()
                            r.endArray()
                            db.shows.add(show)
                        }
                        r.endArray()
                    }
                    "channels" -> {
                        r.beginArray()
                        while (r.hasNext()) {
                            r.beginArray()
                            val ch = Ch(r.nextString(), r.nextInt(), r.nextString(), r.nextInt(),
                                r.nextString(), r.nextBoolean(), r.nextString())
                            // the guide id is optional; any further fields are ignored
                            if (r.hasNext()) ch.eid = r.nextString()
                            // Skipping extra trailing values lets a row with more than eight
                            // fields still load.
                            while (r.hasNext()) r.skipValue()
                            r.endArray()
                            db.channels.add(ch)
                        }
                        r.endArray()
                    }
                    else -> r.skipValue()
                }
            }
            r.endObject()
        }
        // Guide data and per-channel epg flags are replaced only when at least one entry survived;
        // otherwise the flags keep the values stored in the file.
        if (progs.isNotEmpty()) {
            db.progs = progs
            db.epgAt = epgAt
            db.programmes = count
            // A channel is flagged only when its id maps to a non-empty list, which after the
            // filtering above means any key present in progs.
            for (ch in db.channels) ch.epg = progs[ch.id]?.isNotEmpty() == true
        }
        // Called before publishing, so the new snapshot is complete by the time Engine.db points
        // at it.
        db.index()
        Engine.db = db
        // loaded from the legacy file: rewrite it in the current format
        if (file == oldCacheFile()) Bg.slow.execute {
            saveLineup()
            // Checks the snapshot that is current when the task runs, not the local one built
            // above.
            if (Engine.db.progs.isNotEmpty()) saveGuide()
        }
        if (db.movies.isNotEmpty() || db.shows.isNotEmpty()) Bg.slow.execute {
            try {
                // Failures are swallowed so they never escape the background task.
                warmHeroes()
            } catch (e: Throwable) {
            }
        }
    }

    /** Query parameters of a path, URL-decoded, in their order of appearance. */
    private fun q(path: String): Map<String, String> {
        // Everything after the first '?' is the query, and a path without one yields an empty map.
        val i = path.indexOf('?')
        if (i < 0) return emptyMap()
        // Example: "a?x=1&y=b%20c+d&&z" gives x to "1", y to "b c d" and z to ""; empty segments
        // are dropped, and a repeated key keeps its last value in its first position.
        return path.substring(i + 1).split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    }

    /**
     * Wall-clock milliseconds of the last refresh attempt, used to space attempts at least 15
     * minutes apart.
     */
    @Volatile private var lastGuideTry: Long = 0L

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
                    val nowProg = p[nowIdx]; val nextProg = p.getOrNull(nowIdx + 1)
                    val item = JSONArray()
                        .put(JSONArray().put(nowProg.s).put(nowProg.e).put(nowProg.t).put(nowProg.sub).put(nowProg.d).put(nowProg.cat))
                        .put(if (nextProg == null) JSONObject.NULL
                             else JSONArray().put(nextProg.s).put(nextProg.e).put(nextProg.t).put(nextProg.sub).put("").put(nextProg.cat))
                    out.put(id, item)
                }
                return JSONObject().put("at", at).put("items", out).toString()
            }
            "/api/info" -> {
                // Counts channels flagged with guide data.
                val epgChannels = d.channels.count { it.epg }
                return JSONObject().put("name", "This device").put("channels", d.channels.size).put("groups", d.groups.size)
                    .put("epgChannels", epgChannels)
                    .put("epgCoverage", if (d.channels.isEmpty()) 0.0 else Math.round(epgChannels * 1000.0 / d.channels.size) / 10.0)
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
                    return JSONObject().put("total", src.size)
                        .put("items", vodArr(src.subList(minOf(offset, src.size), minOf(offset + limit, src.size)))).toString()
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
                    return JSONObject().put("total", src.size)
                        .put("items", showArr(src.subList(minOf(offset, src.size), minOf(offset + limit, src.size)))).toString()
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
                return JSONObject(out).put("continue", Household.json().optJSONArray("continue") ?: JSONArray())
                    .put("pickedMovies", vodArr(Household.picked(d, "m").mapNotNull { d.movieById[it] }))
                    .put("pickedShows", showArr(Household.picked(d, "s").mapNotNull { d.showById[it] }))
                    .put("listMovies", vodArr(Household.list("m").mapNotNull { d.movieById[it] }))
                    .put("listShows", showArr(Household.list("s").mapNotNull { d.showById[it] }))
                    .toString()
            }
            "/api/search" -> return Search.run(d, q["q"] ?: "", q["limit"]?.toIntOrNull() ?: 30).toString()
        }
        // Any path not matched above ends here as a 404.
        throw ProxyError("not found", 404)
    }

    // Household actions (recent, favorites, progress, reminders) arrive over POST
    fun post(path: String, body: JSONObject): String = when (path) {
        "/api/me/recent" -> { Household.recent(body.optString("id")); "{\"ok\":true}" }
        "/api/me/fav"    -> Household.fav(body.optString("id"), body.optBoolean("on")).toString()
        "/api/me/progress" -> { Household.progress(body); "{\"ok\":true}" }
        "/api/me/reminder" -> Household.reminder(body).toString()
        else -> throw ProxyError("not found", 404)
    }
    /**
     * An item passes when adult hiding is off, its category is unknown, or the category name does
     * not match the adult pattern.
     */
    private fun kidsOk(cat: String?): Boolean = !Parental.hideAdult() || cat == null || !Household.adult.containsMatchIn(cat)
    /**
     * The category is looked up by index v.c, and an out-of-range index gives null, which counts
     * as allowed.
     */
    private fun okV(v: Vod): Boolean { val c = db.movieCats.getOrNull(v.c); return kidsOk(c?.name) }
    private fun okS(v: Show): Boolean { val c = db.showCats.getOrNull(v.c); return kidsOk(c?.name) }
    /**
     * The lazy sequence stops after n matches, so long lists are not fully scanned.
     */
    private fun recentOf(l: List<Vod>, n: Int) = l.asSequence().filter { it.p.isNotEmpty() && okV(it) }.take(n).toList()
    private fun recentShows(l: List<Show>, n: Int) = l.asSequence().filter { it.p.isNotEmpty() && okS(it) }.take(n).toList()

    fun vodJson(v: Vod) = JSONObject().put("kind", "m").put("id", v.id).put("name", v.name).put("c", v.c)
        .put("p", v.p).put("r", v.r).put("a", v.a).put("y", v.y).put("x", v.x)
    fun showJson(s: Show) = JSONObject().put("kind", "s").put("id", s.id).put("name", s.name).put("c", s.c)
        .put("p", s.p).put("b", s.b).put("r", s.r).put("a", s.a).put("y", s.y)
        .put("g", s.g).put("d", s.d)
    private fun vodArr(l: List<Vod>) = JSONArray().apply { l.forEach { put(vodJson(it)) } }
    private fun showArr(l: List<Show>) = JSONArray().apply { l.forEach { put(showJson(it)) } }

    fun progsFor(id: String, from: Long, to: Long): List<Prog>? {
        // Full guide wins; the short guide is the fallback only for a channel with no full-guide rows
        val list = db.progs[id]?.takeIf { it.isNotEmpty() } ?: shortEpg[id] ?: return null
        val out = ArrayList<Prog>(48)
        // Rows are read as sorted by start. With from=100 and to=200, a row 50–100 is skipped,
        // 150–250 is kept, and a row starting at 200 ends the loop.
        for (p in list) { if (p.e <= from) continue; if (p.s >= to) break; out.add(Prog(p.s, p.e, p.t, p.sub, p.d, p.cat, p.ep)) }
        return out
    }

    // ---- play targets ----
    fun liveUrl(id: String) = db.byId[id]?.url ?: ""
    /**
     * Only kind "m" reads movies, and any other kind is treated as an episode id.
     */
    fun vodUrl(kind: String, id: String) = if (kind == "m") db.movieById[id]?.url ?: "" else db.epUrl[id] ?: ""
    fun logoUrl(id: String) = db.byId[id]?.logo ?: ""
    /**
     * Groups 1, 2 and 3 of 1, 2 and 3 give 3723 seconds.
     */
    private fun durSecs(s: String?) =                   // hours, minutes and seconds of the first match; 0 when none
        DURATION_REGEX.find(s ?: "")?.let { it.groupValues[1].toInt() * 3600 + it.groupValues[2].toInt() * 60 + it.groupValues[3].toInt() } ?: 0
    /**
     * A JSON array gives its first element or "", and a missing or JSON null value gives "".
     */
    private fun firstStr(o: JSONObject, k: String): String = when (val v = o.opt(k)) { is JSONArray -> if (v.length() > 0) v.optString(0) else ""; null, JSONObject.NULL -> ""; else -> v.toString() }
    private fun strList(o: JSONObject, k: String) = JSONArray().apply {     // only entries starting with "http"
        when (val v = o.opt(k)) {
            is JSONArray -> for (i in 0 until v.length()) { val s = v.optString(i); if (s.startsWith("http")) put(s) }
            is String -> if (v.startsWith("http")) put(v)
            else -> {}
        }
    }

    /**
     * Movie and show hero rails; the home cache key uses the pair's identity, so a replaced pair
     * invalidates it but a mutated one does not.
     *
     * first is the movie list, second the show list; both go in with one assignment, so a reader
     * never sees a new movie list beside an old show list.
     */
    @Volatile
    private var heroes: Pair<JSONArray, JSONArray> = Pair(JSONArray(), JSONArray())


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

    // Logs a kind whose rail got no hero (no title had both a backdrop and a plot).
    private fun warnPreviews(kind: String, first: JSONObject?) {
        if (first == null) Log.w("BTHero", "no hero previews for kind $kind")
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

    /** Hero entries for warmHeroes(): at most 8 titles that have a backdrop and a plot.
     *  Titles whose info can't be loaded are skipped. */
    private fun pickHeroes(kind: String, ids: List<String>): List<JSONObject> {
        val out = JSONArray()
        for (id in ids) {
            // The limit is checked before each lookup, so once 8 entries exist no further info()
            // calls are made.
            if (out.length() >= 8) break
            // Any exception from info() or the JSON reads drops only that id, and the loop moves
            // on to the next.
            try {
                val o = info(kind, id)
                val backdrops = o.optJSONArray("backdrops")
                if (backdrops != null && backdrops.length() > 0) {
                    if (o.optString("plot").isNotEmpty()) {
                        // Only the first backdrop is kept as "b", and a missing rating becomes
                        // 0.0.
                        out.put(JSONObject().put("kind", kind).put("id", id).put("name", o.optString("name"))
                            .put("b", backdrops.optString(0)).put("p", o.optString("poster"))
                            .put("plot", o.optString("plot")).put("year", o.optInt("year"))
                            .put("genre", o.optString("genre")).put("rating", o.optDouble("rating", 0.0)))
                    }
                }
            } catch (e: Exception) {}
        }
        return (0 until out.length()).map { out.getJSONObject(it) }
    }

    // ── Database schema ────────────────────────────────────────────

    class Db {
        var updatedAt: Long = 0L
        var epgAt:     Long = 0L
        var programmes: Int = 0
        var acctExpires: Long = 0L
        var acctStatus: String = ""
        var maxConn:   Int = 0
        val groups     = ArrayList<Grp>()
        val channels   = ArrayList<Ch>()
        @Volatile var progs: Map<String, ArrayList<P>> = HashMap()

        val movieCats  = ArrayList<Grp>()
        val movies     = ArrayList<Vod>()
        val showCats   = ArrayList<Grp>()
        val shows      = ArrayList<Show>()

        // Lookup indexes, rebuilt by index().
        val byId      = HashMap<String, Ch>()
        val movieById = HashMap<String, Vod>()
        val showById  = HashMap<String, Show>()
        /**
         * Maps episode ids to stream URLs across all shows in one flat map.
         */
        val epUrl     = HashMap<String, String>()

        // Precomputed, already-sorted lists built by sortVod(): all titles
        // in mRecent/sRecent, one list per category in mByCat/sByCat.
        @Volatile var mRecent: List<Vod> = emptyList()
        @Volatile var sRecent: List<Show>  = emptyList()
        @Volatile var mByCat:  List<List<Vod>> = emptyList()
        @Volatile var sByCat:  List<List<Show>>  = emptyList()

        fun index() {
            byId.clear(); for (c in channels) byId[c.id] = c
            movieById.clear(); for (m in movies) movieById[m.id] = m
            showById.clear()
            for (s in shows) {
                showById[s.id] = s
                for (e in s.eps) epUrl[e.id] = e.url
            }
            // sortVod() runs after the maps are built and reads only the raw lists.
            sortVod()
        }

        /** Sorts movies and shows newest first and splits them per category. */
        private fun sortVod() {
            // Ties on a are broken by comparing id strings in descending order, so "9" comes
            // before "10".
            val mrec = movies.sortedWith(compareByDescending<Vod>{ it.a }.thenByDescending{ it.id })
            val src  = shows.sortedWith(compareByDescending<Show>{ it.a }.thenByDescending{ it.id })
            val mb = ArrayList<ArrayList<Vod>>(movieCats.size).also { for (i in movieCats.indices) it.add(arrayListOf()) }
            // c is an index into movieCats. A negative or too-large index makes getOrNull return
            // null, so the title stays in mRecent but joins no category list. Each category list
            // keeps the newest-first order of mrec.
            for (m in mrec)  mb.getOrNull(m.c)?.add(m)
            val sb = ArrayList<ArrayList<Show>>(showCats.size).also { for (i in showCats.indices) it.add(arrayListOf()) }
            for (s in src)   sb.getOrNull(s.c)?.add(s)
            // All four lists are built fully before any of them is published.
            mRecent = mrec; sRecent = src; mByCat = mb; sByCat = sb
        }
    }

    /**
     * count is incremented while streams are read and counts only streams that landed in this
     * group.
     *
     * The count is mutable because loaders add one for each entry or show filed under this
     * category.
     *
     * A named group with its count, stored as a two-element [name, count] array; count is written
     * as a long and read back with nextInt.
     *
     * A channel group with its channel count, serialised by /api/channels.
     *
     * count is mutable, so it can be changed after the group is created.
     */
    class Grp(val name: String, var count: Int)
    class Ch(
        val id:   String, val n: Int, val name: String,
        val g: Int,    val logo:  String, var epg:  Boolean,
        val url:  String) { var eid: String = "" }
    class Vod(
        val id: String, val name: String, val c: Int,
        val p: String, val r: Double, val a: Long,
        val y: Int, val x: String, val url: String)
    class Show(
        val id: String, val name: String, val c: Int,
        val p: String, val b: String, val r: Double,
        val a: Long, val y: Int, val g: String,
        val d: String, val eps: ArrayList<Ep> = ArrayList())
    /**
     * parseM3u builds one for each series line; when the title has no episode pattern, the second
     * value falls back to 1 and the third to the show's current episode count plus one.
     *
     * One episode of a show, written and read as a six-element array in constructor order: id, s,
     * e, t, x, url.
     *
     * s is the key episodes are grouped into seasons by, and e is the sort order within a season,
     * as info's snapshot branch uses them.
     */
    class Ep(
        val id: String, val s: Int, val e: Int,
        val t: String, val x: String, val url: String)
    class P(
        val s: Long, val e: Long, val t: String,
        val sub: String, val d: String, val cat: String,
        val ep: String)
    class Login(
        val type: String, val server: String, val user: String,
        val pass: String, val m3u: String, val epg: String)
}
