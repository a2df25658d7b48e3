/*
 * Orders Engine.Ch items by n, smaller first; equal n compare equal.
 */
package tv.bigtime.app

class ChannelNumberAscending : Comparator<Engine.Ch> {
    override fun compare(a: Engine.Ch, b: Engine.Ch): Int = a.n.compareTo(b.n)
}
