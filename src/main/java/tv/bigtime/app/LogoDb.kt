/*
 * Regexes that strip country prefixes, bracketed or bare feed and quality tags, non-alphanumerics
 * and trailing numbers from lowercase names.
 *
 * Resolves a channel or stream name to a logo url, from a hand-picked table of service logos and
 * from a fuzzy name-to-logo map. The fuzzy map is built in the background from two public channel
 * and logo JSON feeds, saved as a tab-separated file in app storage and swapped into memory in one
 * assignment. init must run first: it loads the saved file, then rebuilds the map when the file is
 * missing or more than a week old. Each time a map is loaded it sets ready and posts Repo.notifyMe
 * on the main thread. official combines every lookup, trying the service table before the fuzzy
 * map.
 */
package tv.bigtime.app

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Regex

val RX_LOGODB_COUNTRY = Regex("^(us|usa|uk|ca|en)\\s*[|:\\-]\\s*")
val RX_LOGODB_US = Regex("^(us|usa)\\s+")
val RX_LOGODB_BRACKET_TAG = Regex("\\((east|west|pacific|hd|fhd|uhd|4k|sd)\\)")
val RX_LOGODB_TAG = Regex("\\b(hd|fhd|uhd|4k|sd|hevc|h265|backup|east|west|pacific|feed|us|usa)\\b")
val RX_LOGODB_NON_ALNUM = Regex("[^a-z0-9]+")
val RX_LOGODB_TRAILING_NUMBER = Regex("\\s+\\d+$")

/** Channel logo lookup: curated service logos plus a fuzzy name → logo map built from the
 *  iptv-org API and cached on disk. */
object LogoDb {
    private const val WM = "https://upload.wikimedia.org/wikipedia/"
    /**
     * Sent as the User-Agent header on every request made through open.
     */
    private const val UA = "BigTimeTV/2.0"

    @Volatile var ready = false            // fuzzy map loaded → re-render logos
        private set
    /**
     * Always replaced as a whole map, never changed in place, so a reader that copies the
     * reference has a consistent snapshot while a refresh runs.
     */
    @Volatile private var map = emptyMap<String, String>()
    /**
     * Assigned in init; only init and refresh touch it, so url() and the other lookups work before
     * init and just return null.
     */
    private lateinit var file: File

    /** A leading network/league name followed by an event number ("Peacock #32");
     *  group 1 is the network part. */
    private val eventNet = Regex("(?i)^(?:[A-Z]{2,3}\\s*[|:\\-]\\s*)?(espn\\s*\\+|espn plus|nfl sunday ticket|sunday ticket|nfl|nba league pass|league pass|nba|nhl|mlb|ncaa|ncaaf|ncaab|peacock|paramount\\s*\\+|paramount plus|dazn|fubo|flo\\w*|mls|max|hbo max|prime video|amazon|apple tv|big ten\\s*\\+|b1g\\s*\\+|sec\\s*\\+|acc ?nx|acc network extra|fox one|tnt sports|bally)\\s*(?:#|no\\.?)?\\s*\\d{1,3}\\b")

