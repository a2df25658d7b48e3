/*
 * Keeps live and upcoming game boxes for the user's teams by fetching each covered league's
 * scoreboard JSON and matching competitors to teams by normalized display name. due() says when a
 * pass is needed, and refresh() marks the object busy around load(). load() rebuilds today's map
 * on every pass and, at most every 3 hours, the next-game map and the set of leagues that
 * answered. Readers get results through today(), next() and knows(), which apply freshness limits.
 * Every cache is a @Volatile field that is replaced as a whole, so a reader never sees a
 * half-built map.
 */
package tv.bigtime.app

import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// Live game boxes for your teams from ESPN's public scoreboards. Best-effort: team names
// are matched to your team ids, and any league this misreads simply draws no box.
object Scores {

    /**
     * One snapshot of a game. When both competitors are the user's teams, the same instance is
     * stored under both team ids.
     */
    class Game(
        val state: String,        // pre | in | post
        val line: String,         // "LAL 88  –  NYK 91"
        val matchup: String,      // "LAL at NYK"
        val detail: String,       // short status detail, e.g. "Q4 3:12"
        val start: Long,          // epoch ms — for ordering the next game
        val net: String,          // where it's on
    )

    // League → ESPN scoreboard path. Leagues outside this map just draw no box.
    private val paths = mapOf(
        "NFL"   to "football/nfl",
        "NBA"   to "basketball/nba",
        "MLB"   to "baseball/mlb",
        "NHL"   to "hockey/nhl",
        "NCAAF" to "football/college-football",
        "NCAAB" to "basketball/mens-college-basketball",
    )
    // Query extras that widen a league past the default schedule
    private val extra = mapOf(
        "NCAAF" to "groups=80&limit=1000",
        "NCAAB" to "groups=50&limit=1000",
    )

    /**
     * Only leagues with a scoreboard path are covered; every other part of this object filters
     * teams through this check.
     */
    fun has(t: Teams.Team) = t.league in paths

    // Today's game for a team, only while fresh (20 min)
    fun today(t: Teams.Team): Game? =
        todayG[t.id]?.takeIf { System.currentTimeMillis() - todayAt < 20 * 60_000L }

    // The team's next scheduled game that hasn't started yet
    fun next(t: Teams.Team): Game? =
        nextUp[t.id]?.takeIf { it.start > System.currentTimeMillis() }

    // True while a week refresh from the last 6 hours reached ESPN for the team's league
    fun knows(t: Teams.Team) =
        t.league in weekOk && System.currentTimeMillis() - weekAt < 6 * 3_600_000L

    /**
     * Keyed by team id, holding at most one game per team; load() rebuilds it and swaps it in.
     */
    @Volatile
    private var todayG: Map<String, Game> = emptyMap()
    /**
     * Time of the last today pass; 0 makes the next due() call true.
     */
    @Volatile
    private var todayAt = 0L
    /**
     * Keyed by team id: the earliest not-yet-started game found in the week ahead.
     */
    @Volatile
    private var nextUp: Map<String, Game> = emptyMap()
    /**
     * Time of the last week pass, also gating knows(); 0 forces a week fetch on the next load().
     */
    @Volatile
    private var weekAt = 0L
    // Leagues whose week refresh reached ESPN (a league that fails keeps its prior
    // standing) — knows() only trusts these
    @Volatile
    private var weekOk: Set<String> = emptySet()

    // Set while a refresh runs so due() doesn't ask for another
    @Volatile
    private var busy = false

    // Marks both caches stale so the next refresh re-fetches today's slate and the week ahead
    fun forget() {
        todayAt = 0L
        weekAt = 0L
    }

    // Today's slate is due every 55s while a game is live or starts within 15 min,
    // otherwise every 10 min; the week ahead every 3 hours.
    fun due(): Boolean {
        // While a refresh runs, or sports are turned off, no refresh is requested.
        if (busy || Teams.noSports) return false
        val mine = Teams.mine.filter { has(it) }
        if (mine.isEmpty()) return false
        val now = System.currentTimeMillis()
        // A game counts as live when it is in progress or still "pre" with less than 15 minutes to
        // its start, for example 10 minutes away, which tightens the today interval to 55 s.
        val live = todayG.values.any { it.state == "in" || (it.state == "pre" && it.start - now < 15 * 60_000L) }
        // Example: nothing live, today fetched 5 minutes ago and the week 2 hours ago, so both
        // limits hold and no refresh is due.
        return now - todayAt > (if (live) 55_000L else 10 * 60_000L) || now - weekAt > 3 * 3_600_000L
    }

