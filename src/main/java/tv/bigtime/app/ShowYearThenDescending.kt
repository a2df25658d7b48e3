/*
 * Two-level show order: base decides first, and only a zero result falls back to larger y first.
 */
package tv.bigtime.app

class ShowYearThenDescending(private val base: Comparator<Engine.Show>) : Comparator<Engine.Show> {
    override fun compare(o: Engine.Show, o2: Engine.Show): Int {
        val c = base.compare(o, o2)
        return if (c != 0) c else o2.y.compareTo(o.y)
    }
}
