/*
 * Shared patterns for cleaning search text and spoken requests: stripping accents, punctuation,
 * quality tags and country prefixes, and spotting kind words or channel numbers. Patterns without
 * IGNORE_CASE match only lowercase input.
 *
 * Answers free-text TV queries entirely from an Engine.Db. parse first turns the raw text into
 * tokens, a content hint ("want"), an optional channel number and a title key. run then filters
 * four pools: programmes on now or starting within 45 minutes, channels, movies and shows. A pool
 * entry survives only if every token matches it as a whole word, and each survivor gets a score.
 * The top entries of each pool are returned together with one "best" pick chosen by a fixed
 * priority ladder. Channel ids listed as favourites in Household add a small bonus to live and
 * channel scores.
 */
package tv.bigtime.app

import java.text.Normalizer
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONArray
import org.json.JSONObject

// Combining diacritical marks left after NFD normalization
internal val SEARCH_DIACRITICS = Regex("[\\u0300-\\u036f]")
/**
 * Unlike SEARCH_NON_ALNUM, this keeps apostrophes and spaces, so "let's" survives.
 */
internal val SEARCH_NON_WORD = Regex("[^a-z0-9' ]+")
internal val SEARCH_SPACES = Regex("\\s+")
// Quality tags and bracketed notes in channel names
internal val SEARCH_QUALITY_TAGS = Regex("\\b(hd|fhd|uhd|4k|sd|hevc|h265|backup|raw)\\b|\\(.*?\\)|\\[.*?\\]")
// Country prefixes such as "us: " or "uk| "
internal val SEARCH_COUNTRY_PREFIX = Regex("^[a-z]{2,3}\\s*[:|\\-]\\s*")
internal val SEARCH_NON_ALNUM = Regex("[^a-z0-9]+")
/**
 * Strips only end-of-string punctuation, so "espn?" becomes "espn".
 */
internal val SEARCH_TRAILING_PUNCT = Regex("[?!.]+$")
// Trailing filler words of a spoken request
internal val SEARCH_TRAILING_FILLER = Regex("\\s+(please|for me|right now|now|on tv|on bigtime( tv)?)$")
internal val SEARCH_MOVIE_WORDS = Regex("\\b(movie|movies|film|films)\\b")
internal val SEARCH_SHOW_WORDS = Regex("\\b(series|show|shows|episode|season)\\b")
internal val SEARCH_SPORT_WORDS = Regex("\\b(game|match|vs|versus|fight|race|playoffs?|bowl|derby|grand prix|ufc|nfl|nba|nhl|mlb|mls|premier league|world cup)\\b")
internal val SEARCH_CHANNEL_WORD = Regex("\\bchannel\\b")
// A bare channel number, optionally preceded by "channel"
internal val SEARCH_CHANNEL_NUMBER = Regex("^(channel\\s*)?(\\d{1,5})$")
/**
 * Differs from the movie and show words by leaving out "season".
 */
internal val SEARCH_KIND_WORDS = Regex("\\b(movie|movies|film|films|series|show|shows|episode)\\b")
/**
 * These tag patterns ignore case, so they work on raw channel names; the FHD set excludes uhd and
 * 4k.
 */
internal val SEARCH_HD_TAGS = Regex("\\b(hd|fhd|uhd|4k)\\b", RegexOption.IGNORE_CASE)
internal val SEARCH_SD_TAGS = Regex("\\b(sd|backup)\\b", RegexOption.IGNORE_CASE)
internal val SEARCH_FHD_TAGS = Regex("\\b(hd|fhd)\\b", RegexOption.IGNORE_CASE)

/**
 * Whole-word, case-insensitive quality markers in channel names, used only as small score nudges.
 */
private val HD_RE = Regex("(?i)\\b(hd|fhd|uhd|4k)\\b")
private val SD_RE = Regex("(?i)\\bsd\\b")
private val PREM_RE = Regex("(?i)\\bpremium\\b")

/**
 * Natural-language search over channels, programmes, movies and shows: "rangers game",
 * "the simpsons", "discovery channel", "chicago bulls on", channel number — all resolved
 * on-device, with fuzzy title-key matching and relevance ranking.
 */
