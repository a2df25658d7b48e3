package tv.bigtime.app

import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/*
 * Precompiled patterns for telling sports titles apart, splitting matchups and stripping times,
 * dates, placeholders and quality tags.
 */

/**
 * There is no (?i) flag, so this only matches lowercase text.
 */
internal val RX_SPORT = Regex("\\b(sports?|nfl|nba|wnba|nhl|mlb|mls|ncaa\\w*|espn\\w*|fox sports|fs1|fs2|tnt sports|sunday ticket|league pass|bein|dazn|ufc|golf|tennis|soccer|football|basketball|hockey|baseball|racing|f1|nascar|wwe|boxing)\\b")

/**
 * Matches a team separator with spaces on both sides, such as " vs. " in "Lakers vs. Celtics".
 */
internal val RX_SEP = Regex("(?i)\\s+(vs\\.?|v\\.?|versus|at|@)\\s+")

/**
 * Matches a whole title made only of generic words, small numbers and punctuation. "LIVE: NBA
 * Basketball Tonight" matches; any team name makes it fail.
 */
internal val RX_GENERIC = Regex("(?i)^((live|en vivo|new|replay|re-air)\\s*:?\\s*)?((nba|nfl|nhl|mlb|wnba|mls|ncaa\\w*|college|men'?s|women'?s|basketball|football|hockey|baseball|soccer|game|games|sports?|live|event|events|regular season|playoffs?|preseason|tonight|night|sunday|monday|thursday|saturday|friday|ticket|league|pass|on|the|of|and|\\d{1,3}|[-:|\u00b7\u2022&]))(\\s+((nba|nfl|nhl|mlb|wnba|mls|ncaa\\w*|college|men'?s|women'?s|basketball|football|hockey|baseball|soccer|game|games|sports?|live|event|events|regular season|playoffs?|preseason|tonight|night|sunday|monday|thursday|saturday|friday|ticket|league|pass|on|the|of|and|\\d{1,3}|[-:|\u00b7\u2022&])))*$")

/**
 * In order: am/pm times, HH:MM times, numeric dates, month-day dates, and weekday names followed
 * by a digit, bracket, comma or the end. Times may carry a zone and brackets.
 */
internal val RX_STRIP = listOf(
    Regex("(?i)[@(\\[]?\\s*\\b\\d{1,2}(:\\d{2})?\\s*(a\\.?m\\.?|p\\.?m\\.?)(\\s*(et|est|edt|ct|cst|cdt|mt|mst|mdt|pt|pst|pdt|uk|gmt|bst|cet))?\\b\\s*[)\\]]?"),
    Regex("(?i)[@(\\[]?\\s*\\b\\d{1,2}:\\d{2}(\\s*(et|est|edt|ct|cst|cdt|mt|mst|mdt|pt|pst|pdt|uk|gmt|bst|cet))?\\b\\s*[)\\]]?"),
    Regex("(?i)\\b\\d{1,4}[/.-]\\d{1,2}([/.-]\\d{2,4})?\\b"),
    Regex("(?i)\\b(jan|feb|mar|apr|may|jun|jul|aug|sep|sept|oct|nov|dec)[a-z]*\\.?\\s+\\d{1,2}(st|nd|rd|th)?\\b"),
    Regex("(?i)\\b(mon|tue|tues|wed|thu|thur|thurs|fri|sat|sun)(day)?\\.?(?=\\s*(\\d|$|[)\\],|]))"),
)

internal val RX_PLACEHOLDER = Regex("(?i)\\b(tba|tbd|to be announced|to be determined|coming soon|off air|no event|no events|event coverage|upcoming event|stream starts|starts soon|stay tuned)\\b")

internal val RX_EMPTY_BRACKETS = Regex("[(\\[]\\s*[)\\]]")

internal val RX_SPACES = Regex("\\s+")

internal val RX_LEFT_CUT = Regex("\\s*[:|•–—]\\s*|\\s+-\\s+")

internal val RX_RIGHT_CUT = Regex("\\s*[:|•–—(\\[]\\s*|\\s+-\\s+")

internal val RX_LEAGUE_LEAD = Regex("(?i)^(?:[A-Z]{2,3}\\s*[|:\\-]\\s*)?((espn\\s*\\+|espn plus|nfl sunday ticket|sunday ticket|nba league pass|league pass|nfl|nba|nhl|mlb|wnba|mls|ncaa\\w*|ncaaf|ncaab|college (football|basketball)|basketball|football|hockey|baseball|soccer)\\s*(?:#|no\\.?)?\\s*\\d{0,3}\\s*)+")

