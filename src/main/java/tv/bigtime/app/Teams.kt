/*
 * Word-bounded keyword patterns that sort text into leagues, plus a quality-tag matcher and a
 * matcher for runs of non-alphanumeric characters.
 */
package tv.bigtime.app

import org.json.JSONArray

/**
 * Only RX_TEAMS_HD ignores case, so the other patterns expect lower-cased text; a bare "football"
 * matches both college and NFL.
 */
internal val RX_TEAMS_COLLEGE_FOOTBALL = Regex("\\b(ncaaf|college football|football|cfb|bowl game)\\b")

internal val RX_TEAMS_COLLEGE_BASKETBALL = Regex("\\b(ncaab|college basketball|basketball|march madness)\\b")

internal val RX_TEAMS_NFL = Regex("\\b(nfl|football)\\b")

internal val RX_TEAMS_NBA = Regex("\\b(nba|basketball)\\b")

internal val RX_TEAMS_MLB = Regex("\\b(mlb|baseball)\\b")

internal val RX_TEAMS_NHL = Regex("\\b(nhl|hockey)\\b")

internal val RX_TEAMS_HD = Regex("\\b(hd|fhd|uhd|4k)\\b", RegexOption.IGNORE_CASE)

internal val RX_TEAMS_NON_ALNUM = Regex("[^a-z0-9]+")

/**
 * Finds the games and events of followed teams by scanning the already-loaded programme guide;
 * with no guide loaded yet it finds nothing.
 */
object Teams {
    class Team(val id: String, val name: String, val league: String, val match: Regex, val full: Regex)