object Search {
    // Applied per token in parse; multi-word values are split again, so "la" must then match both
    // "los" and "angeles".
    private val ALIASES = mapOf(
        "niners" to "49ers", "pats" to "patriots", "bucs" to "buccaneers",
        "jags" to "jaguars", "phins" to "dolphins", "sixers" to "76ers",
        "mavs" to "mavericks", "cavs" to "cavaliers", "wolves" to "timberwolves",
        "blazers" to "trail blazers", "dbacks" to "diamondbacks", "d-backs" to "diamondbacks",
        "yanks" to "yankees", "nats" to "nationals", "habs" to "canadiens",
        "leafs" to "maple leafs", "o's" to "orioles", "chi" to "chicago",
        "sf" to "san francisco", "la" to "los angeles", "ny" to "new york",
    )
    // Filler dropped from query tokens; if every token is filler, parse keeps the unfiltered list
    // instead.
    private val STOP = ("the a an on of to for me my please now right tonight today live channel watch game " +
            "match playing play stream streaming tv bigtime is are what's whats on? some").split(" ").toSet()
    // Strips one wake phrase, politeness and command verb, e.g. "ok google, please put on rangers
    // game" becomes "rangers game"; trailing whitespace is required, so a bare "play" is left
    // alone.
    private val LEAD = Regex("^(hey google,?\\s*|ok google,?\\s*|alexa,?\\s*)?(please\\s+)?(can you\\s+|could you\\s+)?(put on|turn on|switch to|change to|go to|tune to|tune into|play|watch|show me|find me|find|search for|search|open|i want to watch|i wanna watch|let's watch|lets watch|let me watch|start)\\s+")
    private val tags = Regex("\\((.*?)\\)|\\[(.*?)\\]|\\b(hd|fhd|uhd|4k|sd|hevc|h265|x265|cam|hdcam|ts|" +
            "hdts|web|webrip|web-dl|webdl|bluray|multi|sub|subs|dubbed|backup|raw|imax)\\b")
    // Removes a trailing 19xx/20xx year after a space, dash, pipe or colon, e.g. "dune - 2021"
    // becomes "dune".
    private val yearEnd = Regex("[\\s\\-|:]+(19|20)\\d\\d\\s*$")
    private val article = Regex("^(the|a|an)\\s+")

    // number > 0 marks a direct channel-number query with no tokens; key is titleKey of the query
    // and is compared against VOD keys in vodScore.
    private class ParsedQuery(val tokens: List<String>, val want: String, val number: Int, val key: String = "")

    // NFKD plus removal of combining marks turns "café" into "cafe"; everything except letters,
    // digits, apostrophe, &, + and hyphen then becomes a separator.
    private fun words(text: String): List<String> {
        var s = text.lowercase()
        s = Normalizer.normalize(s, Normalizer.Form.NFKD).replace(Regex("\\p{Mn}"), "")
        s = s.replace(Regex("[^a-z0-9'&+\\-]+"), " ")
        return s.split(Regex("\\s+")).filter { it.isNotEmpty() }
    }

    // Squashes a name to letters and digits only, e.g. "ESPN-2 HD" becomes "espn2hd", for exact
    // comparison with the joined query tokens.
    private fun normName(name: String): String {
        var s = name.lowercase()
        s = s.replace(Regex("[-_./:,|]+"), " ").replace(Regex("[^a-z0-9 ]+"), "")
        s = s.replace(Regex("[^a-z0-9]+"), "")
        return s
    }

    /** Whole-word match of [word] in [hay]; a trailing plural "s" is accepted for non-numeric words. */
    private fun hasWord(hay: String, word: String): Boolean {
        var i = 0
        while (true) {
            // Every occurrence is tried, not only the first: for "nba" in "nbatv nba", the hit at
            // 0 fails because 't' follows it, and the hit at 6 succeeds.
            i = hay.indexOf(word, i)
            if (i < 0) return false
            val before = if (i > 0) hay[i - 1] else ' '
            val after = if (i + word.length < hay.length) hay[i + word.length] else ' '
            val left = !before.isLetterOrDigit()
            val right = !after.isLetterOrDigit() ||
                    (!word.all { it.isDigit() } && after == 's')
            if (left && right) return true
            i += 1
        }
    }

    /** Fuzzy title key: cleaned title without tags, trailing year, leading article, accents and punctuation. */
    fun titleKey(title: String): String {
        var s = Repo.cleanTitle(title).lowercase()
        s = tags.replace(s, " ").trim()
        s = yearEnd.replace(s, "").trim()
        s = article.replace(s, "")
        s = Normalizer.normalize(s, Normalizer.Form.NFKD).replace(Regex("\\p{Mn}"), "")
        return s.replace(Regex("[^a-z0-9]"), "")
    }

