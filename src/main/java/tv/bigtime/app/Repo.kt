/*
 * Holds the app's parsed server data in one process-wide object: the channel lineup with derived
 * groups, guide caches, and the user's "me" data. loadChannels and parseMe build complete new
 * collections first and assign the public fields only at the end, so a parse failure leaves the
 * previous data in place. The guide maps and the two list caches are guarded by locking on the map
 * itself. Calls that change "me" data post to the server on Bg, feed the reply through parseMe,
 * and then run notifyMe so the registered listeners refresh.
 */
package tv.bigtime.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Cached, parsed server data; the service may update these at any moment, so
 * functions re-read the Repo fields each call. */
object Repo {
    /**
     * Filters are negative so they never collide with group indices, which start at 0; listAll
     * treats any other value as a group index.
     */
    const val FILTER_ALL = -1
    const val FILTER_FAVS = -2
    const val FILTER_RECENT = -3
    const val FILTER_SPORTS = -4
    const val FILTER_NEWS = -5

    /**
     * Server groups come first, then the derived groups that loadChannels appends from index
     * numberedFrom onward.
     */
    var groups: List<Group> = emptyList()
    // derived "Numbered" groups start at this index; their channel lists live in `extra`
    var numberedFrom = Int.MAX_VALUE
        /**
         * Stays Int.MAX_VALUE until the first loadChannels, so isNumbered is false for every group
         * before then.
         */
        private set
    /**
     * Keyed by derived group index; listAll checks it before filtering channels by their group
     * field.
     */
    private var extra: Map<Int, List<Channel>> = emptyMap()
    /** derived groups built from a series */
    var seriesGroups: Set<Int> = emptySet()
        private set
    /** original groups whose every channel belongs to a series group */
    var splitGroups: Set<Int> = emptySet()
        private set
    fun isNumbered(g: Int) = g >= numberedFrom && g < groups.size && g !in seriesGroups
    fun isSeries(g: Int) = g in seriesGroups
    fun isSplit(g: Int) = g in splitGroups
    var channels: List<Channel> = emptyList()
    var byId: Map<String, Channel> = emptyMap()
    /**
     * Filled after sorting by number then name, so when two channels share a number the one whose
     * name sorts first wins.
     */
    var byNum: Map<Int, Channel> = emptyMap()   // LCN -> first channel with that number
    /**
     * Read from /api/info; if that call fails, the previous value is kept.
     */
    var maxStreams = 0
    var epgChannels = 0

    // guide
    val nowNext = HashMap<String, Pair<Prog, Prog?>>()
    val epg = HashMap<String, List<Prog>>()     // channel -> sorted programs
    val epgLoading = HashSet<String>()

    /** the entertainment group home shelves browse; -1 if none */
    fun homeGroup(): Int {
        // Names are lowercased, RX_GROUP_NOISE matches become spaces, and the result is trimmed.
        // The strict RX_USA pass runs over all groups before the loose one, so a strict match
        // anywhere beats an earlier loose match. Only groups with a nonzero count qualify.
        val names = groups.map { RX_GROUP_NOISE.replace(it.name.lowercase(), " ").trim() }
        names.forEachIndexed { i, n -> if (RX_USA.containsMatchIn(n) && "entertain" in n && groups[i].count > 0) return i }
        names.forEachIndexed { i, n -> if ("entertain" in n && RX_USA_LOOSE.containsMatchIn(n) && groups[i].count > 0) return i }
        return -1
    }

    /** the sports group for the USA view; -1 if none */
    fun usaSportsGroup(): Int {
        // Same two-pass search as homeGroup, keyed on "sport" instead of "entertain".
        val names = groups.map { RX_GROUP_NOISE.replace(it.name.lowercase(), " ").trim() }
        names.forEachIndexed { i, n -> if (RX_USA.containsMatchIn(n) && "sport" in n && groups[i].count > 0) return i }
        names.forEachIndexed { i, n -> if ("sport" in n && RX_USA_LOOSE.containsMatchIn(n) && groups[i].count > 0) return i }
        return -1
    }