/**
 * Lowercase only, for example "us| " at the start of "us| espn".
 */
internal val RX_COUNTRY = Regex("^(?:[a-z]{2,3}\\s*[|:\\-]\\s*|\\[[a-z]{2,3}\\]\\s*)")

internal val RX_QUALITY = Regex("\\b(hd|fhd|uhd|sd|4k|hevc|h265|1080p|720p|backup|\\(.*?\\)|\\[.*?\\])\\b|[()\\[\\]]")

/**
 * Captures the network and one digit, for example "espn 2".
 */
internal val RX_NET_NUM = Regex("^(espn|fs|fox sports)\\s+(\\d)$")

/**
 * Matches runs of nonspacing combining marks, such as accents split off by NFD normalization.
 */
internal val RX_MARKS = Regex("\\p{Mn}+")

/**
 * Matches anything other than lowercase letters, digits and &.
 */
internal val RX_NONWORD = Regex("[^a-z0-9&]+")

/**
 * Scoreboard games matched to sports channels and their programmes.
 */
object Games {
    /** Scoreboard paths, one per league */
    private val paths = listOf(
        "football/nfl", "basketball/nba", "hockey/nhl",
        "baseball/mlb", "basketball/wnba", "soccer/usa.1",
        "football/college-football?groups=80&limit=1000",
        "basketball/mens-college-basketball"
    )

    /** A matched game: its name and a status line */
    class G(val name: String, val status: String)

    /** A scoreboard game; nets are the network keys it is broadcast on */
    private class Event(val away: String, val home: String, val awayFull: String, val homeFull: String, val state: String, val detail: String,
                val awayScore: String, val homeScore: String, val start: Long, val nets: Set<String>)

    @Volatile private var events = emptyList<Event>()
    @Volatile private var refreshedAt = 0L
    @Volatile private var busy = false
    @Volatile private var wantedAt = 0L

    /** Bumped whenever the scoreboard changes */
    @Volatile var version = 0
        private set

    /** Per-channel result of isSports */
    private val sportsMemo = HashMap<String, Boolean>()

    private fun MutableMap<String, String>.addNet(key: String, vararg aliases: String) {
        put(key, key)
        aliases.forEach { put(it, key) }
    }

    /** Whether the channel looks like a sports channel by its group, its name, a logo event or its network */
    fun isSports(ch: Channel): Boolean {
        val group = Repo.groups.getOrNull(ch.group)?.name?.lowercase().orEmpty()
        return RX_SPORT.containsMatchIn(group) ||
            RX_SPORT.containsMatchIn(ch.name.lowercase()) ||
            LogoDb.eventBase(ch.name) != null || netOf(ch.name) != null
    }

    /** Matches keyed by channel and programme start, stamped with the scoreboard state they were made from */
    private val memo = HashMap<String, Pair<Long, G?>>()

    fun on(ch: Channel, p: Prog?): G? {
        val gated = synchronized(sportsMemo) {
            sportsMemo.getOrPut(ch.id) { isSports(ch) }
        }
        if (!gated) return null
        wantedAt = System.currentTimeMillis()               // only while sports are up
        val key = ch.id + "|" + (p?.start ?: 0L)
        synchronized(memo) {
            memo[key]?.let { if (it.first == refreshedAt + version) return it.second }
        }
        val m = if (p != null && !generic(p.title) && fromText(p.title) == null) null else findGame(ch, p)
        synchronized(memo) {
            if (memo.size > 400) memo.clear()
            memo[key] = (refreshedAt + version) to m
        }
        return m
    }

    fun forget() {
        synchronized(sportsMemo) { sportsMemo.clear() }
        synchronized(memo) { memo.clear() }
    }

