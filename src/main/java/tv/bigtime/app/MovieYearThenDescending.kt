/*
 * Wraps another movie comparator and consults y only when base reports a tie, so base always keeps
 * priority.
 */
package tv.bigtime.app

/** The base comparator, ties broken by [Engine.Vod.y] descending. */
class MovieYearThenDescending(private val base: Comparator<Engine.Vod>) : Comparator<Engine.Vod> {
    override fun compare(o: Engine.Vod, o2: Engine.Vod): Int {
        val c = base.compare(o, o2)
        return if (c != 0) c else o2.y.compareTo(o.y)
    }
}