    /** Curated service logos (Wikimedia), keyed by the service name from [Numbered.serviceOf]. */
    private val serviceLogos = mapOf(
        "Netflix"         to "https://upload.wikimedia.org/wikipedia/commons/thumb/0/08/Netflix_2015_logo.svg/330px-Netflix_2015_logo.svg.png",
        "Paramount+"      to "https://upload.wikimedia.org/wikipedia/commons/thumb/a/a5/Paramount_Plus.svg/330px-Paramount_Plus.svg.png",
        "Peacock"         to "https://upload.wikimedia.org/wikipedia/commons/thumb/2/20/NBCUniversal_Peacock_Logo_%282026%29.svg/330px-NBCUniversal_Peacock_Logo_%282026%29.svg.png",
        "ESPN+"           to "https://upload.wikimedia.org/wikipedia/commons/thumb/8/80/ESPN_Plus.svg/330px-ESPN_Plus.svg.png",
        "Prime Video"     to "https://upload.wikimedia.org/wikipedia/commons/thumb/9/90/Prime_Video_logo_%282024%29.svg/330px-Prime_Video_logo_%282024%29.svg.png",
        "HBO Max"         to "https://upload.wikimedia.org/wikipedia/commons/thumb/b/b3/HBO_Max_%282025%29.svg/330px-HBO_Max_%282025%29.svg.png",
        "Hulu"            to "https://upload.wikimedia.org/wikipedia/commons/thumb/f/f9/Hulu_logo_%282018%29.svg/330px-Hulu_logo_%282018%29.svg.png",
        "Disney+"         to "https://upload.wikimedia.org/wikipedia/commons/thumb/6/64/Disney%2B_2024.svg/330px-Disney%2B_2024.svg.png",
        "Apple TV+"       to "https://upload.wikimedia.org/wikipedia/commons/thumb/f/f7/Apple_TV_logo.svg/330px-Apple_TV_logo.svg.png",
        "NFL Sunday Ticket" to "https://upload.wikimedia.org/wikipedia/en/thumb/8/8f/NFL_Sunday_Ticket_logo.png/330px-NFL_Sunday_Ticket_logo.png",
        "NFL+"            to "https://upload.wikimedia.org/wikipedia/commons/thumb/9/95/NFL%2B_logo.svg/330px-NFL%2B_logo.svg.png",
        "NFL"             to "https://upload.wikimedia.org/wikipedia/en/thumb/a/a2/National_Football_League_logo.svg/330px-National_Football_League_logo.svg.png",
        "NBA League Pass" to "https://upload.wikimedia.org/wikipedia/commons/thumb/3/3c/National_Basketball_Association_logo_2017-present.svg/330px-National_Basketball_Association_logo_2017-present.svg.png",
        "NBA"             to "https://upload.wikimedia.org/wikipedia/commons/thumb/3/3c/National_Basketball_Association_logo_2017-present.svg/330px-National_Basketball_Association_logo_2017-present.svg.png",
        "NHL"             to "https://upload.wikimedia.org/wikipedia/commons/thumb/e/e5/National_Hockey_League_shield.svg/330px-National_Hockey_League_shield.svg.png",
        "MLB"             to "https://upload.wikimedia.org/wikipedia/commons/thumb/a/a6/Major_League_Baseball_logo.svg/330px-Major_League_Baseball_logo.svg.png",
        "MLS Season Pass" to "https://upload.wikimedia.org/wikipedia/en/thumb/c/c7/Major_League_Soccer_logo.svg/330px-Major_League_Soccer_logo.svg.png",
        "NCAA"            to "https://upload.wikimedia.org/wikipedia/commons/thumb/d/dd/NCAA_logo.svg/330px-NCAA_logo.svg.png",
        "Big Ten+"        to "https://upload.wikimedia.org/wikipedia/en/thumb/3/39/Big_Ten_Network_Logo.svg/330px-Big_Ten_Network_Logo.svg.png",
        "SEC+"            to "https://upload.wikimedia.org/wikipedia/commons/thumb/b/b9/SEC_Network_logo.svg/330px-SEC_Network_logo.svg.png",
        "ACC Network Extra" to "https://upload.wikimedia.org/wikipedia/commons/thumb/f/fd/ACC_Network_ESPN_logo.svg/330px-ACC_Network_ESPN_logo.svg.png",
        "FOX One"         to "https://upload.wikimedia.org/wikipedia/commons/thumb/7/77/Fox_One_2025.svg/330px-Fox_One_2025.svg.png",
        "DAZN"            to "https://upload.wikimedia.org/wikipedia/commons/thumb/0/06/DAZN_Logo_Master.svg/330px-DAZN_Logo_Master.svg.png",
        "Fubo"            to "https://upload.wikimedia.org/wikipedia/commons/thumb/c/cb/Fubo_2023.svg/330px-Fubo_2023.svg.png",
        "FloSports"       to "https://upload.wikimedia.org/wikipedia/commons/thumb/3/30/FloSports_logo.png/330px-FloSports_logo.png",
        "TNT Sports"      to "https://upload.wikimedia.org/wikipedia/commons/thumb/7/7e/TNT_Sports_Logo.svg/330px-TNT_Sports_Logo.svg.png",
        "UFC Fight Pass"  to "https://upload.wikimedia.org/wikipedia/commons/thumb/9/99/UFC_Fight_Pass_Logo.svg/330px-UFC_Fight_Pass_Logo.svg.png",
        "FanDuel Sports"  to "https://upload.wikimedia.org/wikipedia/commons/thumb/9/94/FanDuel_Sports_Network_logo.svg/330px-FanDuel_Sports_Network_logo.svg.png",
        "Victory+"        to "https://upload.wikimedia.org/wikipedia/en/thumb/4/40/Victory%2B_Logo.svg/330px-Victory%2B_Logo.svg.png",
        "Discovery+"      to "https://upload.wikimedia.org/wikipedia/commons/thumb/6/61/Discovery_Plus_logo.svg/330px-Discovery_Plus_logo.svg.png",
        "AMC+"            to "https://upload.wikimedia.org/wikipedia/commons/thumb/4/4a/AMC%2B_logo.png/330px-AMC%2B_logo.png",
        "YouTube TV"      to "https://upload.wikimedia.org/wikipedia/commons/thumb/f/fc/YouTube_TV_logo_2024.svg/330px-YouTube_TV_logo_2024.svg.png",
        "Tubi"            to "https://upload.wikimedia.org/wikipedia/commons/thumb/c/c5/Tubi_logo_2024_purple.svg/330px-Tubi_logo_2024_purple.svg.png",
        "Pluto TV"        to "https://upload.wikimedia.org/wikipedia/commons/thumb/c/c3/Pluto_TV_logo_2024.svg/330px-Pluto_TV_logo_2024.svg.png",
        "Roku Channel"    to "https://upload.wikimedia.org/wikipedia/commons/thumb/6/61/The_Roku_Channel_Logo.svg/330px-The_Roku_Channel_Logo.svg.png",
        "Sling"           to "https://upload.wikimedia.org/wikipedia/commons/thumb/5/53/Sling_TV_logo.svg/330px-Sling_TV_logo.svg.png",
        "DirecTV"         to "https://upload.wikimedia.org/wikipedia/commons/thumb/d/d4/Blue_DirecTV_Logo_2025.svg/330px-Blue_DirecTV_Logo_2025.svg.png",
        "Crunchyroll"     to "https://upload.wikimedia.org/wikipedia/commons/thumb/d/d9/Crunchyroll_2024.svg/330px-Crunchyroll_2024.svg.png",
    )
    private val darkPlate = setOf("AMC+")   // services whose logo is not put on a light plate
    /** Logo urls of every curated service except [darkPlate]; these are drawn on a light plate. */
    private val whitePlate = serviceLogos
        .filter { it.key !in darkPlate }
        .values
        .toHashSet()