    // Leagues to offer.
    /* league -> its teams */
    val leagues: LinkedHashMap<String, String> = linkedMapOf(
        "" to "Arizona Cardinals|Atlanta Falcons|Baltimore Ravens|Buffalo Bills|Carolina Panthers|Chicago Bears|Cincinnati Bengals|Cleveland Browns|Dallas Cowboys|Denver Broncos|Detroit Lions|Green Bay Packers|Houston Texans|Indianapolis Colts|Jacksonville Jaguars|Kansas City Chiefs|Las Vegas Raiders|Los Angeles Chargers|Los Angeles Rams|Miami Dolphins|Minnesota Vikings|New England Patriots|New Orleans Saints|New York Giants|New York Jets|Philadelphia Eagles|Pittsburgh Steelers|San Francisco 49ers|Seattle Seahawks|Tampa Bay Buccaneers|Tennessee Titans|Washington Commanders",
        "" to "Atlanta Hawks|Boston Celtics|Brooklyn Nets|Charlotte Hornets|Chicago Bulls|Cleveland Cavaliers|Dallas Mavericks|Denver Nuggets|Detroit Pistons|Golden State Warriors|Houston Rockets|Indiana Pacers|Los Angeles Clippers|Los Angeles Lakers|Memphis Grizzlies|Miami Heat|Milwaukee Bucks|Minnesota Timberwolves|New Orleans Pelicans|New York Knicks|Oklahoma City Thunder|Orlando Magic|Philadelphia 76ers|Phoenix Suns|Portland Trail Blazers|Sacramento Kings|San Antonio Spurs|Toronto Raptors|Utah Jazz|Washington Wizards",
        "" to "Arizona Diamondbacks|Athletics|Atlanta Braves|Baltimore Orioles|Boston Red Sox|Chicago Cubs|Chicago White Sox|Cincinnati Reds|Cleveland Guardians|Colorado Rockies|Detroit Tigers|Houston Astros|Kansas City Royals|Los Angeles Angels|Los Angeles Dodgers|Miami Marlins|Milwaukee Brewers|Minnesota Twins|New York Mets|New York Yankees|Philadelphia Phillies|Pittsburgh Pirates|San Diego Padres|San Francisco Giants|Seattle Mariners|St. Louis Cardinals|Tampa Bay Rays|Texas Rangers|Toronto Blue Jays|Washington Nationals",
        "" to "Anaheim Ducks|Boston Bruins|Buffalo Sabres|Calgary Flames|Carolina Hurricanes|Chicago Blackhawks|Colorado Avalanche|Columbus Blue Jackets|Dallas Stars|Detroit Red Wings|Edmonton Oilers|Florida Panthers|Los Angeles Kings|Minnesota Wild|Montreal Canadiens|Nashville Predators|New Jersey Devils|New York Islanders|New York Rangers|Ottawa Senators|Philadelphia Flyers|Pittsburgh Penguins|San Jose Sharks|Seattle Kraken|St. Louis Blues|Tampa Bay Lightning|Toronto Maple Leafs|Utah Mammoth|Vancouver Canucks|Vegas Golden Knights|Washington Capitals|Winnipeg Jets",
        "" to "Air Force Falcons|Alabama Crimson Tide|Arizona State Sun Devils|Arizona Wildcats|Arkansas Razorbacks|Army Black Knights|Auburn Tigers|BYU Cougars|Baylor Bears|Boise State Broncos|Boston College Eagles|California Golden Bears|Cincinnati Bearcats|Clemson Tigers|Colorado Buffaloes|Duke Blue Devils|Florida Gators|Florida State Seminoles|Georgia Bulldogs|Georgia Tech Yellow Jackets|Houston Cougars|Illinois Fighting Illini|Indiana Hoosiers|Iowa Hawkeyes|Iowa State Cyclones|James Madison Dukes|Kansas Jayhawks|Kansas State Wildcats|Kentucky Wildcats|LSU Tigers|Liberty Flames|Louisville Cardinals|Maryland Terrapins|Memphis Tigers|Miami Hurricanes|Michigan State Spartans|Michigan Wolverines|Minnesota Golden Gophers|Mississippi State Bulldogs|Missouri Tigers|NC State Wolfpack|Navy Midshipmen|Nebraska Cornhuskers|North Carolina Tar Heels|Northwestern Wildcats|Notre Dame Fighting Irish|Ohio State Buckeyes|Oklahoma Sooners|Oklahoma State Cowboys|Ole Miss Rebels|Oregon Ducks|Oregon State Beavers|Penn State Nittany Lions|Pittsburgh Panthers|Purdue Boilermakers|Rutgers Scarlet Knights|SMU Mustangs|South Carolina Gamecocks|Stanford Cardinal|Syracuse Orange|TCU Horned Frogs|Tennessee Volunteers|Texas A&M Aggies|Texas Longhorns|Texas Tech Red Raiders|Tulane Green Wave|UCF Knights|UCLA Bruins|USC Trojans|Utah Utes|Vanderbilt Commodores|Virginia Cavaliers|Virginia Tech Hokies|Wake Forest Demon Deacons|Washington Huskies|Washington State Cougars|West Virginia Mountaineers|Wisconsin Badgers",
        "NCAAB" to "Air Force Falcons|Alabama Crimson Tide|Arizona State Sun Devils|Arizona Wildcats|Arkansas Razorbacks|Army Black Knights|Auburn Tigers|BYU Cougars|Baylor Bears|Boise State Broncos|Boston College Eagles|Butler Bulldogs|California Golden Bears|Cincinnati Bearcats|Clemson Tigers|Colorado Buffaloes|Creighton Bluejays|Dayton Flyers|DePaul Blue Demons|Duke Blue Devils|Florida Gators|Florida State Seminoles|Georgetown Hoyas|Georgia Bulldogs|Georgia Tech Yellow Jackets|Gonzaga Bulldogs|Houston Cougars|Illinois Fighting Illini|Indiana Hoosiers|Iowa Hawkeyes|Iowa State Cyclones|James Madison Dukes|Kansas Jayhawks|Kansas State Wildcats|Kentucky Wildcats|LSU Tigers|Liberty Flames|Louisville Cardinals|Marquette Golden Eagles|Maryland Terrapins|Memphis Tigers|Miami Hurricanes|Michigan State Spartans|Michigan Wolverines|Minnesota Golden Gophers|Mississippi State Bulldogs|Missouri Tigers|NC State Wolfpack|Navy Midshipmen|Nebraska Cornhuskers|North Carolina Tar Heels|Northwestern Wildcats|Notre Dame Fighting Irish|Ohio State Buckeyes|Oklahoma Sooners|Oklahoma State Cowboys|Ole Miss Rebels|Oregon Ducks|Oregon State Beavers|Penn State Nittany Lions|Pittsburgh Panthers|Providence Friars|Purdue Boilermakers|Rutgers Scarlet Knights|SMU Mustangs|Saint Mary's Gaels|San Diego State Aztecs|Seton Hall Pirates|South Carolina Gamecocks|St. John's Red Storm|Stanford Cardinal|Syracuse Orange|TCU Horned Frogs|Tennessee Volunteers|Texas A&M Aggies|Texas Longhorns|Texas Tech Red Raiders|Tulane Green Wave|UCF Knights|UCLA Bruins|UConn Huskies|USC Trojans|Utah Utes|Vanderbilt Commodores|Villanova Wildcats|Virginia Cavaliers|Virginia Tech Hokies|Wake Forest Demon Deacons|Washington Huskies|Washington State Cougars|West Virginia Mountaineers|Wisconsin Badgers|Xavier Musketeers"
    )

