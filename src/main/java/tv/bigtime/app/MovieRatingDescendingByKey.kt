/*
 * Same order as MovieRatingDescending: higher r first, equal r tie.
 */
package tv.bigtime.app

class MovieRatingDescendingByKey : Comparator<Engine.Vod> {
    override fun compare(o: Engine.Vod, o2: Engine.Vod): Int = o2.r.compareTo(o.r)
}
