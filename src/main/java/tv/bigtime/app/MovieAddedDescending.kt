/*
 * Puts larger a values first by comparing the second movie against the first.
 */
package tv.bigtime.app

/** Descending by [Engine.Vod.a]. */
class MovieAddedDescending : Comparator<Engine.Vod> {
    override fun compare(o: Engine.Vod, o2: Engine.Vod): Int = o2.a.compareTo(o.a)
}