    /**
     * Keeps letters, digits and "&"; any run of other characters collapses to one space.
     */
    private val NON_WORD = Regex("[^a-z0-9&]+")
    private val MARKS = Regex("\\p{Mn}+")
    /**
     * NFD splits accents into separate marks, and MARKS drops them. So "Montréal Canadiens" becomes
     * "montreal canadiens" and "St. Louis Blues" becomes "st louis blues".
     */
    private fun norm(s: String): String = (Normalizer.normalize(s, Normalizer.Form.NFD).replace(MARKS, ""))
        .lowercase(Locale.ROOT).replace(NON_WORD, " ").trim()

    private fun url(league: String, dates: String?): String {
        // League extras come before the date range. NCAAF with a range gives
        // "groups=80&limit=1000&dates=…", while NFL with no dates gives no query string at all.
        val q = listOfNotNull(extra[league], dates?.let { "dates=$it" }).joinToString("&")
        return "https://site.api.espn.com/apis/site/v2/sports/${paths[league]}/scoreboard" +
            if (q.isEmpty()) "" else "?$q"
    }

    // Scoreboard JSON → (team id, game) pairs for every one of your teams each game involves
    private fun games(json: JSONObject, teams: List<Teams.Team>): List<Pair<String, Game>> {
        val out = mutableListOf<Pair<String, Game>>()
        val events = json.optJSONArray("events") ?: return out
        // If two teams normalize to the same name, associateBy keeps only the last one.
        val byName = teams.associateBy { norm(it.name) }
        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i) ?: continue
            val comp = event.optJSONArray("competitions")?.optJSONObject(0) ?: continue
            val cs = comp.optJSONArray("competitors") ?: continue
            // Events without exactly two competitors are skipped.
            if (cs.length() != 2) continue
            val a = cs.optJSONObject(0) ?: continue
            val b = cs.optJSONObject(1) ?: continue
            val mine = listOf(a, b).mapNotNull { byName[norm(nm(it))] }
            if (mine.isEmpty()) continue
            // The status comes from the event first and from the competition as a fallback;
            // without either, the event is dropped.
            val status = event.optJSONObject("status") ?: comp.optJSONObject("status") ?: continue
            val st = status.optJSONObject("type") ?: continue
            // If neither competitor is marked "away", b is treated as away and a as home.
            val away = if (a.optString("homeAway") == "away") a else b
            val home = if (away === a) b else a
            // The linked set drops repeated network names but keeps their first-seen order; only
            // the first two are shown.
            val nets = linkedSetOf<String>()
            comp.optJSONArray("broadcasts")?.let { for (k in 0 until it.length()) it.optJSONObject(k)?.optJSONArray("names")
                ?.let { nn -> for (j in 0 until nn.length()) nn.optString(j).takeIf(String::isNotBlank)?.let(nets::add) } }
            val game = Game(
                state = st.optString("state"),
                line = "${sh(away)} ${sc(away)}  –  ${sh(home)} ${sc(home)}",
                matchup = "${sh(away)} at ${sh(home)}",
                detail = st.optString("shortDetail"),
                start = start(event.optString("date")),
                net = nets.take(2).joinToString(", "),
            )
            for (t in mine) out.add(t.id to game)
        }
        return out
    }

    /**
     * Empty when the competitor has no team object, so it never matches a team name.
     */
    private fun nm(o: JSONObject) = o.optJSONObject("team")?.optString("displayName") ?: ""
    /**
     * The short name is preferred, falling back to the full display name when it is missing or
     * blank.
     */
    private fun sh(o: JSONObject) = o.optJSONObject("team")?.optString("shortDisplayName")?.takeIf { it.isNotBlank() } ?: nm(o)
    /**
     * Uses the score object's displayValue when there is one, otherwise reads "score" as a plain
     * string.
     */
    private fun sc(o: JSONObject) = o.optJSONObject("score")?.optString("displayValue") ?: o.optString("score", "")
    /**
     * A lower rank wins when a team has several games in one pass: in progress, then final, then
     * anything else.
     */
    private fun rank(g: Game) = when (g.state) { "in" -> 0; "post" -> 1; else -> 2 }

    // One refresh tick: today's slate every pass, the week ahead every 3 hours.
    // Returns whether anything shown changed.
    fun refresh(): Boolean {
        // busy is set before loading so due() declines during the pass, and the finally clears it
        // even if load() throws.
        busy = true
        return try { load() } finally { busy = false }
    }

    // With no covered teams both caches empty out; otherwise a league that doesn't answer
    // keeps what it showed. The return value is "did the displayed boxes change".
    private fun load(): Boolean {
        val mine = Teams.mine.filter { has(it) }
        val now = System.currentTimeMillis()
        if (mine.isEmpty()) {
            val wasNonEmpty = todayG.isNotEmpty() || nextUp.isNotEmpty()
            todayG = emptyMap(); nextUp = emptyMap()
            // With nothing to show, both timestamps still advance, so due() does not immediately
            // ask again.
            todayAt = now; weekAt = now
            return wasNonEmpty
        }
        val leagues = mine.map { it.league }.distinct()
        // A fingerprint of what each box displays, compared after the pass to decide the return
        // value.
        val prevToday = todayG.mapValues { "${it.value.line}${it.value.detail}${it.value.state}" }
        val prevNext = nextUp.mapValues { it.value.start }

        val t = mutableMapOf<String, Game>()
        for (lg in leagues) {
            val ts = mine.filter { it.league == lg }
            // A league whose fetch fails carries its teams' previous today games into the new map.
            val json = try { get(url(lg, null)) } catch (_: Exception) {
                // That league didn't answer — keep what was shown for it rather than blanking
                for (x in ts) todayG[x.id]?.let { t[x.id] = it }
                continue
            }
            for ((id, g) in games(json, ts)) {
                // Skip games that finished more than 12 hours ago
                if (g.state == "post" && now - g.start > 12 * 3_600_000L) continue
                val prev = t[id]
                // On a doubleheader day the live game replaces a final or upcoming one; between
                // equal ranks the first game seen stays.
                if (prev == null || rank(g) < rank(prev)) t[id] = g   // live beats final beats upcoming
            }
        }
        todayG = t; todayAt = now

        // The week pass runs independently of today's cadence, only once 3 hours have passed since
        // weekAt.
        if (now - weekAt > 3 * 3_600_000L) {
            val n = mutableMapOf<String, Game>()
            val okNow = mutableSetOf<String>()
            val fmt = SimpleDateFormat("yyyyMMdd", Locale.US)
            // The range runs from today to seven days later as yyyyMMdd, formatted in the device's
            // default time zone.
            val range = fmt.format(Date(now)) + "-" + fmt.format(Date(now + 7 * 86_400_000L))
            for (lg in leagues) {
                val ts = mine.filter { it.league == lg }
                val json = try { get(url(lg, range)) } catch (_: Exception) {
                    // That league didn't answer — keep its prior next games and prior confirmation
                    for (team in ts) nextUp[team.id]?.let { n[team.id] = it }
                    // A failed league stays confirmed only if it was confirmed before.
                    if (lg in weekOk) okNow.add(lg)
                    continue
                }
                okNow.add(lg)
                for ((id, g) in games(json, ts)) {
                    // The elvis binds before ">", so a team with no candidate yet compares against
                    // Long.MAX_VALUE. Only the earliest future "pre" game is kept.
                    if (g.state == "pre" && g.start > now && n[id]?.let { it.start } ?: Long.MAX_VALUE > g.start) n[id] = g
                }
            }
            // All three week fields are swapped together so knows() and next() agree.
            nextUp = n; weekOk = okNow; weekAt = now
        }
        // Changed only if a shown line, detail, state or next start differs
        return todayG.mapValues { "${it.value.line}${it.value.detail}${it.value.state}" } != prevToday ||
            nextUp.mapValues { it.value.start } != prevNext
    }

    private fun start(iso: String): Long = try {
        // A minutes-only stamp such as "yyyy-MM-ddTHH:mmZ" is exactly 17 characters, so anything
        // longer is parsed with seconds.
        val withSeconds = iso.length > 17
        SimpleDateFormat(if (withSeconds) "yyyy-MM-dd'T'HH:mm:ss'Z'" else "yyyy-MM-dd'T'HH:mm'Z'", Locale.US).apply {
            // "Z" is a literal in the pattern, so the zone has to be set to UTC explicitly.
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.parse(iso)?.time ?: 0L
    } catch (_: Exception) { 0L }

    // Fetches a scoreboard as JSON; anything but 200 throws
    private fun get(url: String): JSONObject {
        // Timeouts bound how long a refresh can block on a slow scoreboard.
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8_000; c.readTimeout = 20_000; c.setRequestProperty("User-Agent", "BigTimeTV/2")
        try {
            // The thrown exception is caught by load(), which keeps that league's prior data.
            if (c.responseCode != 200) throw Exception("scores answered ${c.responseCode}")
            return JSONObject(c.inputStream.bufferedReader().readText())
        } finally { c.disconnect() }
    }
}
