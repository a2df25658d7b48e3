package tv.bigtime.app

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Stubs

/** The guide and multi-view over a lineup and guide loaded from the IPTV stand-in by the app's own code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class GuideTest {
    private lateinit var act: Activity
    private val picked = ArrayList<String>()
    private val toasts = ArrayList<String>()
    private val host = object : GuideHost {
        override fun toast(msg: String) { toasts += msg }
        override fun closeGuide() {}
        override fun pick(ch: Channel, filter: Int) { picked += "${ch.name} $filter" }
    }

    // The parts MainActivity starts, a saved Xtream login (Engine reads every login field from the
    // blank prefs key, so the test puts "xtream" there), then the lineup loaded as MainActivity.load does.
    @Before
    fun lineup() {
        Harness.stubs()
        // a TV: leanback, out of touch mode
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        act = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        Proxy.init(act); Fmt.init(act); Images.init(act)
        Proxy.prefs.edit().putString("", "xtream").putString("iptvServer", Stubs.iptvUrl).commit()
        var err: Throwable? = null; var done = false
        Bg.run({ Repo.loadChannels(); try { Repo.loadNowNext(); Repo.loadMe() } catch (_: Exception) {} }) { _, e -> err = e; done = true }
        Harness.until(60) { done }
        assertNull(err)
    }

    private fun settle(cond: () -> Boolean) = Harness.until(30) { Harness.later(100); cond() }
    private fun <T : View> all(v: View, c: Class<T>): List<T> = if (!v.isShown) emptyList() else
        (if (c.isInstance(v)) listOf(c.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), c) } else emptyList())
    private fun drawn(v: View): List<String> {
        val c = Canvas(); v.draw(c); val s = shadowOf(c)
        return (0 until s.textHistoryCount).map { s.getDrawnTextEvent(it).text }
    }
    private fun focused(): View? = act.window.decorView.findFocus()
    // A key down and up the way the window hands it on (focus moves included).
    private fun key(code: Int) {
        val t = SystemClock.uptimeMillis()
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) act.window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(t, t, a, code, 0))
        Harness.later(100)
    }

    /** The guide as MainActivity shows it, focused on its first row (Metro One). */
    private fun guide(): GuideView {
        val g = GuideView(act, host)
        act.setContentView(g)
        g.open(null, Repo.FILTER_ALL)
        settle { all(g, GuideRowView::class.java).firstOrNull()?.let { it.isFocused && Repo.epg[it.ch?.id]?.isNotEmpty() == true } == true }
        return g
    }
    private fun meta(g: GuideView) = Harness.texts(g)[2]      // header: channel, title, meta, description

    @Test
    fun guideShowsProgrammesWalksThemAndPlaysOnAir() {
        val g = guide()
        val row = all(g, GuideRowView::class.java).first()
        val ch = row.ch!!
        assertEquals("US | Metro One HD", ch.name)
        assertTrue(Harness.texts(row.cell!!).containsAll(listOf("1", ch.name)))
        // every programme inside the two-hour window is drawn with its times
        val progs = Repo.epg[ch.id]!!
        val shown = drawn(row)
        val inWin = progs.filter { it.start >= g.st.winStart && it.end <= g.st.winStart + 7200 }
        assertTrue(inWin.isNotEmpty())
        // (a mark such as 🔔 from an earlier test may stand before a title)
        for (p in inWin) assertTrue(shown.toString(), shown.any { it.endsWith(p.title) } && Fmt.range(p) in shown)
        assertTrue(progs.all { it.title in setOf("Morning Table", "Back Lot", "Quiz Street", "Feature Presentation") })

        // RIGHT walks on programme by programme, never back, and moves the window; LEFT walks back
        fun at() = progs.indexOfFirst { Fmt.range(it) in meta(g) }
        assertTrue(meta(g), meta(g).startsWith("ON NOW"))
        val first = at(); val win = g.st.winStart
        var last = first
        repeat(8) { key(KeyEvent.KEYCODE_DPAD_RIGHT); val i = at(); assertTrue("from $last to $i", i >= last); last = i }
        assertTrue(last >= first + 4 && g.st.winStart > win)
        var n = 0
        while (row.isFocused && n++ < 30) { key(KeyEvent.KEYCODE_DPAD_LEFT); if (row.isFocused) { val i = at(); assertTrue(i <= last); last = i } }
        assertEquals(first, last)
        assertEquals(win, g.st.winStart)
        assertEquals("☆", (focused() as TextView).text.toString())   // past the first: the star

        // back on the row, OK on the programme on air plays the channel
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(meta(g).startsWith("ON NOW"))
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("${ch.name} ${Repo.FILTER_ALL}"), picked)
    }

    @Test
    fun reminderFromARowIsStoredAndMarked() {
        val g = guide()
        val row = all(g, GuideRowView::class.java).first()
        val ch = row.ch!!
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(meta(g), meta(g).contains("OK: remind me"))
        val p = Repo.epg[ch.id]!!.first { Fmt.range(it) in meta(g) }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        settle { meta(g).contains("🔔 Reminder set") }
        assertTrue(Repo.hasReminder(ch.id, p.start))
        assertTrue(toasts.contains("🔔 Reminder set: ${p.title} — ${Fmt.day(p.start)} ${Fmt.t(p.start)} on ${ch.name}"))
        assertTrue("🔔 " + p.title in drawn(row))
        assertTrue(Proxy.prefs.getString("household", "")!!.contains("\"start\":${p.start}"))
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        settle { meta(g).contains("OK: remind me") }
        assertTrue(!Repo.hasReminder(ch.id, p.start))
        assertEquals("Reminder removed", toasts.last())
    }

    // Slip: recently watched channels were all added once the strip had fewer than six cards.
    @Test
    fun onNowAddsRecentChannelsOnlyWhileFewerThanSix() {
        for (c in Repo.channels) Repo.watched(c.id)     // as playing each channel does
        assertTrue(Repo.recent.size > 6)
        val g = guide()
        val strip = all(g, RecyclerView::class.java).first { it.adapter is GuideView.OnNowAdapter }
        assertEquals(6, strip.adapter!!.itemCount)
    }

    @Test
    fun multiViewPickerOpensOnATileAndClosesOnAChoice() {
        val mv = MultiView(act, {}, {})
        act.setContentView(mv)
        mv.open()
        settle { focused() != null }
        key(KeyEvent.KEYCODE_DPAD_CENTER)                 // OK on screen 1: its channel picker
        val l = Repo.list(Repo.FILTER_ALL)
        settle { (focused() as? TextView)?.text?.toString() == "${l[0].num}   ${l[0].name}" }
        assertTrue(Harness.texts(mv).contains("Channel for screen 1"))
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("${l[1].num}   ${l[1].name}", (focused() as TextView).text.toString())
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        settle { Harness.find(mv, "Channel for screen 1") == null && focused() !is TextView }
        // No licence here: start() refuses, so the tile stays empty (the gate holds).
        assertEquals(2, Harness.texts(mv).count { it == "Press OK to choose a channel" })
    }
}
