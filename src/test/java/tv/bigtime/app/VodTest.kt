package tv.bigtime.app

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.Stubs
import tv.bigtime.app.Harness.find
import tv.bigtime.app.Harness.press
import tv.bigtime.app.Harness.texts
import tv.bigtime.app.Harness.until

/** Movies and shows: the browse tab, the library's sorting and the details page, with MainActivity as
 *  their host and the catalogue loaded by Engine from the IPTV stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class VodTest {
    private lateinit var act: MainActivity
    private val root get() = act.window.decorView

    @Before
    fun start() {
        act = AccountKit.tv()
        Engine.forgetLogin()   // Engine's catalogue outlives a test; this one loads its own
        // Engine.login reads its fields from an emptied prefs key: a saved Xtream login put there.
        Proxy.prefs.edit().putString("", "xtream").putString("iptvServer", Stubs.iptvUrl).commit()
    }

    /** Waits while moving the main clock on, for the screens' retries and delayed steps. */
    private fun settle(cond: () -> Boolean) = try { until(30) { Harness.later(300); cond() } }
        catch (e: IllegalStateException) { throw AssertionError("timed out on ${texts(root)}") }

    private val movies = setOf("Iron Meridian", "Last Train to Calder", "The Borrowed Bicycle",
        "Weekend at the Lighthouse", "Paper Kites", "Paper Kites 2")
    private fun titles(v: View) = texts(v).filter { it in movies }.distinct()
    private fun poster(v: View, t: String) = Harness.views(v).filterIsInstance<PosterCard>().first { it.title.text.toString() == t }

    /** The Movies ("m") or Shows ("s") tab, as MainActivity builds it, once its shelves are up. */
    private fun tab(kind: String): VodBrowseView {
        Repo.loadChannels()   // as MainActivity loads at start; the catalogue follows in the background
        settle { Engine.db.movies.isNotEmpty() && Engine.db.shows.isNotEmpty() }
        val v = VodBrowseView(act, kind, act)
        act.addContentView(v, FrameLayout.LayoutParams(-1, -1))
        v.open()
        settle { texts(v).any { it.startsWith("Recently ") } }
        return v
    }

    @Test
    fun moviesTabLibrarySortsAndDetailsAddToMyList() {
        Household.setList("m", "2005", false)   // in case an earlier test in this JVM listed it
        val v = tab("m")
        press(v, "▦ Show all movies")
        val lib = Harness.views(v).first { it is LibraryView }
        settle { "All movies   6" in texts(lib) }
        assertEquals(listOf("Paper Kites 2", "Weekend at the Lighthouse", "Last Train to Calder", "Iron Meridian",
            "Paper Kites", "The Borrowed Bicycle"), titles(lib))
        press(lib, "Rating")
        settle { "● Rating" in texts(lib) && titles(lib).first() == "Paper Kites" }
        assertEquals(listOf("Paper Kites", "The Borrowed Bicycle", "Paper Kites 2", "Iron Meridian",
            "Weekend at the Lighthouse", "Last Train to Calder"), titles(lib))

        poster(lib, "Paper Kites").performClick()
        settle { "Mark as watched" in texts(root) }
        val details = generateSequence(find(root, "Mark as watched") as View) { it.parent as? View }.first { it is DetailsView }
        val shown = texts(details)
        for (t in listOf("Paper Kites", "2020   ·   88 min   ·   ★ 8.2   ·   G   ·   Family, Animation",
                "Starring: Lily Park, Omar Said\nDirector: Kai Moreno", "▶  Play", "＋  My List"))
            assertTrue("$t in $shown", t in shown)
        // Every button's label is drawn at a size that shows.
        for (b in listOf("▶  Play", "＋  My List", "Mark as watched")) assertTrue(b, find(details, b)!!.textSize > 0f)
        press(details, "＋  My List")
        assertEquals("Added to My List", ShadowToast.getTextOfLatestToast())
        assertTrue("✓  In My List" in texts(details) && Household.inList("m", "2005"))
        details.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(details.isShown)
    }

    @Test
    fun showsTabOpensSeasonsAndEpisodesOrSaysWhatFailed() {
        poster(tab("s"), "The Quiet Harbour").performClick()
        settle { "1.  Low Tide" in texts(root) }
        val shown = texts(root)
        for (t in listOf("The Quiet Harbour", "▶  Play S1 E1", "On Harbour One", "Season 1", "Season 2", "1.  Low Tide", "52 min"))
            assertTrue("$t in $shown", t in shown)
        press(root, "Season 2")
        settle { "1.  Spring Tide" in texts(root) && "1.  Low Tide" !in texts(root) }

        act.openDetails("s", "999")
        settle { texts(root).any { it.startsWith("Couldn't get the details from your service.") } }
    }

    @Test
    fun secondTitleOpenedWhileTheFirstLoadsStaysOnThePage() {
        tab("s")
        // The movie's page is cached; the show's isn't, and its provider answers late: its episode
        // list waits on a lock held here until the movie's page is up.
        val mem = Engine::class.java.getDeclaredField("infoMem").apply { isAccessible = true }.get(null) as MutableMap<*, *>
        Repo.info("m", "2001")
        synchronized(mem) { mem.remove("s501") }
        synchronized(Engine.db.epUrl) {
            act.openDetails("s", "501")
            act.openDetails("m", "2001")
            settle { "Mark as watched" in texts(root) }
        }
        val details = generateSequence(find(root, "Mark as watched") as View) { it.parent as? View }.first { it is DetailsView }
        settle { synchronized(mem) { mem.containsKey("s501") } }
        Thread.sleep(200); Harness.later(300)
        val shown = texts(details)
        assertTrue(shown.toString(), "Iron Meridian" in shown && "The Quiet Harbour" !in shown)
    }

    @Test
    fun posterThatFailsToLoadStillShowsItsName() {
        val card = PosterCard(act, false)
        act.addContentView(card, FrameLayout.LayoutParams(-2, -2))
        val url = Stubs.iptvUrl + "/posters/lost.png"     // the provider answers 404
        card.set("Lost Poster", "2020", url)
        var tried = false
        Images.get(url, 300) { tried = true }
        until { tried }
        assertNull(card.pic.drawable)
        assertTrue(card.alt.isShown && card.alt.text.toString() == "Lost Poster")
    }
}
