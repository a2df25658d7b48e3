/*
 * Puts higher r first by comparing the second movie's r against the first's.
 */
package tv.bigtime.app

class MovieRatingDescending : Comparator<Engine.Vod> {
    override fun compare(o: Engine.Vod, o2: Engine.Vod): Int = o2.r.compareTo(o.r)
}
