/*
 * Orders Engine.P items by s, smaller values first, equal s comparing equal.
 */
package tv.bigtime.app

class ProgramStartAscending : Comparator<Engine.P> {
    override fun compare(a: Engine.P, b: Engine.P): Int = a.s.compareTo(b.s)
}
