/*
 * Same order as ShowYearDescending: larger y first, equal y tie.
 */
package tv.bigtime.app

class ShowYearDescendingByKey : Comparator<Engine.Show> {
    override fun compare(o: Engine.Show, o2: Engine.Show): Int = o2.y.compareTo(o.y)
}
