/*
 * Looks up a film on Wikidata from a title and release year, and returns its entity id, its
 * runtime in minutes and the streaming services that list it. movie() cleans the title and checks
 * a 300-entry access-ordered cache. On a miss it calls fetch(), which runs a search request, then
 * an entity request, then matches the entity's provider claims against the service table.
 * services() builds that table once with a single batched request and keeps it in a volatile
 * field. Every request goes through get(), which yields null on any reply other than 200. fetch()
 * throws on a refused search or entity request, so that movie() caches no answer for it.
 */
package tv.bigtime.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.abs
import org.json.JSONObject

/**
 * Film lookups via Wikidata: the entity for a title plus release year, its
 * runtime, and the streaming services that list it.
 *
 * A title is searched with wbsearchentities and the first hit described as a
 * film whose year is within one of the release year is taken. Runtime (P2047)
 * and the provider claims come from that entity; the provider properties
 * resolve to service names and URL patterns (also from Wikidata).
 *
 *   SEARCH   → wbsearchentities(name)
 *   ENTITY   → wbgetentities(qid) → P2047 minutes, provider ids
 *   SERVICES → one batched wbgetentities for the provider properties' labels and URL patterns
 */
object Wikidata {

    private const val API = "https://www.wikidata.org/w/api.php"
    private const val UA = "BigTimeTV/2.0 (IPTV guide app; https://guide-service.example)"

    /**
     * minutes is 0 when the entity has no readable runtime. where holds at most one entry per
     * service name, in SERVICE_PROPS order.
     */
    class Info(val qid: String, val minutes: Int, val genres: String,
               val where: List<Pair<String, String>>)  // (service name, url)

    // provider properties whose labels and URL patterns are looked up in services()
    private val SERVICE_PROPS = buildList {
        /**
         * The order of this list decides which property wins when two of them resolve to the same
         * service name, because fetch() keeps only the first.
         */
        add("P1874")
        addAll(listOf("P7595",
            "P8055",
            "P8298",
            "P9586",
            "P6466",
            "P9751",
            "P8013",
            "P12081",
            "P11930",
        ))
    }
    /**
     * An early return on a failed or unparsable batch leaves this null, so the next call retries.
     * A parsed batch is stored even when nothing in it matched.
     */
    @Volatile private var services: Map<String, Pair<String, String>>? = null  // prop → (name, url)

    /**
     * The same agent string is sent under both header names. Connection and timeout errors are not
     * caught here, so they reach the caller as exceptions.
     */
    private fun get(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000; conn.readTimeout = 10000
        conn.setRequestProperty("User-Agent", UA)
        conn.setRequestProperty("Api-User-Agent", UA)
        return if (conn.responseCode == 200) conn.inputStream.use { String(it.readBytes()) } else { conn.disconnect(); null }
    }

    /** provider properties → service name + url; discovered from Wikidata itself. */
    private fun services(): Map<String, Pair<String, String>> {
        services?.let { return it }
        val map = LinkedHashMap<String, Pair<String, String>>()
        val raw = get("$API?action=wbgetentities&ids=${SERVICE_PROPS.joinToString("|")}" +
            "&props=labels|claims&languages=en&format=json") ?: return map
        val ents = JSONObject(raw).optJSONObject("entities") ?: return map
        for (prop in SERVICE_PROPS) {
            val e = ents.optJSONObject(prop) ?: continue
            val label = e.optJSONObject("labels")?.optJSONObject("en")?.optString("value") ?: continue
            // Labels that match none of the listed streaming brands are dropped, so other
            // identifier properties in the batch never enter the map.
            if (!label.contains(Regex("(?i)netflix|disney|prime video|hbo|max|apple tv|hulu|paramount|peacock")))
                continue
            val url = e.optJSONObject("claims")?.optJSONArray("P1630")
                ?.optJSONObject(0)?.optJSONObject("mainsnak")?.optJSONObject("datavalue")
                ?.optString("value") ?: continue
            // fetch() substitutes the title's id into the $1 placeholder, so a pattern without it
            // is useless.
            if (!url.startsWith("https://") || !url.contains("\$1")) continue
            // Removes a trailing identifier suffix, e.g. a label ending in "movie ID" loses those
            // two words, and renames one exact label to a shorter name.
            val name = label.replace(Regex("(?i)\\s*(movie|film|title|video)?\\s*(id|identifier)$"), "")
                .replace(Regex("(?i)^HBO Max$"), "Max").trim()
            map[prop] = name to url
        }
        services = map
        return map
    }

