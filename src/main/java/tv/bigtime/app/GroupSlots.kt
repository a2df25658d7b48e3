/*
 * Stores three live-rail filter slots in prefs as newline-joined tokens and maps them to and from
 * filter numbers. Each read goes back to prefs and the current groups.
 */
package tv.bigtime.app

/** The three filter slots of the live rail, stored in prefs as tokens.
 *  Filters: -1 all, -2 favorites, -3 recent, -4 sports, -5 news,
 *  and any index >= 0 is a group in [Repo.groups]. */
object GroupSlots {
    private val defaults = listOf("FAVS", "USA_ENT", "USA_SPORTS")
    private const val KEY = "groupSlotsV1"

    /**
     * If the stored value does not have exactly three lines, or the read throws, the defaults are
     * used.
     */
    fun tokens(): List<String> =
        (try { Proxy.prefs.getString(KEY, null) } catch (_: Exception) { null })?.split('\n')?.takeIf { it.size == 3 } ?: defaults

    /** Stored as a token rather than an index, so a group is kept by name
     *  even if the group order changes. */
    fun set(i: Int, filter: Int) {
        val t = tokens().toMutableList()
        // i must be 0 to 2. For example, set(0, -5) stores "NEWS" in the first slot.
        t[i] = token(filter)
        Proxy.prefs.edit().putString(KEY, t.joinToString("\n")).apply()
    }

    fun filters(): List<Int> = tokens().map { resolve(it) }

    private fun resolve(t: String): Int = when {
        t == "FAVS" -> -2
        t == "SPORTS" -> -4
        t == "NEWS" -> -5
        t == "ALL" -> -1
        t == "RECENT" -> -3
        // Resolved against the current groups on every read.
        t == "USA_ENT" -> Repo.homeGroup()?.takeIf { it >= 0 } ?: -1
        // If no USA sports group is found, the slot falls back to the live sports filter.
        t == "USA_SPORTS" -> Repo.usaSportsGroup()?.takeIf { it >= 0 } ?: -4
        // If no group is named after "g:", for example "g:News" with no News group, the slot
        // resolves to all channels.
        t.startsWith("g:") -> Repo.groups.indexOfFirst { it.name == t.substring(2) }.let { if (it < 0) -1 else it }
        else -> -1
    }

    private fun token(f: Int): String =
        when (f) { -4 -> "SPORTS"; -5 -> "NEWS"; -1 -> "ALL"; -3 -> "RECENT"; -2 -> "FAVS"; else -> "g:" + (Repo.groups.getOrNull(f)?.name ?: "") }

    fun name(f: Int): String =
        when (f) { -4 -> "\uD83C\uDFC6 Live sports"; -5 -> "\uD83D\uDCF0 News"; -1 -> "All channels"; -3 -> "Recently watched"; -2 -> "\u2605 Favorites"; else -> Repo.groups.getOrNull(f)?.name ?: "All channels" }

    /** The fixed filters followed by every non-empty, allowed group. */
    fun options(): List<Int> = buildList {
        add(-2); add(-4); add(-5); add(-1); add(-3)
        // Indices into Repo.groups are kept as they are, so each option value can be used directly
        // as a filter.
        Repo.groups.forEachIndexed { i, g -> if (g.count > 0 && Repo.groupOk(i)) add(i) }
    }
}
