/*
 * Both titles are cleaned and lowercased on every call, so case never affects order and nothing is
 * cached.
 */
package tv.bigtime.app

/** Title A→Z on the cleaned, lowercased title. */
class MovieTitleAscending : Comparator<Engine.Vod> {
    override fun compare(o: Engine.Vod, o2: Engine.Vod): Int =
        Repo.cleanTitle(o.name).lowercase().compareTo(Repo.cleanTitle(o2.name).lowercase())
}