    // --- favorites / "me" (synced through the server) ----
    var favs: List<String> = emptyList()
    var reminders: List<Reminder> = emptyList()
    var progress: Map<String, Progress> = emptyMap()
    var continueList: List<Progress> = emptyList()
    var recent: List<String> = emptyList()
    fun isFav(id: String) = id in favs
    /**
     * Returns true for every group when hideAdult is off; an index outside groups is checked
     * against an empty name.
     */
    fun groupOk(g: Int): Boolean =
        !Parental.hideAdult() || !Household.adult.containsMatchIn(groups.getOrNull(g)?.name ?: "")

    /** channel id the user last watched; empty = not yet */
    var lastChannel: String
        get() = Proxy.prefs.getString("last", "") ?: ""
        set(v) { Proxy.prefs.edit().putString("last", v).apply() }

    /**
     * Any network or JSON error is thrown before the publish step, so the old lineup stays intact.
     */
    fun loadChannels() {
        val j = JSONObject(Proxy.get("/api/channels", 90_000))
        val ga = j.getJSONArray("groups")
        val gs = ArrayList<Group>(ga.length())
        for (i in 0 until ga.length()) {
            val o = ga.getJSONObject(i)
            gs.add(Group(o.getString("name"), o.optInt("count")))
        }
        val ca = j.getJSONArray("channels")
        val cs = ArrayList<Channel>(ca.length())
        for (i in 0 until ca.length()) {
            val o = ca.getJSONObject(i)
            // A channel with no "n" gets its 1-based position in the server's array.
            cs.add(Channel(o.getString("id"), o.optInt("n", i + 1), o.getString("name"),
                o.optInt("g"), o.optBoolean("logo"), o.optBoolean("epg")))
        }
        // The indices that Numbered.build returns refer to this sorted order, so the sort must
        // come before the build.
        cs.sortWith(compareBy({ it.num }, { it.name }))
        val byn = HashMap<Int, Channel>()
        cs.forEach { if (it.num !in byn) byn[it.num] = it }
        // derived "Numbered" groups appended after the server's groups
        val g2 = ArrayList(gs); val ex = HashMap<Int, List<Channel>>(); val ser = HashSet<Int>()
        try {
            for (c in Numbered.build(cs.map { it.name })) {
                // g2.size before the add is the new group's index: with 12 server groups, the
                // first derived group is 12.
                if (c.series) ser.add(g2.size)
                ex[g2.size] = c.members.map { cs[it] }
                // Series groups keep their label as is; the other derived groups are named through
                // Numbered.groupName.
                g2.add(Group(if (c.series) c.label else Numbered.groupName(c.label), c.members.size))
            }
        } catch (_: Exception) {}
        // An original group whose every channel landed in a series group
        val feeder = HashSet<Int>()
        // sm collects every channel id in any series group. An original group (an index within gs)
        // whose channels are all in sm is marked split. For example, group 3 holding only a and b,
        // both in series groups, becomes split.
        if (ser.isNotEmpty()) {
            val sm = HashSet<String>(); ser.forEach { ex[it]?.forEach { c -> sm.add(c.id) } }
            cs.groupBy { it.group }.forEach { (g, m) ->
                if (g in gs.indices && m.all { it.id in sm }) feeder.add(g)
            }
        }
        // publish everything
        extra = ex; numberedFrom = gs.size; seriesGroups = ser; splitGroups = feeder
        groups = g2; channels = cs; byId = cs.associateBy { it.id }; byNum = byn
        epgChannels = j.optInt("epgChannels")
        try { maxStreams = JSONObject(Proxy.get("/api/info")).optInt("maxStreams") } catch (_: Exception) {}
    }

    /**
     * Row layout: [0] start and [1] end as longs, which are required and throw if absent, then up
     * to five optional strings that default to "".
     */
    @Throws(JSONException::class)
    fun prog(a: org.json.JSONArray) =
        Prog(a.getLong(0), a.getLong(1), a.optString(2), a.optString(3),
            a.optString(4, ""), a.optString(5, ""), a.optString(6, ""))

