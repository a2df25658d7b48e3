/*
 * Keeps per-profile household data (favorites, reminders, watch progress, recent items, saved
 * titles, My List and per-channel watch seconds) in the app preferences. The profile list is a
 * JSON array under "profilesV2", and the active profile name is under "profile". Each profile's
 * data is one JSON blob: the first profile uses the key "household" and every other profile uses
 * "household:<name>". The blob is loaded lazily into in-memory collections. Every public accessor
 * calls load() first, and every mutator calls save() afterwards. switchTo() saves the current
 * profile's data, clears the collections and resets loaded, so the next call reads the new
 * profile's blob.
 */
package tv.bigtime.app

import org.json.JSONArray
import org.json.JSONObject

/** Per-profile household data: favorites, reminders, watch progress, recent, saved titles,
 *  My List and per-channel watch time, stored in the app preferences. */
object Household {
    /**
     * A missing or unparsable stored list becomes an empty array instead of throwing.
     */
    private fun profileJson() = try { JSONArray(Proxy.prefs.getString("profilesV2", "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
    val profiles: List<String> get() {
        // An empty list falls back to a single "Me" entry, so profiles is never empty and first()
        // is always safe.
        val a = profileJson(); return (0 until a.length()).map { a.getJSONObject(it).optString("name") }.ifEmpty { listOf("Me") }
    }
    val profile: String get() {
        val p = Proxy.prefs.getString("profile", "") ?: ""
        // A stored name that is empty or no longer in the list falls back to the first profile.
        return if (p.isNotEmpty() && p in profiles) p else profiles.first()
    }
    /**
     * Holds the profilesV2 string, the profile string and the resulting flag from the last isKids
     * read.
     */
    @Volatile private var kidsCache: Triple<String?, String?, Boolean>? = null
    fun isKids(): Boolean {
        val j = Proxy.prefs.getString("profilesV2", "[]"); val p = Proxy.prefs.getString("profile", "")
        val c = kidsCache
        // A hit needs the very same String instances (===) as the last read. Any other instance
        // falls through to a fresh lookup, so a miss costs only time and never gives a wrong
        // result.
        if (c != null && c.first === j && c.second === p) return c.third
        return isKids(profile).also { kidsCache = Triple(j, p, it) }
    }
    fun isKids(name: String): Boolean {
        // The first entry with a matching name decides. A name that is not listed counts as not
        // kids.
        val a = profileJson(); for (i in 0 until a.length()) { val o = a.getJSONObject(i); if (o.optString("name") == name) return o.optBoolean("kids") }
        return false
    }
    fun ensureFirst(name: String) {
        if (profileJson().length() == 0)
            // Writes only when no list is stored yet. A blank name becomes "Me".
            Proxy.prefs.edit().putString("profilesV2", JSONArray().put(JSONObject().put("name", name.ifBlank { "Me" }).put("kids", false)).toString()).apply()
    }
    fun addProfile(name: String, kids: Boolean): Boolean {
        // The name is trimmed and cut to 24 characters. An empty result or an exact,
        // case-sensitive duplicate is rejected with false.
        val n = name.trim().take(24); if (n.isEmpty() || n in profiles) return false
        // With no stored list, the implicit default first profile is written first. This keeps it
        // in first position, which key() ties to the plain "household" key.
        val a = profileJson(); if (a.length() == 0) a.put(JSONObject().put("name", profiles.first()).put("kids", false))
        a.put(JSONObject().put("name", n).put("kids", kids))
        Proxy.prefs.edit().putString("profilesV2", a.toString()).apply(); return true
    }
    @Synchronized fun removeProfile(name: String) {
        // The first profile cannot be removed because its data lives under the unsuffixed
        // "household" key.
        if (name == profiles.first()) return
        if (profile == name) switchTo(profiles.first())
        val a = profileJson(); val b = JSONArray(); for (i in 0 until a.length()) if (a.getJSONObject(i).optString("name") != name) b.put(a.getJSONObject(i))
        // Drops the profile's stored household blob in the same edit.
        Proxy.prefs.edit().putString("profilesV2", b.toString()).remove("household:$name").apply()
    }
    /**
     * Chooses the blob key from the active profile, so save() writes wherever the active profile
     * points at call time.
     */
    private fun key() = if (profile == profiles.first()) "household" else "household:$profile"
    private var favs = ArrayList<String>()
    private var reminders = ArrayList<JSONObject>()
    /**
     * Insertion-ordered, so save() writes entries back in the order they were added.
     */
    private val progress = LinkedHashMap<String, JSONObject>()   // playKey -> {pos,dur,name,at}
    private var recent = ArrayList<String>()

    /**
     * False means the collections do not yet reflect the stored blob.
     */
    private var loaded = false
    @Synchronized fun switchTo(name: String) {
        // Saving must come before the new profile is written. key() reads the active profile, so
        // the reverse order would store this profile's data under the new one's key.
        save(); Proxy.prefs.edit().putString("profile", name).apply()
        favs = ArrayList(); reminders = ArrayList(); progress.clear(); recent = ArrayList(); saved = ArrayList(); mylist = ArrayList(); watch.clear(); loaded = false
    }
    @Synchronized private fun load() {
        // The flag is set before parsing. A corrupt blob keeps whatever parsed before the
        // exception and is not retried until the next switchTo.
        if (loaded) return; loaded = true
        try {
            val o = JSONObject(Proxy.prefs.getString(key(), "{}") ?: "{}")
            o.optJSONArray("favs")?.let { for (i in 0 until it.length()) favs.add(it.getString(i)) }
            o.optJSONArray("reminders")?.let { for (i in 0 until it.length()) reminders.add(it.getJSONObject(i)) }
            o.optJSONObject("progress")?.let { p -> p.keys().forEach { k -> progress[k] = p.getJSONObject(k) } }
            o.optJSONArray("recent")?.let { for (i in 0 until it.length()) recent.add(it.getString(i)) }
            o.optJSONArray("saved")?.let { for (i in 0 until it.length()) saved.add(it.getString(i)) }
            o.optJSONObject("watch")?.let { w -> w.keys().forEach { k -> watch[k] = w.getLong(k) } }
            o.optJSONArray("list")?.let { for (i in 0 until it.length()) mylist.add(it.getString(i)) }
        } catch (_: Exception) {}
    }
    @Synchronized private fun save() {
        // Skipped until loaded, so empty in-memory collections never overwrite the stored blob.
        if (!loaded) return
        Proxy.prefs.edit().putString(key(), JSONObject()
            .put("favs", JSONArray(favs)).put("reminders", JSONArray(reminders))
            .put("progress", JSONObject().also { p -> progress.forEach { (k, v) -> p.put(k, v) } })
            .put("recent", JSONArray(recent)).put("saved", JSONArray(saved)).put("list", JSONArray(mylist))
            .put("watch", JSONObject().also { w -> watch.forEach { (k, v) -> w.put(k, v) } })
            .toString()).apply()
    }
    /** IDs of the given kind in My List, newest first. */
    @Synchronized fun list(kind: String): List<String> { load(); return mylist.filter { it.startsWith("$kind:") }.map { it.substring(2) } }
    @Synchronized fun inList(kind: String, id: String): Boolean { load(); return mylist.contains("$kind:$id") }
    @Synchronized fun setList(kind: String, id: String, on: Boolean) {
        // Removing first and then inserting at index 0 avoids duplicates and moves a re-added
        // entry to the front.
        load(); mylist.remove("$kind:$id"); if (on) mylist.add(0, "$kind:$id"); save()
    }
    /** Recommendations from watch progress: scores each category by the titles watched in it
     *  (entries from the last 30 days count double), then ranks the titles of those categories
     *  that are neither in progress nor in My List by category score, rating and year. At most 30. */
    @Synchronized fun picked(d: Engine.Db, kind: String): List<String> {
        // Maps each category id to the summed weight of the progress entries that fall in it.
        load(); val cat: MutableMap<Int, Double> = HashMap()
        for ((k, o) in progress) { // continue+completed
            // Weight is 2 for entries touched within the last 30 days (30 × 86,400,000 ms) and 1
            // for older ones.
            val w = 1.0 + if (System.currentTimeMillis() - o.optLong("at") < 30L * 86400000L) 1.0 else 0.0
            if (kind == "m" && k.startsWith("m:")) d.movieById[k.substring(2)]?.let { cat[it.c] = (cat[it.c] ?: 0.0) + w }
            // Episode keys ("e:") count toward the category of the show named in the entry's
            // "show" field.
            if (kind == "s" && k.startsWith("e:")) d.showById[o.optString("show")]?.let { cat[it.c] = (cat[it.c] ?: 0.0) + w }
        }
        if (cat.isEmpty()) return emptyList()
        // Excluded ids strip the two-character kind prefix from progress and My List keys, plus
        // every show id that progress refers to.
        val seen: Set<String> = progress.keys.map { it.substring(2) }.toSet() +
            progress.values.map { it.optString("show") }.toSet() + mylist.map { it.substring(2) }.toSet()
        // Score = category weight × 2 + r + y/400. For example, weight 3, r 7.5 and y 2000 give 6
        // + 7.5 + 5 = 18.5.
        return if (kind == "m") d.movies.filter { it.c in cat && it.id !in seen && it.p.isNotEmpty() }
            .sortedByDescending { (cat[it.c] ?: 0.0) * 2 + it.r + it.y / 400.0 }.take(30).map { it.id }
        else d.shows.filter { it.c in cat && it.id !in seen && it.p.isNotEmpty() }
            .sortedByDescending { (cat[it.c] ?: 0.0) * 2 + it.r + it.y / 400.0 }.take(30).map { it.id }
    }
    /** Saved titles, newest first. */
    private var saved = ArrayList<String>()
    // Per-channel watch seconds, for mostWatched().
    private val watch = HashMap<String, Long>()
    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    @Synchronized fun saved(): List<String> = load().let { ArrayList(saved) }
    /**
     * Matching ignores case, so re-saving a title in a different case replaces the old entry.
     */
    @Synchronized fun setSaved(title: String, on: Boolean) { load(); saved.removeAll { it.equals(title, true) }; if (on) saved.add(0, title); save() }
    private var lastWatchSave = 0L
    /**
     * Throttles disk writes: watch seconds always accumulate in memory, but save() runs at most
     * once per 120 seconds unless another mutator saves first.
     */
    @Synchronized fun addWatch(ch: String, secs: Long) {
        load(); watch[ch] = (watch[ch] ?: 0L) + secs
        if (System.currentTimeMillis() - lastWatchSave > 120_000) { lastWatchSave = System.currentTimeMillis(); save() }
    }
    @Synchronized fun mostWatched(n: Int): List<String> = load().let { watch.entries.sortedByDescending { it.value }.take(n).map { it.key } }
    /** Title pattern for adult content. */
    val adult = Regex("\\b(adults?|xxx|porn|erotic|for adults|playboy|hustler|brazzers)\\b|\\b18\\s*\\+", RegexOption.IGNORE_CASE)
    /**
     * Entries are the kind letter, a colon, then the id; list() relies on that two-character
     * prefix.
     */
    private var mylist = ArrayList<String>()   // "m:id" | "s:id"

    @Synchronized fun json(): JSONObject {
        load()
        // prune expired reminders
        val now = System.currentTimeMillis() / 1000
        // Reminder times are in seconds. A reminder is dropped once its end is more than 600 s (10
        // minutes) in the past. The pruning is only persisted by a later save().
        reminders.removeAll { it.optLong("end") < now - 600 }
        // in-progress titles (exclude finished + near-finished), most recent first
        val cont = progress.entries
            .filter { (_, v) -> v.optLong("pos") > 60 && (v.optLong("dur") == 0L || v.optLong("pos") < v.optLong("dur") * 0.94) }
            .sortedByDescending { it.value.optLong("at") }.take(30)
            .map { JSONObject(it.value.toString()).put("key", it.key) }
        // "continue" keeps entries past 60 s and below 94% of their duration. For dur 3000 the
        // cutoff is 2820. A dur of 0 means unknown and still qualifies. The entries are copied
        // through toString, so adding "key" leaves the stored progress untouched.
        return JSONObject()
            .put("favs", JSONArray(favs)).put("reminders", JSONArray(reminders))
            .put("continue", JSONArray(cont)).put("recent", JSONArray(recent.take(20)))
            .put("progress", JSONObject().also { p -> progress.forEach { (k, v) -> p.put(k, v) } })
    }

    @Synchronized fun fav(id: String, on: Boolean): JSONObject {
        // A re-favorited id moves to the end, so favs are ordered oldest first.
        load(); favs.remove(id); if (on) favs.add(id); save(); return json()
    }

    @Synchronized fun reminder(j: JSONObject): JSONObject {
        load()
        // The id combines channel and start time, so sending the same programme again replaces or
        // removes the earlier reminder.
        val id = "${j.optString("ch")}:${j.optLong("start")}"
        reminders.removeAll { it.optString("id") == id }
        if (j.optBoolean("on")) reminders.add(JSONObject()
            .put("id", id).put("ch", j.optString("ch")).put("start", j.optLong("start"))
            .put("end", j.optLong("end")).put("title", j.optString("title").take(200)).put("by", "this device"))
        // Keeps reminders ordered by start time, earliest first.
        reminders.sortBy { it.optLong("start") }
        save(); return json()
    }

    @Synchronized fun progress(j: JSONObject) {
        load()
        val key = j.optString("key"); if (!RX_PLAY_KEY.matches(key)) return
        if (j.optBoolean("forget")) progress.remove(key)
        else if (j.optBoolean("done")) {
            // Finished items get pos = dur = the larger of the two, and at least 1. For example,
            // dur 0 and pos 0 give 1, which json()'s 60-second rule leaves out of "continue".
            val max = maxOf(1L, maxOf(j.optLong("dur"), j.optLong("pos")))
            progress[key] = JSONObject()
                .put("pos", max)
                .put("dur", max).put("watched", true).put("name", j.optString("name"))
                .put("show", j.optString("show")).put("showName", j.optString("showName"))
                .put("season", j.optInt("season")).put("ep", j.optInt("ep"))
                .put("poster", j.optString("poster"))
                .put("at", System.currentTimeMillis())
        } else progress[key] = JSONObject()
            .put("pos", j.optLong("pos"))
            .put("dur", j.optLong("dur")).put("name", j.optString("name"))
            .put("show", j.optString("show")).put("showName", j.optString("showName"))
            .put("season", j.optInt("season")).put("ep", j.optInt("ep"))
            .put("poster", j.optString("poster"))
            .put("at", System.currentTimeMillis())
        // Evicts the entry with the oldest "at" until at most 500 remain, scanning the whole map
        // for each removal.
        while (progress.size > 500) progress.entries.minByOrNull { it.value.optLong("at") }?.let { progress.remove(it.key) } ?: break
        save()
    }

    @Synchronized fun recent(id: String) {
        // Moves the id to the front and trims the list to 30 entries; json() exposes only the
        // first 20.
        load(); recent.remove(id); recent.add(0, id); while (recent.size > 30) recent.removeAt(recent.size - 1); save()
    }
}