    private fun findGame(ch: Channel, p: Prog?): G? {
        val now = System.currentTimeMillis()
        val live = events.filter {
            it.state == "" ||
                (it.state == "" && it.start - now < 45 * 60 * 1000) ||
                (it.state == "post" && now - it.start < 5 * 3_600_000)
        }
        fun name(e: Event) = e.away + "" + e.home
        fun status(e: Event) = when (e.state) {
            ""   -> "LIVE  ·  " + e.detail + "" + e.away + " " + e.awayScore + "" + e.home + " " + e.homeScore
            ""   -> "Starts ${Fmt.t(e.start / 1000)}"
            else -> e.detail + "" + e.away + " " + e.awayScore + "" + e.home + " " + e.homeScore
        }
        fun rank(e: Event) = when (e.state) { "" -> 0; "" -> 1; else -> 2 }
        // whole-word containment
        fun contains(text: String, n: String): Boolean = " $text ".contains(" $n ")
        fun names(e: Event) = listOf(
            listOf(norm(e.away), norm(e.awayFull)),
            listOf(norm(e.home), norm(e.homeFull)))
        fun both(e: Event, named: String): Boolean {
            val sep = RX_SEP.find(named) ?: return false
            val a = norm(named.substring(0, sep.range.first))
            val b = norm(named.substring(sep.range.last + 1))
            fun side(x: String, s: String, f: String): Boolean = x.isNotEmpty() && (
                contains(x, norm(s)) || contains(x, norm(f)) || contains(norm(f), x))
            return (side(a, e.away, e.awayFull) && side(b, e.home, e.homeFull)) ||
                (side(a, e.home, e.homeFull) && side(b, e.away, e.awayFull))
        }

        val generic = p?.let { fromText(it.title) ?: fromText(it.sub) } ?: fromText(ch.name)
        if (generic != null) {
            val best = live.filter { both(it, generic) }.minByOrNull(::rank)
            return G(generic, best?.let(::status).orEmpty())
        }

        if (p != null) {
            val guidePlusTitle = norm("${p.title} ${p.sub} ${p.desc}")
            // every side must be named in the programme text
            val hit = live.filter { e ->
                names(e).all { side -> side.any { it.isNotEmpty() && contains(guidePlusTitle, it) } }
            }
            if (hit.size == 1) return G(name(hit[0]), status(hit[0]))
        }

        // Fall back to the channel's network; failing that, to its games starting within 30 minutes.
        val net = netOf(ch.name) ?: return null
        val onNet = live.filter { net in it.nets && it.state == "" }
            .ifEmpty {
                live.filter {
                    net in it.nets && it.state == "" &&
                        it.start - System.currentTimeMillis() < 30 * 60 * 1000
                }
            }
        return onNet.singleOrNull()?.let { G(name(it), status(it)) }
    }

    // channel and broadcast names mapped to one key per network
    private val NETS = buildMap<String, String> {
        addNet("espn"); addNet("espn2"); addNet(""); addNet("espnews")
        addNet(""); addNet(""); addNet("")
        addNet("trutv", ""); addNet(""); addNet(""); addNet("")
        addNet("", "fox sports 1", "fox sports1"); addNet("", "fox sports 2", "fox sports2")
        addNet("", "")
        addNet("nfl network", "", ""); addNet("nhl network", "")
        addNet("mlb network", "", ""); addNet("cbs sports network", "", "cbs sports net")
        addNet("", "btn", "b1g network"); addNet("sec network", "secn"); addNet("acc network", "")
        addNet("usa network", "", ""); addNet("golf channel", "")
        addNet("peacock")
        addNet("prime video", "amazon prime video")
        addNet("tennis channel")
        addNet("")
    }

    /** The network key a channel name stands for, or null */
    fun netOf(channel: String): String? {
        val p = Repo.cleanTitle(channel).lowercase()
            .replace(RX_COUNTRY, "").replace(RX_QUALITY, " ")
            .replace(RX_SPACES, " ").trim().replace(RX_NET_NUM, "$1$2")
        return NETS[p]
    }

    /** The network key for a broadcast name from the scoreboard, or null */
    private fun netKey(broadcast: String): String? {
        val trimmed = broadcast.lowercase().replace(RX_SPACES, " ").trim()
            .replace(RX_NET_NUM, "$1$2")
        return NETS[trimmed]
    }

    private fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(RX_MARKS, "").lowercase()
            .replace(RX_NONWORD, " ").trim()

    fun due(): Boolean {
        if (busy) return false
        val now = System.currentTimeMillis()
        if (now - wantedAt > 600_000) return false           // stale wantedAt — sports gone
        // 90 s or 5 min depending on the listed games' states
        val ttl = if (events.any { it.state == "" }) 90_000L else 300_000L
        return now - refreshedAt > ttl
    }

    fun refresh(): Boolean {
        busy = true
        try {
            val fresh = ArrayList<Event>()
            var got = false
            for (p in paths) {
                val path = p.substringBefore('?')
                val query = p.substringAfter('?', "")
                val j = try {
                    get("https://site.api.espn.com/apis/site/v2/sports/$path/scoreboard${if (query.isEmpty()) "" else "?$query"}")
                } catch (_: Exception) {
                    continue
                }
                parse(j, fresh)
                got = true
            }
            if (!got) return false.also { refreshedAt = System.currentTimeMillis() }
            val changed = events.map { ev -> ev.away + ev.home + ev.state + ev.detail + ev.awayScore + ev.homeScore } !=
                fresh.map { ev -> ev.away + ev.home + ev.state + ev.detail + ev.awayScore + ev.homeScore }
            events = fresh
            refreshedAt = System.currentTimeMillis()
            if (changed) version += 1
            return changed
        } finally {
            busy = false
        }
    }

