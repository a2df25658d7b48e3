/*
 * Defers to base, and only when base returns zero puts the movie with larger a first.
 */
package tv.bigtime.app

/** The base comparator, ties broken by [Engine.Vod.a] descending. */
class MovieAddedThenDescending(private val base: Comparator<Engine.Vod>) : Comparator<Engine.Vod> {
    override fun compare(o: Engine.Vod, o2: Engine.Vod): Int {
        val c = base.compare(o, o2)
        return if (c != 0) c else o2.a.compareTo(o.a)
    }
}
