/*
 * Sorts stream names into numbered groups. build cleans each name and tries four patterns in
 * order, stopping at the first hit: a known service's series pattern, the service's plain pattern,
 * a generic "<words> <kind> <n>" pattern, and a generic "<words> <n>" pattern. Each hit is stored
 * as an (index, number) pair under a lowercased key, and a side map keeps the first spelling of
 * each key for display. Buckets that reach their minimum become Groups, and the groups are sorted
 * by label.
 */
package tv.bigtime.app

/**
 * "Numbered" groups. A provider will offer the same stream several times with numbers in the name,
 * either under a known service ("<service> N", "<service> Series N") or under its own words
 * ("<words> Series N", "<words> N").
 * A known service needs 2 entries, "<words> Series N" needs 3, and "<words> N" needs 5 distinct numbers.
 */
object Numbered {

    /**
     * Both regexes come from the same words. build reads the first capture of re as an integer,
     * and the first and second captures of series as kind and number.
     */
    class Svc(val label: String, words: String) {
        val re = Regex("" + words + "", RegexOption.IGNORE_CASE)
        val series = Regex("" + words + "$SERIES_TAIL", RegexOption.IGNORE_CASE)
    }

    /**
     * members are indexes into the list passed to build, ordered by number and then by index.
     * series is true only for groups built from the series map.
     */
    class Group(val label: String, val members: List<Int>, val series: Boolean = false)

    private const val SEP = ""
    private const val KIND = "(serie|series|original|originals|premiere|premieres)"
    /**
     * The number is optional, so a name with a kind word but no number still matches, with an
     * empty number. The (?!\d) lookahead stops a five-digit run from matching as its first four
     * digits.
     */
    private const val SERIES_TAIL = "\\s*[:|\\-–—]?\\s*$KIND\\b\\s*(?:#|no\\.?|[:|\\-–—])?\\s*(\\d{1,4}(?!\\d)|info\\b)?"

    private const val COUNTRY = ""

    /** <words> <serie|series|original|originals|premiere|premieres> <n>, with no service knowledge:
     *  "NBA Series 5", "Dramas Premiere 7". Grouped by what's before the kind, and needs 3 entries. */
    private val genericSeries = Regex(
        "^([A-Za-z][A-Za-z0-9+&' .]{1,28}?)$SERIES_TAIL", RegexOption.IGNORE_CASE)

    /**
     * Order matters because build and serviceOf take the first service that matches. Longer
     * alternatives come first, so "amazon prime video" is matched whole.
     */
    private val services: List<Svc> = listOf(
        Svc("Netflix", "netflix"),
        Svc("Paramount+", "paramount\\s*(?:\\+|plus)?"),
        Svc("Peacock", "peacock(?:\\s*tv)?"),
        Svc("ESPN+", "espn\\s*(?:\\+|plus)"),
        Svc("Prime Video", "(?:amazon\\s*)?prime\\s*video|amazon\\s*prime|amazon|prime"),
        Svc("", "hbo\\s*max|max"),
        Svc("Hulu", "hulu(?:\\s*live)?"),
        Svc("Disney+", "disney\\s*(?:\\+|plus)"),
        Svc("Apple TV+", "apple\\s*tv\\s*(?:\\+|plus)?|apple\\s*mls"),
        Svc("NFL Sunday Ticket", "(?:nfl\\s*)?sunday\\s*ticket"), Svc("", ""),
        Svc("", "nfl(?:\\s*game\\s*pass)?"), Svc("NBA League Pass", "(?:nba\\s*)?league\\s*pass"),
        Svc("", ""), Svc("", ""), Svc("", "mlb(?:\\s*extra\\s*innings)?"),
        Svc("MLS Season Pass", "mls(?:\\s*season\\s*pass)?"), Svc("", ""), Svc("", ""),
        Svc("SEC+", "sec\\s*(?:\\+|plus)"), Svc("ACC Network Extra", "acc\\s*(?:nx|network\\s*extra|extra)"),
        Svc("", ""), Svc("", ""), Svc("Fubo", ""),
        Svc("FloSports", "flo\\s*(?:sports|football|hockey|racing|wrestling|baseball|softball|basketball|volleyball|rugby|grappling|track|college)?"),
        Svc("TNT Sports", "tnt\\s*sports"), Svc("UFC Fight Pass", "ufc(?:\\s*fight\\s*pass)?"),
        Svc("FanDuel Sports", "fanduel(?:\\s*sports)?|bally(?:\\s*sports)?"), Svc("Victory+", "victory\\s*(?:\\+|plus)"),
        Svc("Discovery+", "discovery\\s*(?:\\+|plus)"), Svc("", ""),
        Svc("YouTube TV", "youtube(?:\\s*tv)?"), Svc("Tubi", "tubi"), Svc("Pluto TV", "pluto(?:\\s*tv)?"),
        Svc("Roku Channel", "(?:the\\s*)?roku(?:\\s*channel)?"), Svc("Sling", "sling(?:\\s*tv)?"),
        Svc("DirecTV", "direc\\s*tv|direct\\s*tv"), Svc("Crunchyroll", "crunchyroll"), Svc("", "ppv|pay\\s*per\\s*view")
    )

    /**
     * The kind word is lowercased before the comparison, so the match ignores case.
     */
    private fun kindName(k: String) = when (k.lowercase().trimEnd(*charArrayOf())) {
        "serie" -> "Series"; "original" -> "Original"; else -> "Premiere"
    }
    /** No number sorts last, "info" sorts first. */
    private fun seriesNum(n: String): Int = when {
        // Any parsed number is at most 9999 because the pattern allows four digits, so 10_000
        // always sorts after numbered entries. For the same reason, toInt below cannot overflow.
        n.isEmpty() -> 10_000
        n.lowercase() == "info" -> -1
        else -> n.toInt()
    }