    private fun parse(raw: String): ParsedQuery {
        var q = raw.lowercase().trim()
        // Drops surrounding quote marks and a trailing period before the lead phrase is matched.
        q = q.replace(Regex("^[\"'`“”‘’]+|[\"'`“”‘’.]+$"), "")
        q = LEAD.replace(q, "")
        q = q.replace(Regex("\\s*[?!]+$"), "")
        var want = ""
        // The first matching rule wins, so "movie" beats "show", which beats live words, which
        // beat "channel".
        when {
            Regex("\\b(movie|film)\\b").containsMatchIn(q) -> want = "movie"
            Regex("\\b(show|series|episode|season)\\b").containsMatchIn(q) -> want = "show"
            Regex("\\b(live|sports?|matche?s?|scores?|playing|on (tonight|tv|now))\\b").containsMatchIn(q) -> want = "live"
            Regex("\\bchannel\\b").containsMatchIn(q) -> want = "channel"
        }
        // "204", "ch 204", "ch.204" and "channel 204" all return number 204 here. A lone "0"
        // yields number 0, which run treats as a query with no tokens and answers with empty
        // lists.
        val cm = Regex("^(ch(?:annel)?\\.?\\s*)?(\\d{1,5})$").find(q.trim())
        if (cm != null) return ParsedQuery(listOf(), "channel", cm.groupValues[2].toInt())
        // Pipes and hyphens become spaces, so "spider-man" is tokenized as "spider" and "man",
        // while titleKey(qs) still joins them into one key.
        val qs = q.replace(Regex("[|\\-]"), " ")
        val rawtoks = words(qs).map { ALIASES[it] ?: it }.flatMap { it.split(" ") }
        // Dropping "vs", "versus" and "at" means "bulls vs knicks" only needs both team names to
        // appear.
        var toks = rawtoks.filter { it !in STOP && it != "vs" && it != "versus" && it != "at" }
        if (toks.isEmpty()) toks = rawtoks
        return ParsedQuery(toks, want, 0, titleKey(qs))
    }

