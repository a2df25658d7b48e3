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
        t == "FAVS" -> Repo.FILTER_FAVS
        t == "SPORTS" -> Repo.FILTER_SPORTS
        t == "NEWS" -> Repo.FILTER_NEWS
        t == "ALL" -> Repo.FILTER_ALL
        t == "RECENT" -> Repo.FILTER_RECENT
        // Resolved against the current groups on every read.
        t == "USA_ENT" -> Repo.homeGroup()?.takeIf { it >= 0 } ?: Repo.FILTER_ALL
        // If no USA sports group is found, the slot falls back to the live sports filter.
        t == "USA_SPORTS" -> Repo.usaSportsGroup()?.takeIf { it >= 0 } ?: Repo.FILTER_SPORTS
        // If no group is named after "g:", for example "g:News" with no News group, the slot
        // resolves to all channels.
        t.startsWith("g:") -> Repo.groups.indexOfFirst { it.name == t.substring(2) }.let { if (it < 0) Repo.FILTER_ALL else it }
        else -> Repo.FILTER_ALL
    }

    private fun token(f: Int): String =
        when (f) { Repo.FILTER_SPORTS -> "SPORTS"; Repo.FILTER_NEWS -> "NEWS"; Repo.FILTER_ALL -> "ALL"; Repo.FILTER_RECENT -> "RECENT"; Repo.FILTER_FAVS -> "FAVS"; else -> "g:" + (Repo.groups.getOrNull(f)?.name ?: "") }

    fun name(f: Int): String =
        when (f) { Repo.FILTER_SPORTS -> "\uD83C\uDFC6 Live sports"; Repo.FILTER_NEWS -> "\uD83D\uDCF0 News"; Repo.FILTER_ALL -> "All channels"; Repo.FILTER_RECENT -> "Recently watched"; Repo.FILTER_FAVS -> "\u2605 Favorites"; else -> Repo.groups.getOrNull(f)?.name ?: "All channels" }

    /** The fixed filters followed by every non-empty, allowed group. */
    fun options(): List<Int> = buildList {
        add(Repo.FILTER_FAVS); add(Repo.FILTER_SPORTS); add(Repo.FILTER_NEWS); add(Repo.FILTER_ALL); add(Repo.FILTER_RECENT)
        // Indices into Repo.groups are kept as they are, so each option value can be used directly
        // as a filter.
        Repo.groups.forEachIndexed { i, g -> if (g.count > 0 && Repo.groupOk(i)) add(i) }
    }
}
