/*
 * Engine keeps an in-memory catalogue of live channels, guide programmes, movies and shows, plus
 * login records. Callers fill Db's lists, then call index() so the id maps and the sorted,
 * per-category views match those lists. pick() reads per-title details through info() and turns
 * them into compact hero entries. The volatile fields are replaced as whole objects, so another
 * thread sees either the old list or the new one.
 */
package tv.bigtime.app

import org.json.JSONArray
import org.json.JSONObject

object Engine {

    /** Hero entries for warmHeroes(): at most 8 titles that have a backdrop and a plot.
     *  Titles whose info can't be loaded are skipped. */
    private fun pick(kind: String, ids: List<String>): JSONArray {
        val out = JSONArray()
        for (id in ids) {
            // The limit is checked before each lookup, so once 8 entries exist no further info()
            // calls are made.
            if (out.length() >= 8) break
            // Any exception from info() or the JSON reads drops only that id, and the loop moves
            // on to the next.
            try {
                val o = info(kind, id)
                val backdrops = o.optJSONArray("backdrops")
                if (backdrops != null && backdrops.length() > 0) {
                    if (o.optString("plot").isNotEmpty()) {
                        // Only the first backdrop is kept as "b", and a missing rating becomes
                        // 0.0.
                        out.put(JSONObject().put("kind", kind).put("id", id).put("name", o.optString("name"))
                            .put("b", backdrops.optString(0)).put("p", o.optString("poster"))
                            .put("plot", o.optString("plot")).put("year", o.optInt("year"))
                            .put("genre", o.optString("genre")).put("rating", o.optDouble("rating", 0.0)))
                    }
                }
            } catch (e: Exception) {}
        }
        return out
    }

    // ── Database schema ────────────────────────────────────────────

    class Db {
        var updatedAt: Long = 0L
        var epgAt:     Long = 0L
        var programmes: Int = 0
        var acctExpires: Long = 0L
        var acctStatus: String = ""
        var maxConn:   Int = 0
        val groups     = ArrayList<Grp>()
        val channels   = ArrayList<Ch>()
        @Volatile var progs: Map<String, ArrayList<P>> = HashMap()

        val movieCats  = ArrayList<Grp>()
        val movies     = ArrayList<Vod>()
        val showCats   = ArrayList<Grp>()
        val shows      = ArrayList<Show>()

        // Lookup indexes, rebuilt by index().
        val byId      = HashMap<String, Ch>()
        val movieById = HashMap<String, Vod>()
        val showById  = HashMap<String, Show>()
        /**
         * Maps episode ids to stream URLs across all shows in one flat map.
         */
        val epUrl     = HashMap<String, String>()

        // Precomputed, already-sorted lists built by sortVod(): all titles
        // in mRecent/sRecent, one list per category in mByCat/sByCat.
        @Volatile var mRecent: List<Vod> = emptyList()
        @Volatile var sRecent: List<Show>  = emptyList()
        @Volatile var mByCat:  List<List<Vod>> = emptyList()
        @Volatile var sByCat:  List<List<Show>>  = emptyList()

        fun index() {
            byId.clear(); for (c in channels) byId[c.id] = c
            movieById.clear(); for (m in movies) movieById[m.id] = m
            showById.clear()
            for (s in shows) {
                showById[s.id] = s
                for (e in s.eps) epUrl[e.id] = e.url
            }
            // sortVod() runs after the maps are built and reads only the raw lists.
            sortVod()
        }

        /** Sorts movies and shows newest first and splits them per category. */
        private fun sortVod() {
            // Ties on a are broken by comparing id strings in descending order, so "9" comes
            // before "10".
            val mrec = movies.sortedWith(compareByDescending<Vod>{ it.a }.thenByDescending{ it.id })
            val src  = shows.sortedWith(compareByDescending<Show>{ it.a }.thenByDescending{ it.id })
            val mb = ArrayList<ArrayList<Vod>>(movieCats.size).also { for (i in movieCats.indices) it.add(arrayListOf()) }
            // c is an index into movieCats. A negative or too-large index makes getOrNull return
            // null, so the title stays in mRecent but joins no category list. Each category list
            // keeps the newest-first order of mrec.
            for (m in mrec)  mb.getOrNull(m.c)?.add(m)
            val sb = ArrayList<ArrayList<Show>>(showCats.size).also { for (i in showCats.indices) it.add(arrayListOf()) }
            for (s in src)   sb.getOrNull(s.c)?.add(s)
            // All four lists are built fully before any of them is published.
            mRecent = mrec; sRecent = src; mByCat = mb; sByCat = sb
        }
    }

    /**
     * count is mutable, so it can be changed after the group is created.
     */
    class Grp(val name: String, var count: Int)
    class Ch(
        val id:   String, val n: Int, val name: String,
        val g: Int,    val logo:  String, var epg:  Boolean,
        val url:  String) { var eid: String = "" }
    class Vod(
        val id: String, val name: String, val c: Int,
        val p: String, val r: Double, val a: Long,
        val y: Int, val x: String, val url: String)
    class Show(
        val id: String, val name: String, val c: Int,
        val p: String, val b: String, val r: Double,
        val a: Long, val y: Int, val g: String,
        val d: String, val eps: ArrayList<Ep> = ArrayList())
    class Ep(
        val id: String, val s: Int, val e: Int,
        val t: String, val x: String, val url: String)
    class P(
        val s: Long, val e: Long, val t: String,
        val sub: String, val d: String, val cat: String,
        val ep: String)
    class Login(
        val type: String, val server: String, val user: String,
        val pass: String, val m3u: String, val epg: String)
    class Svc(val name: String, val l: Login)
}