    /** Normalize a channel name to its fuzzy-map key. */
    fun norm(name: String): String {
        // Order matters: cleanTitle runs before lowercasing, the first two removals run before "+"
        // and "&" are spelled out as words, and trim comes last.
        var s = Repo.cleanTitle(name).lowercase()
        s = RX_LOGODB_COUNTRY.replace(s, "")
        // Spelling out "+" and "&" lets names written with symbols or with words, such as a "+"
        // name and its "plus" form, reach the same key.
        s = RX_LOGODB_US.replace(s, "").replace("+", " plus ").replace("&", " and ")
        s = RX_LOGODB_BRACKET_TAG.replace(s, " ")
        s = RX_LOGODB_TAG.replace(s, " ")
        s = RX_LOGODB_NON_ALNUM.replace(s, " ").trim()
        return s
    }

    /** Network portion of an event title, e.g. "Peacock #32" → "Peacock"; null when the
     *  name is not such an event title. */
    fun eventBase(name: String): String? = eventNet.find(Repo.cleanTitle(name))?.groupValues?.get(1)?.trim()

    /** Fetched logo url, or null. Exact key → " plus"-strip → [RX_LOGODB_TRAILING_NUMBER]-strip. */
    fun url(name: String): String? {
        // Copies the volatile reference once, so all three lookups below read the same map. Before
        // any map is loaded this returns null.
        val m = map; if (m.isEmpty()) return null
        val key = norm(name)
        // Tries the full key first, then the key with every " plus" removed, then the key with
        // RX_LOGODB_TRAILING_NUMBER matches removed. For example, a key "espn plus" that is missing falls back
        // to "espn".
        return m[key] ?: m[key.replace(" plus", "")] ?: m[RX_LOGODB_TRAILING_NUMBER.replace(key, "")]
    }

