/*
 * Looks up TV show metadata by title on the TVMaze web API and keeps the results in a bounded,
 * access-ordered in-memory cache. lookup normalises the title, then checks the cache under a
 * lowercase title plus year key. On a miss it calls fetch, which runs a search request, picks a
 * show and then makes a second request for images. Results are assembled into an immutable Info.
 * Cache access is synchronized on the map, but the network fetch runs outside the lock, so two
 * callers may fetch the same key at once.
 */
package tv.bigtime.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Removes a trailing four-digit year from 1900 to 2099 in square or round brackets, together with
 * the whitespace around it.
 */
internal val RX_TVMAZE_YEAR = Regex("""\s*[\[(](19|20)\d\d[\])]\s*$""")

/**
 * Removes one trailing standalone region or quality tag, such as a final "HD" or "UK".
 */
internal val RX_TVMAZE_TAG = Regex("""\s*\b(US|UK|HD|FHD|4K)\b\s*$""")

/**
 * Matches any HTML tag, so the summary is reduced to plain text.
 */
internal val RX_TVMAZE_HTML = Regex("<[^>]+>")

object TvMaze {

    // Fields that the API leaves missing are filled with "" or 0 instead of null.
    class Info(
        val id: Int,
        val name: String,
        val summary: String,
        val genres: String,
        val rating: Double,
        val year: Int,
        val poster: String,
        val background: String,
        val service: String,
        /** Official show site. */
        val link: String,
    )

    // The access-order flag makes this an LRU map: reads move an entry to the end, and once a put
    // takes the size past 300, the least recently used entry is dropped.
    private val mem = object : LinkedHashMap<String, Info?>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Info?>?) = size > 300
    }

    // Any status other than 200 returns null, and the body is decoded as UTF-8.
    private fun get(url: String): String? {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 6000; c.readTimeout = 10000
        c.setRequestProperty("User-Agent", "BigTimeTV/2.0")
        if (c.responseCode != 200) { c.disconnect(); return null }
        return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** Strip trailing years and quality/region tags so titles match theirs. */
    private fun clean(name: String): String =
        Repo.cleanTitle(name).replace(RX_TVMAZE_YEAR, "").replace(RX_TVMAZE_TAG, "").trim()

    /** Cached lookup. Returns null on failure. */
    fun lookup(name: String, year: Int = 0): Info? {
        // Titles shorter than two characters after cleaning are rejected before the cache or
        // network is touched.
        val q = clean(name)
        if (q.length < 2) return null
        val key = q.lowercase() + "|" + year
        // containsKey is used rather than a null check, so a cached "not found" (null) is also
        // served without a new request.
        synchronized(mem) { if (mem.containsKey(key)) return mem[key] }
        // Exceptions are not cached, so a network failure is retried on the next call.
        val info = try { fetch(q, year) } catch (e: Exception) { return null }
        synchronized(mem) { mem[key] = info }
        return info
    }

    private fun fetch(q: String, year: Int): Info? {
        // A refused search throws, so lookup caches no answer for it.
        val body = get("https://api.tvmaze.com/search/shows?q=${URLEncoder.encode(q, "UTF-8")}") ?: throw IOException("TVmaze refused the search")
        val arr = JSONArray(body)
        // Prefer exact-ish title + year match; otherwise take the first hit.
        var show: JSONObject? = null
        // With a year given, only a case-insensitive exact-name hit that also passes the year
        // check is accepted, so no such hit gives null.
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i).optJSONObject("show") ?: continue
            val y = s.optString("premiered").take(4).toIntOrNull() ?: 0
            val nameHit = s.optString("name").equals(q, true)
            // Allows one year of drift: year 2010 accepts a premiere in 2009, 2010 or 2011; an
            // unknown year on either side always passes.
            val yearOk = year == 0 || y == 0 || abs(y - year) <= 1
            if (nameHit && yearOk) { show = s; break }
            // With no year given, the first result acts as a fallback unless a later exact name
            // hit replaces it.
            if (show == null && year == 0) show = s
        }
        if (show == null) return null
        val id = show.optInt("id")

        // Images: pick the widest background, preferring the main one.
        var bg = ""
        try {
            // Image failures leave the background empty instead of failing the whole lookup.
            val imgs = JSONArray(get("https://api.tvmaze.com/shows/$id/images") ?: "[]")
            var bestScore = -1
            for (i in 0 until imgs.length()) {
                val o = imgs.getJSONObject(i)
                if (o.optString("type") != "background") continue
                val res = o.optJSONObject("resolutions")?.optJSONObject("original") ?: continue
                // The 1,000,000 bonus makes any main image outrank every non-main one: a main
                // image 1280 wide scores 1001280 and beats a non-main image 3840 wide.
                val w = res.optInt("width") + (if (o.optBoolean("main")) 1_000_000 else 0)
                if (w > bestScore) { bestScore = w; bg = res.optString("url") }
            }
        } catch (_: Exception) { /* best-effort */ }

        // An empty web channel name falls through to the network name.
        val service = show.optJSONObject("webChannel")?.optString("name")?.takeIf { it.isNotEmpty() }
            ?: show.optJSONObject("network")?.optString("name")
            ?: ""
        val genres = show.optJSONArray("genres")?.let { arr ->
            (0 until arr.length()).joinToString(", ") { arr.getString(it) }
        } ?: ""

        // A rating of NaN becomes 0.0, and an official site is kept only if it starts with "http".
        return Info(
            id = id,
            name = show.optString("name"),
            summary = show.optString("summary").replace(RX_TVMAZE_HTML, "").replace("&amp;", "&").trim(),
            genres = genres,
            rating = show.optJSONObject("rating")?.optDouble("average", 0.0)?.takeIf { !it.isNaN() } ?: 0.0,
            year = show.optString("premiered").take(4).toIntOrNull() ?: 0,
            poster = show.optJSONObject("image")?.optString("original").orEmpty(),
            background = bg,
            service = service,
            link = show.optString("officialSite").takeIf { it.startsWith("http") }.orEmpty(),
        )
    }
}
