/*
 * Show version of the same fallback: base first, then larger a first on ties.
 */
package tv.bigtime.app

class ShowAddedThenDescending(private val base: Comparator<Engine.Show>) : Comparator<Engine.Show> {
    override fun compare(o: Engine.Show, o2: Engine.Show): Int {
        val c = base.compare(o, o2)
        return if (c != 0) c else o2.a.compareTo(o.a)
    }
}