    /** Curated logo url of the service named in the channel name, else null. */
    fun serviceLogo(name: String): String? = Numbered.serviceOf(name)?.let { serviceLogos[it] }

    /** True when the url is a curated service logo that is drawn on a light plate. */
    fun lightPlate(url: String): Boolean = url in whitePlate

    /** Official logo url for a stream: the service logo first, else the fuzzy map hit for
     *  the event's network, or for the plain name when it is no event title. */
    fun official(name: String): String? = serviceLogo(name)
        ?: url(eventBase(name) ?: name)

    /**
     * Call once with any Context, before relying on url or official. The file name sets the cache
     * location, and the work below runs on Bg.slow, not on the calling thread.
     */
    fun init(ctx: Context) {
        file = File(ctx.filesDir, "logos-v1.tsv")
        Bg.slow.execute {      // cached map first, then a refresh when missing or older than a week
            try {
                if (file.exists()) {
                    // Each line splits at its first tab. Lines with no tab, or with a tab in the
                    // first position, are dropped. When a key repeats, toMap keeps the last value.
                    map = file.readLines().mapNotNull { l ->
                        val i = l.indexOf('\t'); if (i > 0) l.substring(0, i) to l.substring(i + 1) else null
                    }.toMap()
                    // An empty or unreadable cache leaves ready false and sends no notification.
                    ready = map.isNotEmpty()
                    if (ready) Bg.main.post { Repo.notifyMe() }
                }
            } catch (_: Exception) {}
            // A week is 7 × 86,400,000 = 604,800,000 ms. A missing file is never fresh, and a file
            // that failed to parse is still refreshed only if it is stale.
            val fresh = file.exists() && System.currentTimeMillis() - file.lastModified() <= 7L * 86_400_000L
            // Any failure inside refresh is swallowed here, so the map loaded from the cache (or
            // the empty map) stays in use.
            if (!fresh) try { refresh() } catch (_: Exception) {}
        }
    }

