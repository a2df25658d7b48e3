/*
 * Same order as MovieYearDescending: larger y first, equal y tie.
 */
package tv.bigtime.app

class MovieYearDescendingByKey : Comparator<Engine.Vod> {
    override fun compare(o: Engine.Vod, o2: Engine.Vod): Int = o2.y.compareTo(o.y)
}
