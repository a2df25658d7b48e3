/*
 * Cleans and lowercases both show names anew per comparison, so "Abc" and "abc" tie.
 */
package tv.bigtime.app

/** Title A→Z on the cleaned, lowercased title. */
class ShowTitleAscending : Comparator<Engine.Show> {
    override fun compare(o: Engine.Show, o2: Engine.Show): Int =
        Repo.cleanTitle(o.name).lowercase().compareTo(Repo.cleanTitle(o2.name).lowercase())
}