    // Nicknames where a real team puts two words at the end ("Red Sox", "Trail Blazers").
    private val twoWord = setOf("red", "white", "blue", "trail", "maple", "golden")

    // College teams are named "School Nickname" and the school is what people say: full name -> school.
    private val schools: Map<String, String> by lazy {
        val m = LinkedHashMap<String, String>()
        "Alabama Crimson Tide=Alabama;Arizona Wildcats=Arizona;Arizona State Sun Devils=Arizona State;Arkansas Razorbacks=Arkansas;Auburn Tigers=Auburn;Baylor Bears=Baylor;Boise State Broncos=Boise State;Boston College Eagles=Boston College;BYU Cougars=BYU;California Golden Bears=California;Cincinnati Bearcats=Cincinnati;Clemson Tigers=Clemson;Colorado Buffaloes=Colorado;Duke Blue Devils=Duke;Florida Gators=Florida;Florida State Seminoles=Florida State;Georgia Bulldogs=Georgia;Georgia Tech Yellow Jackets=Georgia Tech;Houston Cougars=Houston;Illinois Fighting Illini=Illinois;Indiana Hoosiers=Indiana;Iowa Hawkeyes=Iowa;Iowa State Cyclones=Iowa State;Kansas Jayhawks=Kansas;Kansas State Wildcats=Kansas State;Kentucky Wildcats=Kentucky;LSU Tigers=LSU;Louisville Cardinals=Louisville;Maryland Terrapins=Maryland;Miami Hurricanes=Miami;Michigan Wolverines=Michigan;Michigan State Spartans=Michigan State;Minnesota Golden Gophers=Minnesota;Mississippi State Bulldogs=Mississippi State;Missouri Tigers=Missouri;NC State Wolfpack=NC State;Nebraska Cornhuskers=Nebraska;North Carolina Tar Heels=North Carolina;Northwestern Wildcats=Northwestern;Notre Dame Fighting Irish=Notre Dame;Ohio State Buckeyes=Ohio State;Oklahoma Sooners=Oklahoma;Oklahoma State Cowboys=Oklahoma State;Ole Miss Rebels=Ole Miss;Oregon Ducks=Oregon;Oregon State Beavers=Oregon State;Penn State Nittany Lions=Penn State;Pittsburgh Panthers=Pittsburgh;Purdue Boilermakers=Purdue;Rutgers Scarlet Knights=Rutgers;SMU Mustangs=SMU;South Carolina Gamecocks=South Carolina;Stanford Cardinal=Stanford;Syracuse Orange=Syracuse;TCU Horned Frogs=TCU;Tennessee Volunteers=Tennessee;Texas Longhorns=Texas;Texas A&M Aggies=Texas A&M;Texas Tech Red Raiders=Texas Tech;UCF Knights=UCF;UCLA Bruins=UCLA;USC Trojans=USC;Utah Utes=Utah;Vanderbilt Commodores=Vanderbilt;Virginia Cavaliers=Virginia;Virginia Tech Hokies=Virginia Tech;Wake Forest Demon Deacons=Wake Forest;Washington Huskies=Washington;Washington State Cougars=Washington State;West Virginia Mountaineers=West Virginia;Wisconsin Badgers=Wisconsin;Army Black Knights=Army;Navy Midshipmen=Navy;Air Force Falcons=Air Force;Tulane Green Wave=Tulane;Memphis Tigers=Memphis;Liberty Flames=Liberty;James Madison Dukes=James Madison;Gonzaga Bulldogs=Gonzaga;Villanova Wildcats=Villanova;UConn Huskies=UConn;Creighton Bluejays=Creighton;Marquette Golden Eagles=Marquette;Butler Bulldogs=Butler;Xavier Musketeers=Xavier;St. John's Red Storm=St. John's;Georgetown Hoyas=Georgetown;Providence Friars=Providence;Seton Hall Pirates=Seton Hall;DePaul Blue Demons=DePaul;Dayton Flyers=Dayton;Saint Mary's Gaels=Saint Mary's;San Diego State Aztecs=San Diego State"
            .split(*charArrayOf()).forEach { val k = it.substringBefore('='); m[k] = it.substringAfter('=') }
        m
    }
    // "North Carolina" is a prefix of "North Carolina State/Central", but naming another
    // school is naming _that_ school — so a longer school continuing the name is not the match.
    private val notSame = "(?!\\s+(state|st\\.?|tech|a&m|christian|southern|northern|central|eastern|western|international|atlantic|forest))"
    private val leagueWords: Map<String, Regex> = mapOf(
        "" to RX_TEAMS_COLLEGE_FOOTBALL,
        "NCAAB" to RX_TEAMS_COLLEGE_BASKETBALL,
        "" to RX_TEAMS_NFL,
        "" to RX_TEAMS_NBA,
        "" to RX_TEAMS_MLB,
        "" to RX_TEAMS_NHL
    )

