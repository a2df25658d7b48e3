/*
 * Puts larger a values first by comparing the second show against the first.
 */
package tv.bigtime.app

/** Descending by [Engine.Show.a]. */
class ShowAddedDescending : Comparator<Engine.Show> {
    override fun compare(o: Engine.Show, o2: Engine.Show): Int = o2.a.compareTo(o.a)
}
