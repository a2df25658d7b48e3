/*
 * Titles trending now, best first, and their matches in the catalogue. hits is replaced whole,
 * never changed in place, because Engine keys its home cache on its identity. A title matches
 * a catalogue entry when both give the same Search.titleKey; each title gives at most one entry.
 */
package tv.bigtime.app

object Trending {
    @Volatile var hits: List<String> = emptyList()

    fun movies(d: Engine.Db, ok: (Engine.Vod) -> Boolean, n: Int): List<Engine.Vod> = find(d.movies, { it.name }, ok, n)
    fun shows(d: Engine.Db, ok: (Engine.Show) -> Boolean, n: Int): List<Engine.Show> = find(d.shows, { it.name }, ok, n)

    // First entry passing ok for each trending title, in trending order, at most n.
    private fun <T> find(all: List<T>, name: (T) -> String, ok: (T) -> Boolean, n: Int): List<T> {
        val keys = hits.map { Search.titleKey(it) }.filter { it.isNotEmpty() }.distinct()
        if (keys.isEmpty()) return emptyList()
        val want = keys.toHashSet()
        val found = HashMap<String, T>()
        for (x in all) {
            if (found.size == want.size) break
            val k = Search.titleKey(name(x))
            if (k in want && k !in found && ok(x)) found[k] = x
        }
        return keys.mapNotNull { found[it] }.take(n)
    }
}
