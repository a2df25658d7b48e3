package tv.bigtime.app

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.net.Uri
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.bigtime.app.Harness.press
import tv.bigtime.app.Harness.texts
import tv.bigtime.app.Harness.until

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class RecorderTest {
    private val calls = ArrayList<Pair<String, Any?>>()
    private lateinit var act: Activity
    private lateinit var view: RemindersView

    // An Xtream login to the IPTV stand-in in prefs (Engine.login reads every field from the key ""),
    // the lineup and guide loaded as MainActivity.load does, and RemindersView shown as its tab is.
    private fun open() {
        Harness.stubs()
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        act.getSharedPreferences("bigtime", Context.MODE_PRIVATE).edit().putString("", "xtream").putString("iptvServer", stubs.Stubs.iptvUrl).commit()
        Proxy.init(act); Fmt.init(act)
        Repo.loadChannels(); Repo.loadNowNext(); Repo.loadMe()
        until { Repo.epgOf(Repo.byId.getValue("102")) != null }
        val host = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BrowseHost::class.java)) { _, m, a ->
            calls.add(m.name to a?.firstOrNull()); if (m.returnType == java.lang.Long.TYPE) 0L else null } as BrowseHost
        view = RemindersView(act, host)
        act.setContentView(view)
        view.refresh()
    }

    // What the view shows once its list has laid out again (a frame needs the clock moved on).
    private fun shown(): List<String> { Harness.later(50); return texts(view) }

    // The programme airing now on the channel in the guide.
    private fun airing(ch: Channel) = Repo.epgOf(ch)!!.first { it.airingAt(Fmt.nowSec()) }

    // The same airing moved to start in 2 s and end in 4 s: add arms it, and its copy finishes soon.
    private fun shortly(p: Prog) = Prog(Fmt.nowSec() + 2, Fmt.nowSec() + 4, p.title, p.sub, p.desc, p.cat, p.ep)

    // The code after Recorder.start's licence check, which the stand-in refuses: the copying tried behind it.
    private fun behind(id: String) = Recorder::class.java.getDeclaredMethod("record", Context::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(Recorder, act, id)

    @Test
    fun recordsAiringProgrammeAndPlaysItFromRemindersView() {
        open()
        val ch = Repo.byId.getValue("101")
        val g = airing(ch)
        val p = shortly(g)
        Recorder.add(act, ch, p)
        val r = Recorder.list().single { it.ch == ch.id && it.start == p.start }
        behind(r.id)
        until { Recorder.get(r.id)?.state == "done" }
        val stream = URL(Proxy.liveUrl(ch.id)).readBytes()
        val f = Recorder.path(r.id)
        assertEquals(0L, f.length() % stream.size)
        assertArrayEquals(stream, f.readBytes().copyOf(stream.size))
        assertEquals(f.length(), Recorder.get(r.id)!!.bytes)
        // A reminder on the same airing is listed after the recording, with Watch as it has started.
        Repo.setReminder(ch.id, g, true) { view.refresh() }
        until { shown().contains("🔔 " + p.title) }
        shown().let { t -> assertTrue(t.toString(), t.any { it.endsWith("recorded — " + Recorder.size(f.length())) }) }
        press(view, "▶ Play")
        val item = calls.last().second as PlayItem
        assertEquals("play" to "r", calls.last().first to item.kind)
        assertEquals(Uri.fromFile(f), Players.vodSource(item.kind, item.id).mediaItem.localConfiguration!!.uri)
        press(view, "Watch")
        assertEquals("tune" to ch.id, calls.last())
        press(view, "Delete")
        assertTrue(Recorder.get(r.id) == null && !f.exists())
        assertFalse(shown().contains(p.title))
    }

    @Test
    fun seriesRuleArmsNextAiringWhichRecordsAndCancels() {
        open()
        val ch = Repo.byId.getValue("102")
        val next = Repo.epgOf(ch)!!.first { it.start > Fmt.nowSec() }
        Recorder.setSeries(act, next.title, ch, true)
        val r = Recorder.list().filter { it.ch == ch.id && it.title == next.title }.minBy { it.start }
        assertEquals(next.start to "scheduled", r.start to r.state)
        val am = shadowOf(act.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(1, am.scheduledAlarms.count { it.triggerAtTime == next.start * 1000 })
        behind(r.id)
        until { Recorder.get(r.id)?.state == "recording" && Recorder.path(r.id).length() > 0 }
        view.refresh()
        assertTrue(shown().contains("⏺ " + next.title))
        Recorder.cancel(act, r.id)
        until { Recorder.get(r.id)?.state == "cancelled" && !Recorder.path(r.id).exists() }
        Recorder.setSeries(act, next.title, ch, false)
        until { Recorder.list().none { it.ch == ch.id && it.state == "scheduled" } }
        view.refresh()
        shown().let { t -> assertTrue(t.toString(), t.none { it.endsWith(next.title) }) }
    }

    @Test
    fun failingStreamEndsFailedWithNote() {
        open()
        // The provider refuses the login's streams: a copy of the stand-in's data with the user lapsed.
        val data = File(System.getProperty("stubs.data") ?: "stubs/data")
        val lapsed = File.createTempFile("data", "").apply { delete() }
        data.copyRecursively(lapsed)
        File(lapsed, "iptv/users.json").apply { writeText(readText().replace("\"status\": \"Active\"", "\"status\": \"Expired\"")) }
        System.setProperty("stubs.data", lapsed.path)
        try {
            val ch = Repo.byId.getValue("301")
            val p = shortly(airing(ch))
            Recorder.add(act, ch, p)
            val id = Recorder.list().single { it.ch == ch.id && it.start == p.start }.id
            behind(id)
            until { Recorder.get(id)?.state == "failed" && !Recorder.path(id).exists() }
            view.refresh()
            // The note tells why without the stream's URL, which holds the login.
            val note = "didn't record  ·  the provider refused the stream (HTTP 401)"
            shown().let { t -> assertTrue(t.toString(), t.any { it.endsWith(note) }) }
        } finally { System.setProperty("stubs.data", data.path); lapsed.deleteRecursively() }
    }

    // The day theme recreates MainActivity, whose new views listen in place of the old ones.
    @Test
    fun recreatedActivityLeavesNoListenersOfItsOldViews() {
        val main = AccountKit.tv()
        val n = Repo.meListeners.size to Recorder.listeners.size
        main.recreate()
        Harness.later(50)
        assertEquals(n, Repo.meListeners.size to Recorder.listeners.size)
    }

    @Test
    fun dueRecordingWithoutLicenceRecordsNothingAndFails() {
        open()
        val ch = Repo.byId.getValue("201")
        val now = airing(ch)
        val next = Repo.epgOf(ch)!!.first { it.start > Fmt.nowSec() }
        // One airing due now, through add; one later, through its alarm to RecordReceiver.
        assertEquals("⏺ Recording “${now.title}” from now", Recorder.add(act, ch, now))
        Recorder.add(act, ch, next)
        val am = shadowOf(act.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        am.fireAlarm(am.scheduledAlarms.single { it.triggerAtTime == next.start * 1000 })
        for (p in listOf(now, next)) {
            val r = Recorder.list().single { it.ch == ch.id && it.start == p.start }
            until { Recorder.get(r.id)?.state == "failed" }
            assertFalse(Recorder.path(r.id).exists())
        }
        view.refresh()
        val note = "didn't record  ·  BigTime TV's licence isn't active on this device"
        shown().let { t -> assertEquals(t.toString(), 2, t.count { it.endsWith(note) }) }
    }
}
