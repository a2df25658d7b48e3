package tv.bigtime.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Scores and games from the ESPN stand-in (its games are timed from when it started). */
@RunWith(RobolectricTestRunner::class)
class SportsTest {
    @Before
    fun parts() {
        Harness.stubs()
        val app = RuntimeEnvironment.getApplication()
        Proxy.init(app); Fmt.init(app)
    }

    // Settings can't pick these teams (the league keys are emptied), so the test stores them where the code reads them.
    @Test
    fun scoresFollowMyTeamsOnTheScoreboard() {
        Teams.mine = listOf("NFL:Buffalo Bills", "NBA:Golden State Warriors").map { Teams.team(it)!! }
        val (bills, warriors) = Teams.mine
        assertTrue(Scores.due())
        assertTrue(Scores.refresh())
        // the Bills are half an hour (or more) into their game at the Chiefs
        val live = Scores.today(bills)!!
        assertEquals("in", live.state)
        assertTrue(live.line, Regex("Bills \\d+  –  Chiefs \\d+").matches(live.line))
        assertTrue(live.detail, Regex("Q[1-4] \\d+:\\d\\d").matches(live.detail))
        assertEquals("CBS", live.net)
        // the Warriors play in two days: no game today, the week pass finds the next one
        assertNull(Scores.today(warriors))
        val next = Scores.next(warriors)!!
        assertEquals("Warriors at Suns", next.matchup)
        assertTrue(Teams.tickerText().contains("Warriors at Suns"))
        assertTrue(!Scores.due())
    }

    @Test
    fun gamesNameTheGameOnASportsChannel() {
        assertTrue(Games.refresh())
        // a generic title whose text names both sides of a game that ended in the last hours
        val p = Prog(Fmt.nowSec() - 3600, Fmt.nowSec() + 1800, "MLS Soccer", "",
            "The Portland Timbers visit Austin FC.", "Sports", "")
        val g = Games.on(Channel("t-sports", 10, "US | Summit Sports", -1, true, true), p)
        assertNotNull(g)
        assertTrue(g!!.name, g.name.contains("Timbers") && g.name.contains("Austin"))
        assertTrue(g.status, g.status.startsWith("Final") && Regex("Timbers \\d+").containsMatchIn(g.status))
        // the same programme on a channel that isn't sports gets no game
        assertNull(Games.on(Channel("t-drama", 2, "US | Lantern Drama", -1, true, true), p))
    }
}