    fun loadNowNext() {
        // Each item is [now, next or null]. The fresh map is filled completely before the swap, so
        // a bad row throws and leaves the old map untouched.
        val items = JSONObject(Proxy.get("/api/nownext")).getJSONObject("items")
        val fresh = HashMap<String, Pair<Prog, Prog?>>()
        val ks = items.keys()
        while (ks.hasNext()) {
            val id = ks.next()
            val a = items.getJSONArray(id)
            fresh[id] = prog(a.getJSONArray(0)) to (if (a.isNull(1)) null else prog(a.getJSONArray(1)))
        }
        // Synchronized: readers on other threads iterate this map.
        synchronized(nowNext) { nowNext.clear(); nowNext.putAll(fresh) }
    }

    /** day schedule for one channel: memory cache -> local guide */
    fun epgOf(c: Channel): List<Prog>? {
        // The lock is released before the local lookup, so two threads can compute the same
        // channel; the later write wins.
        synchronized(epg) { epg[c.id] }?.let { return it }
        val now = Fmt.nowSec()
        // [-3h, +14h] window from the local guide
        val fresh = Engine.progsFor(c.id, now - 3 * 3600, now + 14 * 3600)
        // Null or empty results are not cached, so the next call asks the local guide again.
        if (!fresh.isNullOrEmpty()) {
            synchronized(epg) { epg[c.id] = fresh }
            return fresh
        }
        return null
    }

    /** fetch guide rows for a batch of channels */
    fun loadEpg(ids: List<String>, from: Long, to: Long): Map<String, List<Prog>> {
        // Ids are joined by commas. Channels missing from the reply are left out of the map, and
        // nothing is written to the epg cache.
        val j = JSONObject(Proxy.get("/api/epg?from=$from&to=$to&ids=${ids.joinToString(",")}"))
        val out = HashMap<String, List<Prog>>()
        for (id in ids) {
            val a = j.optJSONArray(id) ?: continue
            val list = ArrayList<Prog>(a.length())
            for (i in 0 until a.length()) list.add(prog(a.getJSONArray(i)))
            out[id] = list
        }
        return out
    }

    /** the program airing at `t` plus the one after; falls back to the server's
     * now/next, (null, null) when neither covers `t` */
    fun onAt(id: String, t: Long): Pair<Prog?, Prog?> {
        val day = synchronized(epg) { epg[id] }
        if (day != null) {
            // Takes the first program that ends after t; it covers t only if it has also started.
            // With [10,20) and [20,30) and t = 20, index 1 is chosen. A gap before that program
            // falls through to nowNext.
            val i = day.indexOfFirst { it.end > t }
            if (i >= 0 && day[i].start <= t) return day[i] to day.getOrNull(i + 1)
        }
        val nn = synchronized(nowNext) { nowNext[id] } ?: return null to null
        // If only the next program covers t, it is returned as current with no known successor.
        if (nn.first.airingAt(t)) return nn.first to nn.second
        if (nn.second?.airingAt(t) == true) return nn.second to null
        return null to null
    }

    /** per-filter cache of the number-sorted channel list */
    private val numSorted = HashMap<Int, Pair<List<Channel>, List<Channel>>>()

    fun list(filter: Int): List<Channel> {
        val out = listAll(filter)
        // Keeps a channel only if groupOk accepts its group; the takeIf form is equivalent to
        // groupOk(g).
        return if (Parental.hideAdult()) out.filter { it.group.takeIf { g -> groupOk(g) } != null } else out
    }