    private val otherSports = Regex("\\b(cricket|wbbl|bbl|big bash|ipl|t20|odi|rugby|afl|netball|soccer|premier league|la liga|bundesliga|serie a|ligue 1|mls|efl|fa cup|wnba|women'?s|womens|nwsl|lacrosse|volleyball|handball|darts|snooker|tennis|golf|f1|formula 1|nascar|indycar|ufc|boxing|wwe|aew|cycling|horse racing|esports)\\b")
    private val joiners = setOf("", "", "", "", "", "@", "", "", "", "&", "-", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "")

    // Words that mark a listing as a sports game.
    private val sportsWords = Regex("\\b(football|basketball|baseball|hockey|nfl|nba|mlb|nhl|ncaa|vs\\.?|versus)\\b")

    private fun String.esc() = Regex.escape(lowercase())

    /** Short name people use: the nickname ("Pirates"), keeping a two-word one ("Trail Blazers",
     *  "Maple Leafs"). */
    fun nickname(name: String): String {
        val w = name.split(*charArrayOf())
        return if (w.size >= 3 && w[w.size - 2].lowercase() in twoWord) w.takeLast(2).joinToString(" ")
        else w.last()
    }

    /** id = league:Name. */
    fun team(id: String): Team? {
        val league = id.substringBefore(':')
        val name = id.substringAfter(':'); if (name.isBlank()) return null
        return if (league == "" || league == "NCAAB") {
            val school = schools[name] ?: name.substringBeforeLast(' ')
            val re = "${school.esc()}${if (school.lowercase().endsWith("state")) "" else notSame}".toRegex()
            Team(id, name, league, re, "${name.esc()}".toRegex())
        } else if (league == "custom") {
            Team(id, name, "", "${name.esc()}".toRegex(), "${name.esc()}".toRegex())
        } else {
            val re = "${nickname(name).esc()}".toRegex()
            Team(id, name, league, re, "${name.esc()}".toRegex())
        }
    }

    var noSports: Boolean
        get() = Proxy.prefs.getBoolean("noSports", false)
        set(v) { Proxy.prefs.edit().putBoolean("noSports", v).apply(); if (v) mine = emptyList() }

    // For channel context: short name ("Bengals"), or the school for college ("Alabama").
    fun short(t: Team) = when {
        t.league.isEmpty() -> t.name            // custom team: its full name
        t.league.startsWith("") -> (schools[t.name] ?: t.name) + (if (t.league == "NCAAB") "" else "")
        else -> nickname(t.name)
    }

