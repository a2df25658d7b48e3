/*
 * Records live channels to files on this device. A recording (Rec) is added for one airing, or a
 * series rule (title on a channel) adds one for every airing the guide lists. Each scheduled Rec
 * gets an AlarmManager alarm to RecordReceiver (extra "id"), which calls start at its time; start
 * copies the channel's live stream into path(id) on its own thread until the end, then marks it
 * done, or failed with a note. States: scheduled, recording, done, failed, cancelled. Cancelled
 * entries stay (until they end) so a series rule does not add the same airing again. Recordings
 * and rules are kept as JSON in Proxy.prefs ("recordings", "recSeries"); listeners hear every
 * change on the main thread. With no licence, start records nothing and the Rec fails.
 */
package tv.bigtime.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Recorder {
    /** start and end in epoch seconds; bytes grows while recording; note tells why it failed or stopped. */
    data class Rec(val id: String, val ch: String, val chName: String, val title: String,
                   val start: Long, val end: Long, val state: String, val bytes: Long, val note: String)

    val listeners = ArrayList<() -> Unit>()

    private val recs: MutableList<Rec> by lazy { load() }
    // Series rules: title, channel id, channel name.
    private val rules: MutableList<Triple<String, String, String>> by lazy { loadRules() }
    // Ids being copied now, and those asked to stop.
    private val active: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val stopping: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private var base: File? = null

    /** Folder of the recordings (app storage, external when there is one); path() uses it after. */
    fun dir(ctx: Context): File {
        val d = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "recordings")
        d.mkdirs()
        if (base == null) Proxy.prefs.edit().putString("recDir", d.path).apply()
        base = d
        return d
    }

    fun path(id: String) = File(base ?: File(Proxy.prefs.getString("recDir", "") ?: ""), "$id.ts")

    fun list(): List<Rec> = synchronized(this) { recs.toList() }

    fun get(id: String): Rec? = synchronized(this) { recs.firstOrNull { it.id == id } }

    /** Only a scheduled or running recording counts, so a done or cancelled one can be set again. */
    fun isRecorded(chId: String, start: Long) =
        list().any { it.ch == chId && it.start == start && it.state in LIVE }

    fun seriesOn(title: String, chId: String) = synchronized(this) { rules.any { it.first == title && it.second == chId } }

    /** (title, channel id) of every series rule. */
    fun seriesRules(): List<Pair<String, String>> = synchronized(this) { rules.map { it.first to it.second } }

    /** Records one airing (from now when it has started) and returns the sentence to show. */
    fun add(ctx: Context, ch: Channel, p: Prog): String {
        dir(ctx)
        val now = Fmt.nowSec()
        if (p.end <= now) return "“${p.title}” has already ended"
        if (isRecorded(ch.id, p.start)) return "“${p.title}” is already set to record"
        val max = Repo.maxStreams
        if (!fits(p.start, p.end))
            return "Your IPTV plan allows $max stream${if (max > 1) "s" else ""} at once — other recordings already use them then"
        val r = put(ch.id, ch.name, p)
        arm(ctx, r)
        return if (p.start <= now) "⏺ Recording “${p.title}” from now"
               else "⏺ “${p.title}” will record ${Fmt.day(p.start)} at ${Fmt.t(p.start)}"
    }

    /** Turns a series rule on (and adds the airings the guide lists) or off (scheduled ones are cancelled). */
    fun setSeries(ctx: Context, title: String, ch: Channel, on: Boolean) {
        synchronized(this) {
            rules.removeAll { it.first == title && it.second == ch.id }
            if (on) rules.add(Triple(title, ch.id, ch.name))
            saveRules()
        }
        if (on) schedule(ctx)
        else list().filter { it.ch == ch.id && it.title == title && it.state == "scheduled" }.forEach { cancel(ctx, it.id) }
        changed()
    }

    /**
     * Adds the airings of every series rule, arms an alarm for each scheduled recording, starts
     * those already airing, and settles ones a restart left behind. Runs at boot and after changes.
     */
    fun schedule(ctx: Context) {
        dir(ctx)
        expand(ctx)
        val now = Fmt.nowSec()
        for (r in list()) {
            if (r.state == "recording" && r.id !in active) {
                // The app stopped while it recorded: go on into the same file, or close it.
                if (r.end > now) { update(r.id) { it.copy(state = "scheduled") }; arm(ctx, r) }
                else finish(r.id, "interrupted")
            } else if (r.state == "scheduled") {
                if (r.end <= now) update(r.id) { it.copy(state = "failed", note = "missed: the device was off") }
                else arm(ctx, r)
            }
        }
        synchronized(this) { if (recs.removeAll { it.state == "cancelled" && it.end <= now }) save() }
        changed()
    }

    /** Records when the licence holds; without it a due recording records nothing and ends failed. */
    fun start(ctx: Context, id: String) {
        dir(ctx)
        // As MultiView does: no licence, no stream. The recording ends as a failing stream does.
        if (License.valid()) return record(ctx, id)
        if (get(id)?.state == "scheduled") { update(id) { it.copy(state = "recording") }; finish(id, "BigTime TV's licence isn't active on this device") }
    }

    /** Starts copying the channel's live stream into path(id) on its own thread. */
    private fun record(ctx: Context, id: String) {
        val r = get(id) ?: return
        if (r.state != "scheduled" || !active.add(id)) return
        update(id) { it.copy(state = "recording", note = "") }
        changed()
        val app = ctx.applicationContext
        Thread({ copy(app, id) }, "rec-$id").apply { isDaemon = true }.start()
    }

    /** Ends a running recording now; what it has so far is kept. */
    fun stopNow(ctx: Context, id: String) {
        if (id in active) stopping.add(id)
        else if (get(id)?.state == "recording") finish(id, "stopped")
    }

    fun cancel(ctx: Context, id: String) {
        alarms(ctx).cancel(alarm(ctx, id))
        if (id in active) stopping.add(id)
        update(id) { it.copy(state = "cancelled") }
        changed()
    }

    /** Removes the recording and its file. */
    fun delete(ctx: Context, id: String) {
        dir(ctx)
        alarms(ctx).cancel(alarm(ctx, id))
        if (id in active) stopping.add(id)
        path(id).delete()
        synchronized(this) { recs.removeAll { it.id == id }; save() }
        changed()
    }

    /** "850 KB", "300 MB", "1.2 GB". */
    fun size(bytes: Long): String = when {
        bytes >= 1_000_000_000L -> String.format("%.1f GB", bytes / 1e9)
        bytes >= 1_000_000L -> "${bytes / 1_000_000} MB"
        else -> "${bytes / 1000} KB"
    }

    fun freeBytes(ctx: Context) = dir(ctx).usableSpace

    // ── internals ──────────────────────────────────────────────────────────

    private val LIVE = setOf("scheduled", "recording")

    // Each recording holds one provider stream: a positive maxStreams caps how many overlap.
    private fun fits(start: Long, end: Long): Boolean {
        val max = Repo.maxStreams
        return max <= 0 || list().count { it.state in LIVE && it.start < end && it.end > start } < max
    }

    private fun put(ch: String, chName: String, p: Prog): Rec {
        val r = Rec(UUID.randomUUID().toString().substring(0, 8), ch, chName, p.title, p.start, p.end, "scheduled", 0L, "")
        synchronized(this) {
            recs.removeAll { it.ch == ch && it.start == p.start && it.state == "cancelled" }
            recs.add(r); save()
        }
        return r
    }

    // Adds (and arms) a recording for every listed airing of a series rule that has none yet.
    private fun expand(ctx: Context) {
        val now = Fmt.nowSec()
        for ((title, chId, chName) in synchronized(this) { rules.toList() }) {
            val progs = runCatching { Engine.progsFor(chId, now, now + 14 * 86400) }.getOrNull() ?: continue
            for (p in progs) {
                if (p.title != title || p.end <= now) continue
                if (list().any { it.ch == chId && it.start == p.start } || !fits(p.start, p.end)) continue
                arm(ctx, put(chId, Repo.byId[chId]?.name ?: chName, p))
            }
        }
    }

    // An airing that has started records at once; a later one gets an alarm at its start.
    private fun arm(ctx: Context, r: Rec) {
        if (r.start <= Fmt.nowSec()) { start(ctx, r.id); return }
        val am = alarms(ctx)
        val at = r.start * 1000
        // Exact alarms need a permission from API 31; without it the alarm may come a little late.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(ctx, r.id))
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(ctx, r.id))
    }

    private fun alarms(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    // The action makes each recording's PendingIntent distinct (extras don't).
    private fun alarm(ctx: Context, id: String): PendingIntent =
        PendingIntent.getBroadcast(ctx, 0,
            Intent(ctx, RecordReceiver::class.java).setAction("tv.bigtime.app.RECORD.$id").putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // Copies the stream until the end or a stop, reconnecting after a drop while time is left.
    private fun copy(ctx: Context, id: String) {
        val r = get(id) ?: return
        val out = path(id)
        var bytes = out.length()
        var err = ""
        try {
            if (Proxy.liveUrl(r.ch).isEmpty()) runCatching { Engine.ensureLive() }
            expand(ctx)
            val url = Proxy.liveUrl(r.ch)
            if (url.isEmpty()) throw Exception("the channel is no longer in your lineup")
            if (RX_HLS_URL.containsMatchIn(url)) throw Exception("this channel's stream can't be recorded")
            FileOutputStream(out, true).use { fo ->
                var told = System.currentTimeMillis()
                while (Fmt.nowSec() < r.end && id !in stopping) {
                    try {
                        val c = URL(url).openConnection() as HttpURLConnection
                        c.connectTimeout = 15_000; c.readTimeout = 30_000
                        c.setRequestProperty("user-agent", Engine.userAgent)
                        try {
                            // The error's own message names the stream's URL, login and all.
                            if (c.responseCode !in 200..299) throw Exception("the provider refused the stream (HTTP ${c.responseCode})")
                            c.inputStream.use { ins ->
                                val buf = ByteArray(64 * 1024)
                                while (Fmt.nowSec() < r.end && id !in stopping) {
                                    val n = ins.read(buf)
                                    if (n < 0) break
                                    fo.write(buf, 0, n); bytes += n
                                    // The size on screen follows every few seconds.
                                    if (System.currentTimeMillis() - told > 5000) {
                                        told = System.currentTimeMillis()
                                        val b = bytes
                                        update(id) { it.copy(bytes = b) }; changed()
                                    }
                                }
                            }
                        } finally { c.disconnect() }
                    } catch (e: Exception) { err = e.message ?: e.javaClass.simpleName }
                    if (Fmt.nowSec() < r.end && id !in stopping) Thread.sleep(3000)
                }
            }
        } catch (e: Exception) { err = e.message ?: e.javaClass.simpleName }
        val b = bytes
        update(id) { it.copy(bytes = b) }
        active.remove(id)
        finish(id, if (id in stopping) "stopped" else err)
        stopping.remove(id)
    }

    // Done when something was recorded, otherwise failed (or cancelled when stopped at once).
    private fun finish(id: String, why: String) {
        val r = get(id) ?: return
        if (r.state != "recording") { if (r.state == "cancelled") path(id).delete(); changed(); return }
        val b = path(id).length()
        update(id) {
            when {
                b > 0 -> it.copy(state = "done", bytes = b, note = if (why == "stopped" || why == "interrupted") why else "")
                why == "stopped" -> it.copy(state = "cancelled", bytes = 0L)
                else -> it.copy(state = "failed", bytes = 0L, note = why.ifEmpty { "no data from the channel" })
            }
        }
        if (b == 0L) path(id).delete()
        changed()
    }

    private fun update(id: String, f: (Rec) -> Rec) = synchronized(this) {
        val i = recs.indexOfFirst { it.id == id }
        if (i >= 0) { recs[i] = f(recs[i]); save() }
    }

    private fun changed() { Bg.main.post { listeners.toList().forEach { it() } } }

    private fun load(): MutableList<Rec> {
        val out = ArrayList<Rec>()
        try {
            val a = JSONArray(Proxy.prefs.getString("recordings", "[]"))
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                out.add(Rec(o.getString("id"), o.getString("ch"), o.optString("chName"), o.optString("title"),
                    o.getLong("start"), o.getLong("end"), o.getString("state"), o.optLong("bytes"), o.optString("note")))
            }
        } catch (_: Exception) {}
        return out
    }

    private fun save() {
        val a = JSONArray()
        for (r in recs) a.put(JSONObject().put("id", r.id).put("ch", r.ch).put("chName", r.chName).put("title", r.title)
            .put("start", r.start).put("end", r.end).put("state", r.state).put("bytes", r.bytes).put("note", r.note))
        Proxy.prefs.edit().putString("recordings", a.toString()).apply()
    }

    private fun loadRules(): MutableList<Triple<String, String, String>> {
        val out = ArrayList<Triple<String, String, String>>()
        try {
            val a = JSONArray(Proxy.prefs.getString("recSeries", "[]"))
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                out.add(Triple(o.getString("title"), o.getString("ch"), o.optString("chName")))
            }
        } catch (_: Exception) {}
        return out
    }

    private fun saveRules() {
        val a = JSONArray()
        for ((t, c, n) in rules) a.put(JSONObject().put("title", t).put("ch", c).put("chName", n))
        Proxy.prefs.edit().putString("recSeries", a.toString()).apply()
    }
}