    private fun listAll(filter: Int): List<Channel> = when (filter) {
        FILTER_SPORTS -> liveOf("sport", RX_SPORT)
        FILTER_NEWS -> liveOf("news", RX_NEWS)
        // Keeps the recent order and drops ids that are no longer in the lineup.
        FILTER_RECENT -> recent.mapNotNull { byId[it] }
        // collection filters sort by channel number
        FILTER_FAVS -> channels.filter { it.id in favs }.let { byNumber(filter, it) }
        FILTER_ALL -> byNumber(filter, channels)
        else -> {
            // Derived indices use extra; any other index filters by group and yields an empty list
            // for an unknown group.
            val base = extra[filter] ?: channels.filter { it.group == filter }
            byNumber(filter, base)
        }
    }

    /**
     * The cache entry is reused only while its stored base list equals the new one element by
     * element. sortedBy is stable, so channels sharing a number keep their base order, which is
     * name order from loadChannels.
     */
    private fun byNumber(filter: Int, base: List<Channel>): List<Channel> {
        synchronized(numSorted) {
            val hit = numSorted[filter]
            if (hit != null && hit.first == base) return hit.second
        }
        val sorted = base.sortedBy { it.num }
        synchronized(numSorted) { numSorted[filter] = base to sorted }
        return sorted
    }

    /**
     * Category -> (epoch second computed, result list), used by liveOf.
     */
    private val liveCache = HashMap<String, Pair<Long, List<Channel>>>()
    private fun liveOf(cat: String, words: Regex): List<Channel> {
        val now = Fmt.nowSec()
        // each category's result is reused for a minute
        synchronized(liveCache) { liveCache[cat]?.let { if (now - it.first < 60) return it.second } }
        val out = liveOfNow(cat, words, now)
        synchronized(liveCache) { liveCache[cat] = now to out }
        return out
    }
    private fun liveOfNow(cat: String, words: Regex, now: Long): List<Channel> {
        // A channel qualifies through a matching group name, a matching channel name, or a current
        // program whose category contains cat. The stable sort puts channels currently airing that
        // category first and keeps the rest in lineup order.
        val gs = groups.mapIndexedNotNull { i, g -> if (words.containsMatchIn(g.name.lowercase())) i else null }.toHashSet()
        return channels.asSequence()
            .filter { it.group in gs || words.containsMatchIn(it.name.lowercase()) || onAt(it.id, now).first?.cat?.lowercase()?.contains(cat) == true }
            .sortedBy { if (onAt(it.id, now).first?.cat?.lowercase()?.contains(cat) == true) 0 else 1 }
            .toList()
    }

    /** Guide changed in the service: re-derive per-channel fields. */
    fun guideUpdated() {
        val db = Engine.db
        // Updates the shared Channel objects in place from Engine.db, so lists already handed out
        // see the new hasEpg.
        for (c in channels) c.hasEpg = db.byId[c.id]?.epg == true
        epgChannels = channels.count { it.hasEpg }
        Teams.refreshSoon()
        // A failed now/next refresh is ignored; the old map stays until a later reload.
        try { loadNowNext() } catch (_: Exception) {}
        // Guide changed: cached schedules are stale
        synchronized(epg) { epg.clear() }
    }

    fun serviceChanged() {
        // Empties all guide caches so the next reads rebuild them.
        synchronized(epg) { epg.clear() }
        epgLoading.clear()
        synchronized(nowNext) { nowNext.clear() }
    }

    fun parseMe(s: String) {
        val j = JSONObject(s)
        val fa = j.optJSONArray("favs")
        // Every list is built locally; the fields are assigned together only after the whole
        // string has parsed.
        val nf = ArrayList<String>(); fa?.let { for (i in 0 until it.length()) nf.add(it.getString(i)) }
        val ra = j.optJSONArray("reminders")
        val nr = ArrayList<Reminder>()
        ra?.let { for (i in 0 until it.length()) { val o = it.getJSONObject(i)
            nr.add(Reminder(o.getString("id"), o.getString("ch"), o.getLong("start"), o.getLong("end"),
                o.optString("title"), o.optString("by"))) } }
        val pm = HashMap<String, Progress>()
        // Progress entries are keyed by the object's own keys, such as "m:42".
        j.optJSONObject("progress")?.let { o -> for (k in o.keys()) pm[k] = progressOf(k, o.getJSONObject(k)) }
        val cont = ArrayList<Progress>()
        j.optJSONArray("continue")?.let { a -> for (i in 0 until a.length()) {
            val o = a.getJSONObject(i); cont.add(progressOf(o.getString("key"), o)) } }
        val rec = ArrayList<String>()
        j.optJSONArray("recent")?.let { a -> for (i in 0 until a.length()) rec.add(a.getString(i)) }
        favs = nf; reminders = nr; progress = pm; continueList = cont; recent = rec
        // The raw string is stored only after a successful parse, so restoreMe replays a reply
        // that is known to parse.
        Proxy.prefs.edit().putString("me", s).apply()
    }