    /**
     * Access order means a read moves its key to the end, so once a 301st key arrives the least
     * recently used key is evicted. Every access is synchronized on this map.
     */
    private val mem = object : LinkedHashMap<String, Info?>(64, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Info?>?) = size > 300
    }

    // strips a trailing (year) and quality tag from the cleaned title
    private fun clean(name: String): String =
        Repo.cleanTitle(name).replace(Regex("""\s*[\[(](19|20)\d\d[\])]\s*$"""), "")
            .replace(Regex("""\s*\b(HD|FHD|4K|UHD)\b\s*$"""), "").trim()

    fun movie(name: String, year: Int): Info? {
        val q = clean(name)
        if (q.length < 2) return null
        val key = "${q.lowercase()}|$year"
        // containsKey is used so that a cached null also counts as a hit and returns without a
        // request.
        synchronized(mem) { if (mem.containsKey(key)) return mem[key] }
        // An exception returns null without touching the cache.
        val found = try { fetch(q, year) } catch (_: Exception) { return null }
        // memoize only definitive answers: a transport failure must not poison
        // the cache into returning null for this title until app restart.
        synchronized(mem) { mem[key] = found }
        return found
    }

    private fun fetch(q: String, year: Int): Info? {
        val search = get("$API?action=wbsearchentities&search=" +
            URLEncoder.encode(q, "UTF-8") + "&language=en&type=item&limit=10&format=json")
            ?: throw IOException("Wikidata refused the search")
        val hits = JSONObject(search).optJSONArray("search") ?: return null
        // Take the first *film* whose description year is within a year of the
        // release year (or either year is unknown).
        var preferred: String? = null
        for (i in 0 until hits.length()) {
            val h = hits.getJSONObject(i)
            val desc = h.optString("description").lowercase()
            if ("film" !in desc) continue
            // A description with no year gives 0, which accepts the hit. For release year 1995, a
            // "1996 film" is accepted and a "1997 film" is not.
            val y = Regex("(19|20)\\d\\d").find(desc)?.value?.toIntOrNull() ?: 0
            if (year == 0 || y == 0 || abs(y - year) <= 1) { preferred = h.optString("id"); break }
        }

        val qid = preferred ?: return null  // no matching film

        val raw = get("$API?action=wbgetentities&ids=$qid&props=claims&format=json") ?: throw IOException("Wikidata refused the entity")
        val ent = JSONObject(raw).optJSONObject("entities")?.optJSONObject(qid) ?: return null
        val claims = ent.optJSONObject("claims") ?: return null

        fun claim(prop: String): JSONObject? =
            claims.optJSONArray(prop)?.optJSONObject(0)?.optJSONObject("mainsnak")
                ?.optJSONObject("datavalue")

        fun amount(value: JSONObject?): String? = value?.optJSONObject("value")?.optString("amount")
        fun unit(value: JSONObject?): String? = value?.optJSONObject("value")?.optString("unit")

        // The amount is a signed decimal string such as "+7200". With the seconds unit that gives
        // 120 minutes, and toInt() truncates any fraction.
        val minutes = amount(claim("P2047"))?.trim('+')?.toDoubleOrNull()?.let { m ->
            val u = unit(claim("P2047")) ?: ""
            when {
                u.endsWith("Q7727") -> m          // minute
                u.endsWith("Q11574") -> m / 60.0  // second
                u.endsWith("Q25235") -> m * 60.0  // hour
                else -> m
            }.toInt()
        } ?: 0

        // a provider claim on the entity lists the title on that service
        val where = ArrayList<Pair<String, String>>()
        for ((prop, svc) in services()) {
            // Blank ids are skipped. Spaces in an id become %20 before it fills $1, so the id "ab
            // c" in ".../$1" gives ".../ab%20c".
            val id = claim(prop)?.optString("value")?.takeIf { it.isNotBlank() } ?: continue
            where += svc.first to svc.second.replace("\$1", id.trim().replace(" ", "%20"))
        }

        // one entry per service name
        val distinct = ArrayList<Pair<String, String>>()
        val seen = HashSet<String>()
        // HashSet.add returns false for a name already seen, so the first URL for each service
        // name is kept.
        for (w in where) if (seen.add(w.first)) distinct += w

        return Info(qid, minutes, "", distinct)
    }
}
