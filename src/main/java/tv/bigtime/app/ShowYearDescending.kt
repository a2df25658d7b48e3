/*
 * Puts larger y first; shows with equal y compare as equal.
 */
package tv.bigtime.app

class ShowYearDescending : Comparator<Engine.Show> {
    override fun compare(o: Engine.Show, o2: Engine.Show): Int = o2.y.compareTo(o.y)
}