    private fun progressOf(k: String, o: JSONObject) =
        Progress(k, o.optLong("pos"), o.optLong("dur"), o.optString("name"), o.optString("show"),
            o.optString("showName"), o.optInt("season"), o.optInt("ep"), o.optString("poster"), o.optLong("at"))

    fun loadMe() = parseMe(Proxy.get("/api/me"))
    /**
     * A missing or unparseable cached copy is ignored.
     */
    fun restoreMe() { try { Proxy.prefs.getString("me", null)?.let { parseMe(it) } } catch (_: Exception) {} }

    /** callbacks run whenever the "me" data changes */
    val meListeners = ArrayList<() -> Unit>()
    /**
     * Iterates a copy, so a listener can add or remove listeners while being notified.
     */
    fun notifyMe() { meListeners.toList().forEach { it() } }

    fun setFav(id: String, on: Boolean, done: () -> Unit = {}) {
        // optimistic: update locally before the server confirms
        favs = if (on) favs + id else favs - id; notifyMe()
        Bg.run({ parseMe(Proxy.post("/api/me/fav", JSONObject().put("id", id).put("on", on))) }) { _, _ -> notifyMe(); done() }
    }
    fun hasReminder(ch: String, start: Long) = reminders.any { it.ch == ch && it.start == start }
    fun setReminder(ch: String, p: Prog, on: Boolean, done: () -> Unit = {}) {
        // Unlike setFav there is no local update first: reminders change only once the server
        // reply is parsed.
        Bg.run({
            parseMe(Proxy.post("/api/me/reminder",
                JSONObject().put("ch", ch).put("start", p.start).put("end", p.end).put("title", p.title).put("on", on)))
        }) { _, _ -> notifyMe(); done() }
    }

    fun saveProgress(it: PlayItem, pos: Long, dur: Long, done: Boolean) {
        // The key is "kind:id", the same form isWatched and progress use. The local progress map
        // is not changed here.
        val body = JSONObject().put("key", "${it.kind}:${it.id}").put("pos", pos).put("dur", dur)
            .put("name", it.name).put("show", it.show).put("showName", it.showName)
            .put("season", it.season).put("ep", it.ep).put("poster", it.poster).put("done", done)
        Bg.run({ Proxy.post("/api/me/progress", body) }) { _, _ -> }
    }

    /** Manually mark a movie/episode watched (or remove it from the library). */
    fun setWatched(kind: String, id: String, name: String, on: Boolean, done: () -> Unit = {}) {
        val body = JSONObject().put("key", "$kind:$id").put("name", name)
            .put(if (on) "done" else "forget", true)
        Bg.run({
            Proxy.post("/api/me/progress", body)
            // Reloads all "me" data so progress reflects the change before listeners run.
            loadMe()
        }) { _, _ -> notifyMe(); done() }
    }

    fun isWatched(kind: String, id: String): Boolean {
        val p = progress["$kind:$id"]
        // Counts as watched at 94%: with dur 3000, pos must be at least 2820. A dur of 0 never
        // counts.
        return p != null && p.dur > 0 && p.pos >= p.dur * 0.94
    }

    fun watched(chId: String) {
        // Moves the id to the front without duplicates: [b, a, c] becomes [a, b, c] after
        // watched(a).
        recent = listOf(chId) + recent.filter { it != chId }
        Bg.run({ Proxy.post("/api/me/recent", JSONObject().put("id", chId)) }) { _, _ -> }
    }