    fun run(db: Engine.Db, query: String, limit: Int): JSONObject {
        val q = parse(query)
        val now = System.currentTimeMillis() / 1000
        // Favourites are compared against channel ids below.
        val favs = Household.json().optJSONArray("favs") ?: JSONArray()
        val favSet = HashSet<String>()
        for (i in 0 until favs.length()) favSet.add(favs.getString(i))

        val out = JSONObject().put("query", query).put("understood", q.tokens.joinToString(" ")).put("want", q.want)

        // A channel-number query skips all scoring; "best" is set only when some channel carries
        // that number.
        if (q.number > 0) {
            val ch = db.channels.firstOrNull { it.n == q.number }
            out.put("live", JSONArray()).put("movies", JSONArray()).put("shows", JSONArray())
                .put("channels", JSONArray().apply { if (ch != null) put(chJson(ch, 0.0)) })
            if (ch != null) out.put("best", JSONObject().put("type", "channel").put("id", ch.id).put("name", ch.name))
            return out
        }

        val toks = q.tokens
        if (toks.isEmpty()) return out.put("live", JSONArray()).put("channels", JSONArray())
            .put("movies", JSONArray()).put("shows", JSONArray())

        val liveNow = ArrayList<Hit>(); val chans = ArrayList<Hit>()
        val movies = ArrayList<Hit>(); val showsH = ArrayList<Hit>()

        // live & upcoming
        for (ch in db.channels) {
            if (!Repo.groupOk(ch.g)) continue
            val progs = db.progs[ch.id] ?: continue
            for (p in progs) {
                // Ended programmes are skipped. The break on a start more than 2700 s ahead relies
                // on each channel's list being ordered by start time.
                if (p.e <= now) continue
                if (p.s > now + 2700) break
                val hay = "${p.t} ${p.sub} ${p.d} ${ch.name}".lowercase()
                if (!allTokensIn(toks, hay)) continue
                val title = "${p.t} ${p.sub}".lowercase()
                val wordHits = toks.count { hasWord(title, it) }
                // Example: an on-now programme with two title word hits on a favourite HD channel
                // scores 50 + 20 + 25 + 8 + 4 = 107.
                var score = 50.0 + 10 * wordHits + (if (p.s <= now) 25 else 0)
                if (ch.id in favSet) score += 8
                if (HD_RE.containsMatchIn(ch.name)) score += 4
                if (SD_RE.containsMatchIn(ch.name)) score -= 4
                val pj = JSONObject().put("ch", ch.id).put("n", ch.n).put("name", ch.name)
                    .put("title", p.t).put("sub", p.sub).put("start", p.s).put("end", p.e)
                    .put("onNow", p.s <= now)
                liveNow.add(Hit(score, pj))
                // Only the first matching programme per channel is kept.
                break
            }
        }
        // channels
        val compact = toks.joinToString("")
        for (ch in db.channels) {
            if (!Repo.groupOk(ch.g)) continue
            val gname = db.groups.getOrNull(ch.g)?.name ?: ""
            val hay = "${ch.name} $gname".lowercase()
            if (!allTokensIn(toks, hay)) continue
            val nn = normName(ch.name)
            val exactCompact = nn == compact
            val wholeWord = toks.all { hasWord(ch.name.lowercase(), it) }
            var s = 0.0
            // Example: "discovery channel" gives tokens ["discovery"], and the channel "Discovery"
            // scores 100 + 40 − 9/20 = 139.55.
            if (exactCompact) s += 100
            s += if (wholeWord) 40 else 10
            if (ch.id in favSet) s += 8
            if (PREM_RE.containsMatchIn(ch.name)) s += 3
            // The length penalty of 1 point per 20 characters breaks ties toward shorter names.
            s -= ch.name.length / 20.0
            chans.add(Hit(s, chJson(ch, s)))
        }
        // movies / shows
        for (vod in db.movies) {
            // Movies and shows are matched on their name only, then ranked by vodScore.
            if (allTokensIn(toks, vod.name.lowercase())) movies.add(Hit(vodScore(q, compact, vod.name, vod.r, vod.y), Engine.vodJson(vod)))
        }
        for (vod in db.shows) {
            if (allTokensIn(toks, vod.name.lowercase())) showsH.add(Hit(vodScore(q, compact, vod.name, vod.r, vod.y), Engine.showJson(vod)))
        }

        // Each pool is sorted descending and cut to limit.
        val lv = top(limit, liveNow); val ch = top(limit, chans)
        val mv = top(limit, movies); val sh = top(limit, showsH)
        out.put("live", JSONArray(lv.map { it.json }))
            .put("channels", JSONArray(ch.map { it.json }))
            .put("movies", JSONArray(mv.map { it.json }))
            .put("shows", JSONArray(sh.map { it.json }))

        fun liveBest(j: JSONObject) = JSONObject().put("type", "channel").put("id", j.optString("ch"))
            .put("name", j.optString("name")).put("title", j.optString("title")).put("onNow", j.optBoolean("onNow"))
        fun chBest(j: JSONObject) = JSONObject().put("type", "channel").put("id", j.optString("id")).put("name", j.optString("name"))
        val bl = lv.getOrNull(0)?.json
        val bc = ch.getOrNull(0)?.json
        val bm = mv.getOrNull(0)?.json
        val bs = sh.getOrNull(0)?.json
        // Priority: an explicit want with a hit, then a channel scoring at least 100, then a
        // programme on now, any channel, any programme, and finally the higher-scoring of movie
        // and show.
        var best: JSONObject? = null
        if (q.want == "movie" && bm != null) best = JSONObject().put("type", "movie").put("id", bm.optString("id")).put("name", bm.optString("name"))
        else if (q.want == "show" && bs != null) best = JSONObject().put("type", "show").put("id", bs.optString("id")).put("name", bs.optString("name"))
        else if (q.want == "live" && bl != null) best = liveBest(bl)
        else if (bc != null && (ch.getOrNull(0)?.score ?: 0.0) >= 100) best = chBest(bc)
        else if (bl != null && bl.optBoolean("onNow")) best = liveBest(bl)
        else if (bc != null) best = chBest(bc)
        else if (bl != null) best = liveBest(bl)
        else if (bm != null && (bs == null || (mv.getOrNull(0)?.score ?: 0.0) >= (sh.getOrNull(0)?.score ?: 0.0)))
            best = JSONObject().put("type", "movie").put("id", bm.optString("id")).put("name", bm.optString("name"))
        else if (bs != null) best = JSONObject().put("type", "show").put("id", bs.optString("id")).put("name", bs.optString("name"))
        if (best != null) out.put("best", best)
        return out
    }

    private fun allTokensIn(toks: List<String>, hay: String): Boolean =
        toks.all { hasWord(hay, it) }

    // Exact key match gives 200, a prefix match with a query key of 3 or more characters gives 60,
    // and anything else 30. Rating and year/1000 then act as tie-breakers, e.g. 200 + 7.5 + 2.021
    // = 209.521.
    private fun vodScore(q: ParsedQuery, compact: String, name: String, rating: Double, year: Int): Double {
        val key = titleKey(name)
        var s = when {
            key == q.key || key == compact -> 200.0
            q.key.length >= 3 && key.startsWith(q.key) -> 60.0
            else -> 30.0
        }
        return s + rating + year / 1000.0
    }

    private fun top(limit: Int, list: ArrayList<Hit>): List<Hit> =
        list.sortedByDescending { it.score }.take(limit)

    // "logo" is only a presence flag, not the logo itself; "score" is 0.0 for channel-number
    // results.
    private fun chJson(c: Engine.Ch, score: Double) = JSONObject()
        .put("id", c.id).put("n", c.n).put("name", c.name).put("g", c.g)
        .put("logo", c.logo.isNotEmpty()).put("epg", c.epg).put("score", score)
}
