package tv.bigtime.app

import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Stubs

/** Lineup, guide and VOD of an Xtream service, read by Repo through Proxy's /api from Engine and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LineupTest {
    private val iptv get() = Stubs.iptvUrl

    @Before fun load() {
        Harness.stubs()
        Proxy.init(RuntimeEnvironment.getApplication())
        Engine.saveLogin(Engine.Login("xtream", iptv, "xtream", "xtream", "", ""))
        // Engine reads type, user and password from the blank prefs key, so "xtream" is put there (all three read it).
        Proxy.prefs.edit().putString("", "xtream").commit()
        Repo.loadChannels()
        // guide, catalogue and hero pages follow on worker threads
        Harness.until(60) { Engine.db.programmes > 0 && !Engine.guideBusy &&
            JSONObject(Proxy.get("/api/vod/home")).getJSONArray("heroesShows").length() > 0 }
    }

    @After fun off() { Engine.onUpdated = null }

    @Test fun lineupComesFromTheProvider() {
        assertEquals(listOf("USA | Entertainment" to 3, "USA | Sports" to 3, "USA | News" to 2, "UK | General" to 1, "Adults | Late" to 1),
            Repo.groups.map { it.name to it.count })
        assertEquals(listOf(1, 2, 3, 10, 11, 12, 20, 21, 30, 90), Repo.channels.map { it.num })
        assertEquals("US | Harbor News 24", Repo.byNum[20]?.name)
        assertEquals(3, Repo.maxStreams)
        assertEquals("$iptv/live/xtream/xtream/301.ts", Proxy.liveUrl("301"))
    }

    @Test fun guideComesFromXmltvAndShortEpg() {
        Repo.loadNowNext()
        val now = System.currentTimeMillis() / 1000
        val (on, next) = Repo.nowNext["101"]!!                              // by its epg id
        assertTrue(on.start <= now && next!!.start == on.end)
        assertNotNull(Repo.epgOf(Repo.byId["401"]!!))                     // no epg id: by its name in the guide
        // not in the XMLTV: the short EPG fills it (titles come Base64); no guide at all is "no schedule"
        val short = Repo.loadEpg(listOf("203", "103"), now - 3600, now + 4 * 3600)
        assertTrue(short.toString(), short["203"]!!.isNotEmpty() && short["203"]!!.all { it.title in setOf("Extra Innings", "Locker Room") })
        assertEquals(0, short["103"]!!.size)
    }

    @Test fun moviesAndShowsComeWithCategories() {
        fun cats(kind: String) = JSONArray(Proxy.get("/api/$kind/cats")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") to a.getJSONObject(it).getInt("count") } }
        fun names(path: String) = JSONObject(Proxy.get(path)).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        assertEquals(listOf("Action" to 2, "Comedy" to 2, "Family" to 2), cats("movies"))
        assertEquals(listOf("Last Train to Calder", "Iron Meridian"), names("/api/movies/list?cat=0"))
        assertEquals(listOf("Drama Series" to 2, "Documentary Series" to 1), cats("shows"))
        assertEquals(listOf("Rivers of Stone", "The Quiet Harbour", "Ward Nine"), names("/api/shows/list"))
        assertEquals("$iptv/movie/xtream/xtream/2002.mkv", Proxy.vodUrl("m", "2002"))
    }

    @Test fun detailsAreFilledInFromTvMazeAndWikidata() {
        val show = Repo.info("s", "501")
        assertEquals(listOf(1 to "Season 1", 2 to "Season 2"), show.seasons)
        assertEquals(listOf("Low Tide", "Fog Bell", "Salt", "Spring Tide", "Undertow"), show.episodes.map { it.title })
        assertEquals("https://static.tvmaze.com/uploads/images/original_untouched/91/background-9101-2.png", show.backdrops.first())
        assertEquals(listOf("Harbour One" to "https://quietharbour.example"), show.where)
        assertEquals("TV details from TVmaze (tvmaze.com)", show.credit)
        val movie = Repo.info("m", "2001")
        assertEquals(112 * 60, movie.duration)
        assertEquals("https://www.netflix.com/title/81002001", movie.where.toMap()["Netflix"])
        assertEquals("Movie details from Wikidata (wikidata.org)", movie.credit)
    }

    @Test fun lineupIsSavedAndReadBack() {
        val at = Engine.db.updatedAt
        // switching back to the saved service empties the lineup in memory (the blank key reads "" then)
        Proxy.prefs.edit().putString("", "").commit()
        Engine.switchTo(Engine.services().single())
        Proxy.prefs.edit().putString("", "xtream").commit()
        assertTrue(Engine.db.channels.isEmpty())
        Repo.loadChannels()
        assertEquals(at, Engine.db.updatedAt)                              // the file, not a new fetch
        assertEquals(10, Repo.channels.size)
        assertEquals(listOf(6, 3), listOf(Engine.db.movies.size, Engine.db.shows.size))
        Harness.until(60) { !Engine.guideBusy }                            // the guide download that starts too
    }

    @Test fun searchAnswersNumbersAndTitles() {
        fun search(q: String) = JSONObject(Proxy.get("/api/search?q=" + Proxy.enc(q)))
        assertEquals("301", search("channel 20").getJSONObject("best").getString("id"))
        assertEquals("movie" to "2001", search("iron meridian").getJSONObject("best").let { it.getString("type") to it.getString("id") })
        assertEquals("501", search("quiet harbour").getJSONArray("shows").getJSONObject(0).getString("id"))
        assertEquals(3, search("summit sports").getJSONArray("channels").length())
    }

    // Slip: episode URLs lived only in the snapshot the show was opened on, while its page stayed cached.
    @Test fun openedShowStillPlaysAfterARefresh() {
        val url = "$iptv/series/xtream/xtream/501101.mp4"
        assertEquals(url, Proxy.vodUrl("e", Repo.info("s", "501").episodes.first().id))
        val updates = AtomicInteger()
        Engine.onUpdated = { updates.incrementAndGet() }
        Engine.refreshInBackground()
        Harness.until { updates.get() >= 1 }                               // a new lineup is published
        assertEquals(url, Proxy.vodUrl("e", Repo.info("s", "501").episodes.first().id))
        Harness.until(60) { updates.get() >= 3 }                           // and the catalogue after it
    }

    // Slip: Wikidata's services sat in a HashMap, so "On <service>" came in hash order, not the listed one.
    @Test fun movieServicesKeepWikidatasOrder() {
        assertEquals(listOf("Netflix", "Amazon Prime"), Repo.info("m", "2001").where.map { it.first })
    }

    // Slip: a lookup the service refused (429) was kept as "nothing found", so the title stayed bare.
    @Test fun refusedLookupsAreAskedAgain() {
        System.setProperty("stubs.busy", "www.wikidata.org,api.tvmaze.com")
        try {
            assertNull(Wikidata.movie("Paper Kites", 2019))
            assertNull(TvMaze.lookup("Ward Nine", 2003))
        } finally { System.clearProperty("stubs.busy") }
        assertEquals(90, Wikidata.movie("Paper Kites", 2019)!!.minutes)
        assertEquals("Ward Nine", TvMaze.lookup("Ward Nine", 2003)!!.name)
    }
}
