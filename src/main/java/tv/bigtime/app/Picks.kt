/*
 * Builds an "on now" list of up to 24 channel cards in priority order: live games, club event
 * channels, saved shows on air, favorites, then most watched. Recently watched channels are added
 * only while fewer than six cards exist.
 */
package tv.bigtime.app

object Picks {
    fun onNow(): List<Card> {
        val now = Fmt.nowSec()
        val out = ArrayList<Card>(); val seen = HashSet<String>()
        // A channel appears once; the first tier that adds it keeps its badge and kind.
        fun add(c: Card) { if (seen.add(c.ch.id)) out += c }
        // 1. live big games; 2. the clubs' own event channels.
        Teams.games().forEach { g -> if (g.live) add(Card(g.ch, g.prog, "🏆 ${Teams.short(g.team)} · LIVE", 0)) }
        for ((team, ch) in Teams.events) {
            add(Card(ch, null, "🏆 ${Teams.short(team)} · event channel", 0))
        }
        // 3. saved shows on air right now, matched by exact normalized title.
        val saved = Household.saved().map(Picks::norm).toHashSet()
        if (saved.isNotEmpty()) for (ch in Repo.channels) {
            val prog = Repo.onAt(ch.id, now).first
            if (prog == null || norm(prog.title) !in saved) continue
            add(Card(ch, prog, "📌 Saved show", 1))
        }
        // 4. favorites on air; 5. most watched, then recently watched while the list is still short.
        for (id in Repo.favs) { val ch = Repo.byId[id] ?: continue; add(Card(ch, Repo.onAt(id, now).first, "★ Favorite", 2)) }
        for (id in Household.mostWatched(20)) { val ch = Repo.byId[id] ?: continue; add(Card(ch, Repo.onAt(id, now).first, "Most watched", 3)) }
        for (id in Repo.recent) { if (out.size >= 6) break; val ch = Repo.byId[id] ?: continue; add(Card(ch, Repo.onAt(id, now).first, "Recently watched", 3)) }
        return out.take(24)
    }

    class Card(val ch: Channel, val prog: Prog?, val badge: String, val kind: Int)

    /**
     * The matching key: the cleaned, lowercased title, with RX_TEAMS_NON_ALNUM matches replaced by spaces
     * and the ends trimmed.
     */
    fun norm(s: String) = RX_TEAMS_NON_ALNUM.replace(Repo.cleanTitle(s).lowercase(), " ").trim()
}
