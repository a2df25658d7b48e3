/*
 * Orders Engine.Ep items by e, smaller first; equal e compare equal.
 */
package tv.bigtime.app

/** Ascending by [Engine.Ep.e]. */
class EpisodeNumberAscending : Comparator<Engine.Ep> {
    override fun compare(a: Engine.Ep, b: Engine.Ep): Int = a.e.compareTo(b.e)
}