    /** parse a VOD row array; `kind` is the caller's fallback --
     * the row's own "kind" wins when it is "s" or "m" */
    fun vodItems(kind: String, a: org.json.JSONArray) = (0 until a.length()).map {
        val o = a.getJSONObject(it)
        // With caller kind "m", a row kind of "s" gives "s" and any other value gives "m".
        val k = when (o.optString("kind", kind)) { "s" -> "s"; "m" -> "m"; else -> kind }
        VodItem(k, o.getString("id"), o.optString("name"), o.optString("p"), o.optDouble("r", 0.0), o.optInt("y"), o.optString("b"), o.optString("d"))
    }

    @Throws(JSONException::class)
    fun heroes(a: org.json.JSONArray?) = (0 until (a?.length() ?: 0)).map {
        // a is non-null here, because a null a makes the range 0 until 0 and the body never runs.
        val o = a!!.getJSONObject(it)
        VodItem(o.optString("kind"), o.getString("id"), o.optString("name"), o.optString("p"),
            o.optDouble("rating", 0.0), o.optInt("year"), o.optString("b"), o.optString("plot"))
    }

    fun info(kind: String, id: String): VodInfo {
        // Only "m" goes to the movies endpoint; every other kind uses shows.
        val s = Proxy.get("/api/${if (kind == "m") "movies" else "shows"}/info?id=${Proxy.enc(id)}", 40_000)
        val j = JSONObject(s)
        val backs = ArrayList<String>()
        j.optJSONArray("backdrops")?.let { a -> for (i in 0 until a.length()) backs.add(a.getString(i)) }
        val seasons = ArrayList<Pair<Int, String>>(); val episodes = ArrayList<Episode>()
        j.optJSONArray("seasons")?.let { a -> for (i in 0 until a.length()) {
            // A season without a name becomes "Season n". Its episodes are flattened into one
            // list, each carrying that season number.
            val o = a.getJSONObject(i); val n = o.optInt("n"); seasons.add(n to o.optString("name", "Season $n"))
            o.optJSONArray("eps")?.let { ea -> for (e in 0 until ea.length()) {
                val ep = ea.getJSONObject(e)
                episodes.add(Episode(ep.getString("id"), n, ep.optInt("n"), ep.optString("title"),
                    ep.optString("plot"), ep.optInt("dur"), ep.optString("still"))) } }
        } }
        return VodInfo(kind, id, j.optString("name"), j.optString("poster"), backs, j.optString("plot"),
            j.optString("cast"), j.optString("director"), j.optString("genre"), j.optInt("year"),
            j.optInt("duration"), j.optDouble("rating", 0.0), j.optString("age"), seasons, episodes,
            j.optString("trailer"),
            (j.optJSONArray("where")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("name") to a.getJSONObject(it).optString("url") } } ?: emptyList()),
            j.optString("credit"))
    }

    fun cleanTitle(s: String) = s.replace(RX_TITLE_NOISE, "").trim()
    /**
     * A title that is empty after stripping becomes "Episode 5" for num 5.
     */
    fun epTitle(e: Episode) = e.title.replace(RX_EP_NOISE, "").ifEmpty { "Episode ${e.num}" }

    /**
     * The image falls back from the still to the first backdrop and then the poster. The last
     * argument builds the following episode lazily and is null at the final index, for example
     * index 9 of 10.
     */
    fun episodeItem(info: VodInfo, index: Int, start: Long = 0): PlayItem {
        val e = info.episodes[index]
        return PlayItem("e", e.id, "S${e.season} E${e.num} · ${epTitle(e)}", e.dur.toLong(), start,
            e.still.ifEmpty { info.backdrops.firstOrNull() ?: info.poster }, info.id, cleanTitle(info.name),
            e.season, e.num, if (index + 1 < info.episodes.size) ({ episodeItem(info, index + 1) }) else null)
    }
}