    /** The ticker: for each followed team, today's score, the live airing or the next game. */
    fun tickerText(): String {
        if (noSports) return ""
        val mine = mine; if (mine.isEmpty()) return ""
        val g = games()
        val now = Fmt.nowSec()
        val p = ArrayList<String>()
        for (t in mine.sortedBy { if (liveNow(g, it)) 0 else 1 }) {
            val live = g.firstOrNull { it.team.id == t.id && it.live }
            val next = g.filter { it.team.id == t.id && it.prog.start > now }.minByOrNull { it.prog.start }
            val score = Scores.today(t); val fixture = Scores.next(t)
            val line: String? = when {
                score != null && score.state == "" ->
                    "${short(t)} today ${Fmt.t(score.start / 1000)}: ${score.matchup}${where(score.net, onCh(next, score.start))}"
                fixture != null ->
                    "${short(t)} next: ${Fmt.day(fixture.start / 1000)} ${Fmt.t(fixture.start / 1000)}: ${fixture.matchup}${where(fixture.net, onCh(next, fixture.start))}"
                next != null ->
                    "${short(t)} next: ${Fmt.day(next.prog.start)} ${Fmt.t(next.prog.start)}" +
                        (if (next.prog.title.isNotEmpty()) next.prog.title else "") +
                        (if (next.ch.name.isNotEmpty()) next.ch.name else "")
                else -> null
            }
            val text = when {
                score != null && score.state == "" -> "${score.line}  (${score.detail})${where(score.net, live?.ch?.name)}"
                live != null -> "${short(t)}: ${live.prog.title}${live.ch.name} (${Fmt.left(live.prog)})"
                score != null && score.state == "post" -> "FINAL  ${score.line}${line?.let { "$it" } ?: ""}"
                line != null -> line
                Scores.has(t) && Scores.knows(t) -> "${short(t)}: no game in the next 7 days"
                Scores.has(t) -> "${short(t)}: checking the schedule…"
                else -> // nothing known for this team
                    null
            } ?: continue
            p.add(text)
        }
        return p.joinToString("")
    }

    /** Whether this team's game is on right now — for putting what is live first. */
    private fun liveNow(g: List<Game>, t: Team) =
        (Scores.today(t)?.state == "") || g.any { it.team.id == t.id && it.live }

    /** The guide's channel when it carries the same game as the score (starting within 90 minutes
     *  of it). */
    private fun onCh(next: Game?, startMs: Long) =
        if (next != null && Math.abs(next.prog.start - startMs / 1000) < 90 * 60L) next.ch.name else null
    private fun where(net: String, ch: String?): String =
        listOfNotNull(net.takeIf { it.isNotBlank() }, ch?.let { "your channel: $it" })
            .joinToString("").let { if (it.isEmpty()) "" else "$it" }

    fun label(l: String) = when (l) { "" -> "College Football"; "NCAAB" -> "College Basketball"; else -> l }

    fun catalog(league: String) =
        (leagues[league] ?: "").split(*charArrayOf()).mapNotNull { team("$league:$it") }

    /** Teams I follow, stored as `league:Name` ids. */
    var mine: List<Team>
        get() = try {
            val a = JSONArray(Proxy.prefs.getString("myTeams", "[]") ?: "[]")
            (0 until a.length()).mapNotNull { team(a.getString(it)) }
        } catch (_: Exception) { emptyList() }
        set(v) {
            Proxy.prefs.edit().putString("myTeams", JSONArray(v.map { it.id }).toString()).apply()
            cache = emptyList(); at = 0; Scores.forget()
        }

    // "Is this program my team?" [textLc] is title, subtitle and description; [nameLc] title and
    // subtitle; [groupLc] the channel's group; [catLc] the category.
    private fun Team.isGame(textLc: String, nameLc: String, groupLc: String, catLc: String, sport: Boolean): Boolean {
        val lw = leagueWords[league] ?: return match.containsMatchIn(textLc) && (sport || catLc.contains("sport") || sportsWords.containsMatchIn(nameLc)) // league without its own words
        val named = full.containsMatchIn(textLc) // the full name, or else the nickname
        if (!named && !nickOk(textLc)) return false // where nickOk lets it count
        if (otherSports.containsMatchIn(nameLc) || otherSports.containsMatchIn(catLc) || otherSports.containsMatchIn(groupLc)) return false
        // The league is claimed by the name of the game, the channel's group or the category — not by
        // a word that merely sits in the description.
        if (lw.containsMatchIn(nameLc) || lw.containsMatchIn(groupLc) || lw.containsMatchIn(catLc)) return true
        // Another league named in the title or category: not this team's game.
        val others = leagueWords.filterKeys { it != league }.values
        if (others.any { it.containsMatchIn(nameLc) || it.containsMatchIn(catLc) }) return false
        return named && (sport || catLc.contains("sport") || sportsWords.containsMatchIn(nameLc))
    }

