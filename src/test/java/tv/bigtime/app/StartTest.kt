package tv.bigtime.app

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.ui.PlayerView
import java.io.File
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Stubs

/** The start: MainActivity as Robolectric launches it on a TV, with the stand-ins up (see AppRun). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [TvResources::class])
class StartTest {
    @Test
    fun startShowsTheAccountGate() {
        AppRun().run("")    // the start command, with no input
        val dir = File(System.getProperty("build.dir") ?: "target")
        val shown = File(dir, "screen.txt").readLines()
        assertTrue(shown.toString(), "Sign in to your BigTime TV account" in shown && "> Sign in with my phone or computer" in shown)
        assertTrue(File(dir, "screen.png").length() > 1000)
    }

    @Test
    fun signInReachesThePaywallAndStopsThere() {
        val act = AppRun.start()
        val root = act.window.decorView
        AppRun.press(act, "DPAD_DOWN"); AppRun.press(act, "DPAD_CENTER")       // Sign in with email and password
        AppRun.type(act, "viewer@example.com"); AppRun.press(act, "DPAD_DOWN")
        AppRun.type(act, "watch-tv-2024"); AppRun.press(act, "ENTER")
        Harness.until { "Subscribe to BigTime TV" in Harness.texts(root) }
        AppRun.settle()
        assertTrue("Signed in as viewer@example.com." in Harness.texts(root))
        assertTrue(Cloud.signedIn && !License.valid())
        assertNull(Harness.find(root, "Guide"))
    }

    @Test
    fun backLeavesTheGateRaisedOverTheMainScreens() {
        // The main screens as MainActivity reaches them past the gates, then its gates again: the licence is refused.
        val act = Harness.mainScreens("viewer@example.com", "watch-tv-2024")
        val root = act.window.decorView
        Harness.call(act, "gate")
        Harness.until { "This service doesn't issue BigTime TV licences." in Harness.texts(root) }
        act.onBackPressed()
        assertTrue("This service doesn't issue BigTime TV licences." in Harness.texts(root) && act.isFinishing)
    }

    @Test
    fun eachTabOpensItsScreen() {
        val act = lineup()
        // The five tabs as MainActivity builds them and opens them (tabChanged), each with a line it shows.
        val guide = GuideView(act, act)
        val movies = VodBrowseView(act, "m", act)
        val shows = VodBrowseView(act, "s", act)
        val reminders = RemindersView(act, act)
        val search = SearchView(act, act)
        for ((v, open, line) in listOf<Triple<View, () -> Unit, String>>(
            Triple(guide, { guide.open(null, Repo.FILTER_ALL, focus = false); guide.refreshOnNow() }, "US | Metro One HD"),
            Triple(movies, { movies.open() }, "Iron Meridian"),
            Triple(shows, { shows.open() }, "Rivers of Stone"),
            Triple(reminders, { reminders.refresh() }, "No recordings or reminders yet."),
            Triple(search, { search.focusField() }, "Search"),
        )) {
            act.setContentView(v); open()
            Harness.until { Harness.later(100); line in Harness.texts(v) }
        }
    }

    @Test
    fun channelPickMeetsTheLicenceCheck() {
        val act = lineup()
        var me: Me? = null
        Bg.run({ Cloud.login("viewer@example.com", "watch-tv-2024") }) { m, _ -> me = m }
        Harness.until { me != null }
        val ch = Repo.byNum[1]!!
        act.pick(ch, Repo.FILTER_ALL)
        val root = act.window.decorView
        Harness.until { "This service doesn't issue BigTime TV licences." in Harness.texts(root) }
        val view = views(root).filterIsInstance<PlayerView>().single()
        assertNull(view.player)
        // Behind the check: the channel's stream through Players, on MainActivity's PlayerView. The
        // stand-in's bytes hold no programme, so the player fetches them and finds nothing to play.
        val p = Players.create(act, live = true)
        view.player = p
        p.setMediaSource(Players.liveSource(ch.id)); p.prepare(); p.playWhenReady = true
        Harness.until(30) { Harness.later(200); p.playerError != null }
        assertEquals(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED, p.playerError!!.errorCode)
        assertEquals("The stream from your service was damaged.", Players.explain(p.playerError!!, ch.name).text)
        p.release()
    }

    @Test
    fun remoteShowsItsProblem() {
        RemoteServer.stop()      // a TV left running by an earlier test in this JVM
        val tv = AppRun.start()
        // The phone finds the TV's NSD advert; the emptied handshake words make their talk fail.
        val nsd = shadowOf(tv.getSystemService(NsdManager::class.java))
        val ad = NsdServiceInfo().apply { serviceName = Build.MODEL; serviceType = RemoteServer.TYPE }
        val port = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(ad))!!.port
        val root = Robolectric.buildActivity(RemoteActivity::class.java).setup().get().window.decorView
        nsd.getDiscoveryListeners(RemoteServer.TYPE)!!.forEach { it.onServiceFound(ad) }
        Harness.later(100)
        nsd.getResolveListeners(ad)!!.forEach { it.onServiceResolved(NsdServiceInfo().apply {
            serviceName = Build.MODEL; serviceType = RemoteServer.TYPE; host = InetAddress.getLoopbackAddress(); this.port = port }) }
        Harness.later(100)
        Harness.press(root, "📺  " + Build.MODEL)
        Harness.until { Harness.later(50); Harness.texts(root)[0].startsWith(Build.MODEL) }
        assertEquals("${Build.MODEL} answered in a way this phone doesn't understand. Update BigTime TV on both the TV and this phone.",
            Harness.texts(root)[0])
        // Stopping the TV's server ends a connection that a phone still holds open.
        val held = java.net.Socket(InetAddress.getLoopbackAddress(), port).apply { soTimeout = 3000 }
        Thread.sleep(200)                                  // the server takes it on its own thread
        RemoteServer.stop()
        assertEquals(-1, held.getInputStream().read())
    }

    @Test
    fun searchFindsLoadedDataAndIgnoresAnEmptyQuery() {
        val act = lineup()
        val s = SearchView(act, act)   // as MainActivity builds its Search tab
        act.setContentView(s)
        val before = Harness.texts(s)
        Harness.press(s, "Search")     // an empty query: nothing is asked, nothing shows
        AppRun.settle()
        assertEquals(before, Harness.texts(s))
        Harness.type(s, "Channel, show, movie, team or channel number", "harbor")
        Harness.press(s, "Search")
        Harness.until { Harness.later(50); "Channels" in Harness.texts(s) }
        assertTrue(Harness.texts(s).toString(), "20  US | Harbor News 24" in Harness.texts(s))
    }

    /** MainActivity on a TV, with the lineup loaded from the IPTV stand-in as its load() does. Engine reads
     *  every login field from an emptied prefs key, so the saved Xtream login is put there. */
    private fun lineup(): MainActivity {
        val act = AppRun.start()
        Proxy.prefs.edit().putString("", "xtream").putString("iptvServer", Stubs.iptvUrl).commit()
        var done = false; var err: Throwable? = null
        Bg.run({ Repo.loadChannels(); try { Repo.loadNowNext(); Repo.loadMe() } catch (_: Exception) {} }) { _, e -> err = e; done = true }
        Harness.until(60) { done }
        assertNull(err)
        return act
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
