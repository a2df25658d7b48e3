/*
 * Orders Engine.P by s, smaller first, exactly as ProgramStartAscending does.
 */
package tv.bigtime.app

class ProgramStartAscendingXmltv : Comparator<Engine.P> {
    override fun compare(a: Engine.P, b: Engine.P): Int = a.s.compareTo(b.s)
}