    /**
     * Waits up to 10 s to connect and 60 s between reads, because the JSON feeds are large.
     */
    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 60_000; setRequestProperty("User-Agent", UA)
        }

    /**
     * Builds a new map from the network and publishes it only on success. A failed channels
     * download throws out to init and changes nothing.
     */
    private fun refresh() {
        // (1) channels.json → id → [name, alt_names...], id → country, id → logo.
        //     Streamed via JsonReader instead of reading the whole array into a String.
        val names = HashMap<String, MutableList<String>>()
        val logos = HashMap<String, String>()
        val countryOf = HashMap<String, String>()
        open("https://iptv-org.github.io/api/channels.json").inputStream.use { raw ->
            val buffered = raw as? java.io.BufferedInputStream ?: java.io.BufferedInputStream(raw, 65536)
            android.util.JsonReader(java.io.InputStreamReader(buffered, Charsets.UTF_8)).use { r ->
                r.beginArray()
                while (r.hasNext()) {
                    // Fields are reset for each object because keys can come in any order and any
                    // of them can be missing.
                    var id = ""; var logo = ""; var country = ""; var name = ""; var nsfw = false
                    val alts = ArrayList<String>()
                    r.beginObject()
                    // Every key not handled, and every value of an unexpected type (a null country
                    // or logo, for example), is skipped, so the reader stays aligned at the
                    // object's end.
                    while (r.hasNext()) when (r.nextName()) {
                        "id" -> id = r.nextString()
                        "name" -> name = r.nextString()
                        "country" -> if (r.peek() == android.util.JsonToken.STRING) country = r.nextString() else r.skipValue()
                        "logo" -> if (r.peek() == android.util.JsonToken.STRING) logo = r.nextString() else r.skipValue()
                        "is_nsfw" -> if (r.peek() == android.util.JsonToken.BOOLEAN) nsfw = r.nextBoolean() else r.skipValue()
                        "alt_names" -> if (r.peek() == android.util.JsonToken.BEGIN_ARRAY) {
                            r.beginArray(); while (r.hasNext()) alts.add(r.nextString()); r.endArray()
                        } else r.skipValue()
                        else -> r.skipValue()
                    }
                    // The object has to be fully consumed before the skip below. Otherwise the
                    // next hasNext would read inside the abandoned object.
                    r.endObject()
                    // Entries with no id or flagged nsfw add nothing to any of the three maps.
                    if (id.isEmpty() || nsfw) continue
                    // The main name comes first, followed by every alternate name; step 3 turns
                    // each one into its own fuzzy key.
                    names[id] = (listOf(name) + alts).toMutableList(); countryOf[id] = country
                    // Only https logo urls are kept, as a fallback in case logos.json has none for
                    // this id.
                    if (logo.startsWith("https://")) logos[id] = logo
                }
                r.endArray()
            }
        }
        // (2) logos.json → channel id → best https logo url: 100k for a logo without a
        //     feed, plus its width capped at 2000. Failures here are ignored.
        val bestLogo = HashMap<String, Pair<Int, String>>()    // id → (score, url)
        // This whole step is optional. If it fails part-way, the scores gathered so far are kept
        // and step 3 falls back to channels.json logos for the rest.
        try {
            open("https://iptv-org.github.io/api/logos.json").inputStream.use { raw ->
                val buffered = raw as? java.io.BufferedInputStream ?: java.io.BufferedInputStream(raw, 65536)
                android.util.JsonReader(java.io.InputStreamReader(buffered, Charsets.UTF_8)).use { r ->
                    r.beginArray()
                    while (r.hasNext()) {
                        var id = ""; var u = ""; var w = 0; var hasFeed = false
                        r.beginObject()
                        while (r.hasNext()) when (r.nextName()) {
                            "channel" -> if (r.peek() == android.util.JsonToken.STRING) id = r.nextString() else r.skipValue()
                            "url" -> u = r.nextString()
                            "feed" -> if (r.peek() == android.util.JsonToken.NULL) { hasFeed = false; r.nextNull() }
                                      else { hasFeed = true; r.skipValue() }
                            "width" -> w = try { r.nextInt() } catch (_: Exception) { r.skipValue(); 0 }
                            else -> r.skipValue()
                        }
                        r.endObject()
                        if (id.isEmpty() || !u.startsWith("https://")) continue
                        // Any logo without a feed outranks any logo with one. For example, a
                        // feedless logo of width 300 scores 100,300, while a feed logo of width
                        // 5000 scores only 2000 because of the cap.
                        val score = w.coerceAtMost(2000) + (if (hasFeed) 0 else 100_000)
                        // Starting at -1 means the first logo seen for an id is always stored. On
                        // an equal score, the earlier logo stays.
                        val prev = bestLogo[id]?.first ?: -1
                        if (score > prev) bestLogo[id] = score to u
                    }
                    r.endArray()
                }
            }
        } catch (_: Exception) {}
        // (3) build the fuzzy map: the logos.json url, else the channels.json logo.
        val m = HashMap<String, String>()
        val score = HashMap<String, Int>()                    // key → country weight
        for ((id, nms) in names) {
            // Channels with no logo url in either feed get no key at all.
            val u = bestLogo[id]?.second ?: logos[id] ?: continue
            // US > CA > GB/UK > others when several channels normalize to the same key
            val wgt = when (countryOf[id]) { "US" -> 3; "CA" -> 2; "GB", "UK" -> 1; else -> 0 }
            for (nm in nms) {
                val k = norm(nm)
                // Keys shorter than two characters are skipped, since a fragment that short would
                // match far too many names.
                if (k.length < 2) continue
                // The strict comparison means a key is only taken over by a higher country weight.
                // Between channels of the same weight, the one first met in HashMap iteration
                // order keeps the key.
                if ((score[k] ?: -1) < wgt) { score[k] = wgt; m[k] = u }   // higher wgt wins
            }
        }
        // A map with under 100 keys counts as a failed build. The old map and the cache file are
        // left as they are, and the file's unchanged age makes the next init try again.
        if (m.size < 100) return
        // The map is written to a side file and then renamed over the cache, so a write cut short
        // never replaces the previous cache.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(m.entries.joinToString("\n") { it.key + "\t" + it.value })
        tmp.renameTo(file)
        // The new map is published before ready is set, so anything reacting to ready already sees
        // the new entries.
        map = m; ready = true
        // Listeners are notified on the main thread so they can re-render logos from the new map.
        Bg.main.post { Repo.notifyMe() }
    }
}