    fun getServices(): List<Svc> = services

    /**
     * build and serviceOf both clean names first, so their patterns see the same text.
     */
    fun clean(name: String): String = name.replace(CLEAN, "").trim()

    fun build(names: List<String>): List<Group> {
        val out = ArrayList<Group>()
        val svc = LinkedHashMap<String, ArrayList<Pair<Int, Int>>>()      // service prefix
        val wordGroups = HashMap<String, ArrayList<Pair<Int, Int>>>()           // generic "<words> <n>"
        val word = HashMap<String, String>()                                    // display form of a key
        val series = LinkedHashMap<String, ArrayList<Pair<Int, Int>>>()   // "<brand> Series N" family
        // These are the display kinds seen for each key, in insertion order. They are later
        // joined, as in "Netflix Series & Original".
        val serKinds = HashMap<String, LinkedHashSet<String>>()
        val serPfx = HashSet<String>()                                          // key found without a known service
        names.forEachIndexed { i, raw ->
            val s = clean(raw)
            // Series patterns for every service run before any plain pattern, so a name such as
            // "Netflix Series 3" goes to the series map.
            for (sv in services) {
                sv.series.find(s)?.let {
                    // The service label is passed as the prefix, so the key is the lowercased
                    // label.
                    addSeries(series, serKinds, serPfx, word, sv.label, i, it.groupValues[1], it.groupValues[2], false)
                    // This acts as a continue, so each name is counted in at most one bucket.
                    return@forEachIndexed
                }
            }
            for (sv in services) {
                sv.re.find(s)?.let {
                    svc.getOrPut(sv.label) { arrayListOf() }.add(i to it.groupValues[1].toInt())
                    return@forEachIndexed
                }
            }
            genericSeries.find(s)?.let {
                val p = it.groupValues[1].trim().trimEnd(*charArrayOf()).trim()
                // A prefix shorter than 2 characters, or one matching LOCAL, falls through to the
                // plain generic pattern.
                if (p.length >= 2 && !LOCAL.matches(p)) {
                    addSeries(series, serKinds, serPfx, word, p, i, it.groupValues[2], it.groupValues[3], true)
                    return@forEachIndexed
                }
            }
            // This is the last pattern, so names that match none of the patterns are dropped.
            generic.find(s)?.let {
                val p = it.groupValues[1].trim().trimEnd(*charArrayOf()).trim()
                if (p.length >= 2 && !LOCAL.matches(p)) {
                    val key = p.lowercase().replace(HASHKEY, " ")
                    wordGroups.getOrPut(key) { arrayListOf() }.add(i to it.groupValues[2].toInt())
                    word.putIfAbsent(key, p)
                }
            }
        }
        // Here entries are counted, not distinct numbers, so two copies of "Peacock 1" already
        // make a group.
        svc.forEach { (label, m) ->
            if (m.size >= 2) out.add(Group(label, m.sortedWith(compareBy({ it.second }, { it.first })).map { it.first }))
        }
        // Distinct numbers are counted, so five entries all numbered 1 do not make a group.
        wordGroups.forEach { (key, m) ->
            if (m.map { it.second }.toSet().size >= GENERIC_MIN)
                out.add(Group(word[key]!!, m.sortedWith(compareBy({ it.second }, { it.first })).map { it.first }))
        }
        series.forEach { (key, m) ->
            val need = if (key in serPfx) GENERIC_SERIES_MIN else SERIES_MIN
            if (m.size >= need) out.add(Group(
                "${word["" + key]!!} ${serKinds[key]!!.joinToString(" & ")}",
                m.sortedWith(compareBy({ it.second }, { it.first })).map { it.first }, series = true))
        }
        // sortWith is stable, so groups with equal labels keep their build order: services, then
        // words, then series.
        if (out.size > 1) out.sortWith(compareBy { it.label.lowercase() })
        return out
    }

    /**
     * Records one entry under p's normalized key, adds its kind, and keeps p as the display
     * spelling if the key is new.
     */
    private fun addSeries(map: MutableMap<String, ArrayList<Pair<Int, Int>>>,
                          kinds: MutableMap<String, LinkedHashSet<String>>, prefixed: MutableSet<String>,
                          word: MutableMap<String, String>, p: String, i: Int,
                          kind: String, num: String, hasPrefix: Boolean) {
        val key = p.lowercase().replace(HASHKEY, " ")
        map.getOrPut(key) { arrayListOf() }.add(i to seriesNum(num))
        kinds.getOrPut(key) { LinkedHashSet() }.add(kindName(kind))
        if (hasPrefix) prefixed.add(key)
        word.putIfAbsent("" + key, p)
    }

    /**
     * For example, "Netflix" becomes "Netflix numbered channels".
     */
    fun groupName(label: String): String = "$label numbered channels"
    /**
     * This uses the same order as build's first two passes but returns only the label. It returns
     * null when no service pattern matches, and generic patterns are not tried.
     */
    fun serviceOf(name: String): String? {
        val s = clean(name)
        return services.firstOrNull { it.series.containsMatchIn(s) }?.label
            ?: services.firstOrNull { it.re.containsMatchIn(s) }?.label
    }

    private val HASHKEY = Regex("")
    private val LOCAL = Regex("", RegexOption.IGNORE_CASE)
    private val generic = Regex("", RegexOption.IGNORE_CASE)
    private const val GENERIC_MIN = 5
    private const val SERIES_MIN = 2
    private const val GENERIC_SERIES_MIN = 3

    private val CLEAN = Regex("")
}
