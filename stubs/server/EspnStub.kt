// Stand-in for ESPN's site API scoreboards (site.api.espn.com /apis/site/v2/sports/{sport}/{league}/scoreboard),
// not the real one: games from stubs/data/espn/games.csv, timed from when the stand-in started; state, clock
// and scores follow the clock.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Each request filters the CSV rows by league and Eastern date. event() then takes the share of a
 * fixed per-sport game length that has passed and derives the state and clock from it. A game
 * therefore moves from pre to in to post on its own, with no live feed behind it.
 */
class EspnStub : HttpHandler {
    private class Game(val league: String, val away: List<String>, val home: List<String>, val start: Long, val nets: List<String>)

    private val leagues = setOf("football/nfl", "basketball/nba", "hockey/nhl", "baseball/mlb", "basketball/wnba", "soccer/usa.1",
        "football/college-football", "basketball/mens-college-basketball")
    private val anchor = System.currentTimeMillis() / 3_600_000 * 3_600_000   // the hour the stand-in started
    private val games = dataFile("espn/games.csv").readLines().drop(1).filter { it.isNotBlank() }.map { l ->
        val c = l.split(',')
        Game(c[0], c.subList(1, 3), c.subList(3, 5), anchor + c[5].trim().toLong() * 60_000, c[6].split(';'))
    }
    private val et = ZoneId.of("America/New_York")
    private val day = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(et)

    override fun handle(x: HttpExchange) {
        val league = Regex("/apis/site/v2/sports/([\\w.-]+/[\\w.-]+)/scoreboard").matchEntire(x.path())?.groupValues?.get(1)
        if (league == null || league !in leagues) return x.send(404, """{"code":404,"message":"Not Found"}""")
        val now = System.currentTimeMillis()
        // dates=yyyyMMdd[-yyyyMMdd] (Eastern days); without it today's slate plus games still on or
        // ended in the last 6 hours (last night's finals stay up past midnight)
        val dates = x.query()["dates"]?.split('-')
        val list = games.filter { it.league == league }.filter { g ->
            val d = day.format(Instant.ofEpochMilli(g.start))
            if (dates != null) d >= dates.first() && d <= dates.last()
            else d == day.format(Instant.ofEpochMilli(now)) || g.start <= now && now < g.start + length(g) + 6 * 3_600_000L
        }.sortedBy { it.start }
        x.send(200, JSONObject().put("leagues", JSONArray().put(JSONObject().put("slug", league.substringAfter('/'))))
            .put("events", JSONArray(list.map { event(it, now) })).toString())
    }

    private fun sport(g: Game) = g.league.substringBefore('/')
    private fun length(g: Game) = when (sport(g)) { "football" -> 200; "basketball" -> 140; "hockey" -> 160; "baseball" -> 180; else -> 115 } * 60_000L

    private fun event(g: Game, now: Long): JSONObject {
        val f = ((now - g.start).toDouble() / length(g)).coerceIn(0.0, 1.0)
        val state = if (now < g.start) "pre" else if (f < 1.0) "in" else "post"
        val detail = when (state) {
            "pre" -> DateTimeFormatter.ofPattern("M/d - h:mm a z").withZone(et).format(Instant.ofEpochMilli(g.start))
            "post" -> "Final"
            else -> clock(sport(g), f)
        }
        // each side scores at its own steady pace, drawn from the names and start
        val per = when (sport(g)) { "football" -> 28; "basketball" -> 112; "hockey" -> 4; "baseball" -> 6; else -> 2 }
        fun score(t: List<String>) = if (state == "pre") "0" else
            ((per * (0.8 + 0.4 * ((t[0] + g.start).hashCode() and 0xff) / 255.0)) * f).toInt().toString()
        fun side(t: List<String>, ha: String) = JSONObject().put("homeAway", ha).put("score", score(t))
            .put("team", JSONObject().put("displayName", t[0]).put("shortDisplayName", t[1]).put("abbreviation", t[1].take(3).uppercase()))
        val status = JSONObject().put("type", JSONObject().put("state", state).put("completed", state == "post")
            .put("detail", detail).put("shortDetail", detail))
        return JSONObject().put("id", (g.league + g.start + g.home[0]).hashCode().toString())
            .put("date", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneId.of("UTC")).format(Instant.ofEpochMilli(g.start)))
            .put("name", "${g.away[0]} at ${g.home[0]}").put("shortName", "${g.away[1]} @ ${g.home[1]}").put("status", status)
            .put("competitions", JSONArray().put(JSONObject().put("status", status)
                .put("competitors", JSONArray().put(side(g.home, "home")).put(side(g.away, "away")))
                .put("broadcasts", JSONArray().put(JSONObject().put("market", "national").put("names", JSONArray(g.nets))))
                .put("geoBroadcasts", JSONArray(g.nets.map { JSONObject().put("type", JSONObject().put("shortName", "TV")).put("media", JSONObject().put("shortName", it)) }))))
    }

    // The in-game clock for a share f of the game: quarters, periods, innings or minutes.
    private fun clock(sport: String, f: Double): String {
        fun nth(n: Int) = "$n" + when { n in 11..13 -> "th"; n % 10 == 1 -> "st"; n % 10 == 2 -> "nd"; n % 10 == 3 -> "rd"; else -> "th" }
        return when (sport) {
            "baseball" -> (f * 18).toInt().coerceAtMost(17).let { (if (it % 2 == 0) "Top " else "Bot ") + nth(it / 2 + 1) }
            "soccer" -> "${(f * 90).toInt() + 1}'"
            else -> {
                val n = if (sport == "hockey") 3 else 4
                val p = (f * n).toInt().coerceAtMost(n - 1)
                val mins = if (sport == "hockey") 20 else if (sport == "football") 15 else 12
                val left = ((1 - (f * n - p)) * mins * 60).toInt()
                (if (sport == "hockey") nth(p + 1) else "Q${p + 1}") + " %d:%02d".format(left / 60, left % 60)
            }
        }
    }
}