    private fun parse(j: JSONObject, out: MutableList<Event>) {
        val arr = j.optJSONArray("events") ?: return
        for (i in 0 until arr.length()) {
            val comp = arr.optJSONObject(i)?.optJSONArray("competitions")?.optJSONObject(0) ?: continue
            val cs = comp.optJSONArray("competitors") ?: continue
            if (cs.length() != 2) continue
            val c0 = cs.optJSONObject(0) ?: continue
            val c1 = cs.optJSONObject(1) ?: continue
            val away = if (c0.optString("homeAway") == "away") c0 else c1
            val home = if (away === c0) c1 else c0
            val stype = arr.optJSONObject(i)?.optJSONObject("status") ?: comp.optJSONObject("status") ?: continue
            val st = stype.optJSONObject("type") ?: continue
            val nets = HashSet<String>()
            comp.optJSONArray("broadcasts")?.let { b ->
                for (k in 0 until b.length()) {
                    b.optJSONObject(k)?.optJSONArray("names")?.let { names ->
                        for (n in 0 until names.length()) {
                            netKey(names.optString(n))?.let { nets.add(it) }
                        }
                    }
                }
            }
            comp.optJSONArray("geoBroadcasts")?.let { ga ->
                for (n in 0 until ga.length()) {
                    ga.optJSONObject(n)?.optJSONObject("media")?.optString("shortName")
                        ?.let { netKey(it)?.let { k -> nets.add(k) } }
                }
            }
            val awayAbbr = away.sh(); val homeAbbr = home.sh()
            if (awayAbbr.isBlank() || homeAbbr.isBlank()) continue
            out += Event(
                awayAbbr, homeAbbr, away.fullName(), home.fullName(),
                st.optString("state"), st.optString("shortDetail"),
                away.sc(), home.sc(), start(arr.optJSONObject(i).optString("date")), nets)
        }
    }

    private fun JSONObject.fullName(): String = optJSONObject("team")?.optString("displayName") ?: ""
    private fun JSONObject.sh(): String = ((optJSONObject("team")?.optString("shortDisplayName"))?.takeIf { it.isNotBlank() }) ?: fullName()
    private fun JSONObject.sc(): String = optJSONObject("score")?.optString("displayValue") ?: optString("score", "")

    private fun start(iso: String): Long = try {
        SimpleDateFormat(if (iso.length > 17) "yyyy-MM-dd'T'HH:mm:ss'Z'" else "yyyy-MM-dd'T'HH:mm'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso)?.time ?: 0L
    } catch (_: Exception) { 0L }

    private fun get(url: String): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 20000
        c.setRequestProperty("User-Agent", "")
        try {
            if (c.responseCode != 200) throw Exception("scores answered ${c.responseCode}")
            return JSONObject(c.inputStream.bufferedReader().readText())
        } finally {
            c.disconnect()
        }
    }

    /** Whether a guide title is blank, generic or a placeholder */
    fun generic(t: String): Boolean = t.isBlank() || RX_GENERIC.matches(t.trim()) || RX_PLACEHOLDER.containsMatchIn(t)

    /** The two sides named in a text, joined, or null */
    fun fromText(raw: String): String? {
        var t = Repo.cleanTitle(raw)
        for (rx in RX_STRIP) t = t.replace(rx, " ")
        t = t.replace(RX_EMPTY_BRACKETS, " ").replace(RX_SPACES, " ").trim()
        val sep = RX_SEP.find(t) ?: return null
        val a = t.substring(0, sep.range.first)
        val b = t.substring(sep.range.last + 1)
        val aClean = a.split(RX_LEFT_CUT).last().replace(RX_LEAGUE_LEAD, "").trim(*charArrayOf())
        val bClean = b.split(RX_RIGHT_CUT).first().trim(*charArrayOf())
        fun nameOk(x: String): Boolean = x.length in 2..40 &&
            x.any(Char::isLetter) && x.split(*charArrayOf()).size <= 5 && !RX_GENERIC.matches(x)
        if (!nameOk(aClean) || !nameOk(bClean)) return null
        val joiner = sep.groupValues[1].lowercase()
        return "$aClean ${if (joiner == "@" || joiner == "") "" else ""} $bClean"
    }
}
