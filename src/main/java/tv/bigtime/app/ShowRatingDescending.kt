/*
 * Puts higher r first; shows with equal r compare as equal.
 */
package tv.bigtime.app

class ShowRatingDescending : Comparator<Engine.Show> {
    override fun compare(o: Engine.Show, o2: Engine.Show): Int = o2.r.compareTo(o.r)
}
