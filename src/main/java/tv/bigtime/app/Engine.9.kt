/*
 * Engine is a shared singleton that answers app requests from a catalog snapshot held in db and a
 * separate short guide map. Household POST actions are routed by path to Household, and unknown
 * paths fail with 404. Movies and shows are filtered by their category name through the parental
 * check before listing, and serialized to compact JSON. Guide windows, play URLs and small JSON
 * parsing helpers also read the current snapshot.
 */
package tv.bigtime.app

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object Engine {
    /**
     * Volatile, so a snapshot assigned on one thread is seen by readers on others.
     */
    @Volatile private var db: Db = Db()
    private val shortEpg = ConcurrentHashMap<String, ArrayList<P>>()

    class Grp(val name: String, var count: Int)

    // Household actions (recent, favorites, progress, reminders) arrive over POST
    fun post(path: String, body: JSONObject): String = when (path) {
        "/api/me/recent" -> { Household.recent(body.optString("id")); "{\"ok\":true}" }
        "/api/me/fav"    -> Household.fav(body.optString("id"), body.optBoolean("on")).toString()
        "/api/me/progress" -> { Household.progress(body); "{\"ok\":true}" }
        "/api/me/reminder" -> Household.reminder(body).toString()
        else -> throw ProxyError("not found", 404)
    }
    /**
     * An item passes when adult hiding is off, its category is unknown, or the category name does
     * not match the adult pattern.
     */
    private fun kidsOk(cat: String?): Boolean = !Parental.hideAdult() || cat == null || !Household.adult.containsMatchIn(cat)
    /**
     * The category is looked up by index v.c, and an out-of-range index gives null, which counts
     * as allowed.
     */
    private fun okV(v: Vod): Boolean { val c = db.movieCats.getOrNull(v.c); return kidsOk(c?.name) }
    private fun okS(v: Show): Boolean { val c = db.showCats.getOrNull(v.c); return kidsOk(c?.name) }
    /**
     * The lazy sequence stops after n matches, so long lists are not fully scanned.
     */
    private fun recentOf(l: List<Vod>, n: Int) = l.asSequence().filter { it.p.isNotEmpty() && okV(it) }.take(n).toList()
    private fun recentShows(l: List<Show>, n: Int) = l.asSequence().filter { it.p.isNotEmpty() && okS(it) }.take(n).toList()

    fun vodJson(v: Vod) = JSONObject().put("kind", "m").put("id", v.id).put("name", v.name).put("c", v.c)
        .put("p", v.p).put("r", v.r).put("a", v.a).put("y", v.y).put("x", v.x)
    fun showJson(s: Show) = JSONObject().put("kind", "s").put("id", s.id).put("name", s.name).put("c", s.c)
        .put("p", s.p).put("b", s.b).put("r", s.r).put("a", s.a).put("y", s.y)
        .put("g", s.g).put("d", s.d)
    private fun vodArr(l: List<Vod>) = JSONArray().apply { l.forEach { put(vodJson(it)) } }
    private fun showArr(l: List<Show>) = JSONArray().apply { l.forEach { put(showJson(it)) } }

    fun progsFor(id: String, from: Long, to: Long): List<Prog>? {
        // Full guide wins; the short guide is the fallback only for a channel with no full-guide rows
        val list = db.progs[id]?.takeIf { it.isNotEmpty() } ?: shortEpg[id] ?: return null
        val out = ArrayList<Prog>(48)
        // Rows are read as sorted by start. With from=100 and to=200, a row 50–100 is skipped,
        // 150–250 is kept, and a row starting at 200 ends the loop.
        for (p in list) { if (p.e <= from) continue; if (p.s >= to) break; out.add(Prog(p.s, p.e, p.t, p.sub, p.d, p.cat, p.ep)) }
        return out
    }

    // ---- play targets ----
    fun liveUrl(id: String) = db.byId[id]?.url ?: ""
    /**
     * Only kind "m" reads movies, and any other kind is treated as an episode id.
     */
    fun vodUrl(kind: String, id: String) = if (kind == "m") db.movieById[id]?.url ?: "" else db.epUrl[id] ?: ""
    fun logoUrl(id: String) = db.byId[id]?.logo ?: ""
    /**
     * Groups 1, 2 and 3 of 1, 2 and 3 give 3723 seconds.
     */
    private fun durSecs(s: String?) =                   // hours, minutes and seconds of the first match; 0 when none
        DURATION_REGEX.find(s ?: "")?.let { it.groupValues[1].toInt() * 3600 + it.groupValues[2].toInt() * 60 + it.groupValues[3].toInt() } ?: 0
    /**
     * A JSON array gives its first element or "", and a missing or JSON null value gives "".
     */
    private fun firstStr(o: JSONObject, k: String): String = when (val v = o.opt(k)) { is JSONArray -> if (v.length() > 0) v.optString(0) else ""; null, JSONObject.NULL -> ""; else -> v.toString() }
    private fun strList(o: JSONObject, k: String) = JSONArray().apply {     // only entries starting with "http"
        when (val v = o.opt(k)) {
            is JSONArray -> for (i in 0 until v.length()) { val s = v.optString(i); if (s.startsWith("http")) put(s) }
            is String -> if (v.startsWith("http")) put(v)
            else -> {}
        }
    }
}