    // The nickname alone counts where some mention of it leads the text, or follows a word of the
    // team's city, a joiner or a number.
    private fun Team.nickOk(textLc: String): Boolean {
        val city = if (league.startsWith("")) emptySet() else name.lowercase().split(*charArrayOf()).dropLast(nickname(name).split(*charArrayOf()).size).toSet()
        for (r in match.findAll(textLc)) {
            val pre = textLc.substring(0, r.range.first)
            val w = lastWord.find(pre.trimEnd())?.value ?: return true
            if (w in city || w in joiners || w.all { it.isDigit() || it == '.' }) return true
        }
        return false
    }
    private val lastWord = Regex("")

    var onChanged: (() -> Unit)? = null

    // Everything my teams carry, found once and kept for two minutes. Built off the main thread.
    @Volatile private var cache: List<Game> = emptyList()
    @Volatile private var cachedEvents: List<Pair<Team, Channel>> = emptyList()
    @Volatile private var at: Long = 0
    @Volatile private var scanning = false
    fun games(): List<Game> {
        if (Fmt.nowSec() - at >= 120 && !scanning && Repo.channels.isNotEmpty()) {
            scanning = true
            Bg.slow.execute { try { scan() } catch (_: Exception) {} finally { scanning = false }
                Bg.main.post { onChanged?.invoke() } }
        }
        return cache
    }
    /** Events (not played like games): who is on which channel. */
    val events: List<Pair<Team, Channel>> get() = cachedEvents

    private fun scan() {
        val now = Fmt.nowSec()
        val mine = mine
        if (mine.isEmpty()) { cache = emptyList(); cachedEvents = emptyList(); at = now; return }
        val db = Engine.db
        val found = ArrayList<Game>(); val seen = HashSet<String>()
        // A team on several channels must not surface as identical lines: per team and slot, the
        // better-placed channel's programme wins.
        val favSet = Repo.favs.toHashSet()
        for (c in Repo.channels) {
            val progs = db.progs[c.id] ?: continue
            val g = Repo.groups.getOrNull(c.group)?.name?.lowercase() ?: ""
            val sport = g.contains("sport")
            for (p in progs) {
                if (p.e <= now) continue; if (p.s > now + 7 * 86400) break
                val blob = "${p.t} ${p.sub} ${p.d.take(200)}".lowercase()
                if (blob.length < 4) continue
                val nameLc = "${p.t} ${p.sub}".lowercase()
                val catLc = p.cat.lowercase()
                for (t in mine) {
                    if (t.isGame(blob, nameLc, g, catLc, sport))
                        found.add(Game(t, c, Prog(p.s, p.e, p.t, p.sub, p.d, p.cat, p.ep)))
                }
            }
        }

        // Events: teams named by channels that carry no programme guide.
        val ev = ArrayList<Pair<Team, Channel>>()
        for (c in Repo.channels) {
            val blob = c.name.lowercase()
            if (db.progs[c.id]?.isNotEmpty() == true) continue
            val g = Repo.groups.getOrNull(c.group)?.name?.lowercase() ?: ""
            val sport = g.contains("sport")
            for (t in mine) {
                if (!t.isGame(blob, blob, g, "", sport)) continue
                // without real programming, only outright events get through
                if (sportsWords.containsMatchIn(blob) || t.full.containsMatchIn(blob))
                    ev.add(t to c)
            }
        }
        cachedEvents = ev
        val rank = found.sortedByDescending { scanScore(favSet, it) }
        cache = rank.filter { g ->
            val eventKey = "${g.team.id}|${g.prog.start / 600}|${Repo.cleanTitle(g.prog.title).lowercase().take(40)}"
            seen.add(eventKey) }.sortedWith(compareByDescending<Game> { it.live }.thenBy { it.prog.start })
        at = now
    }

    private fun scanScore(favs: HashSet<String>, g: Game) = (if (g.ch.id in favs) 4 else 0) + (if (RX_TEAMS_HD.containsMatchIn(g.ch.name)) 2 else 0) + (if ("live" in g.prog.title.lowercase()) 1 else 0)
    fun refreshSoon() { at = 0 }

    class Game(val team: Team, val ch: Channel, val prog: Prog) {
        val live get() = prog.airingAt(Fmt.nowSec())
    }
}
