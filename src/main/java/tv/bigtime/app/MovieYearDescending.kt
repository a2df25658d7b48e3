/*
 * Puts larger y first; movies with equal y compare as equal.
 */
package tv.bigtime.app

class MovieYearDescending : Comparator<Engine.Vod> {
    override fun compare(o: Engine.Vod, o2: Engine.Vod): Int = o2.y.compareTo(o.y)
}
