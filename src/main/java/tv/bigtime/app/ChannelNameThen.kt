/*
 * The name tie-break uses case-sensitive String.compareTo, so uppercase sorts before lowercase,
 * e.g. "Zed" before "abc".
 */
package tv.bigtime.app

/** Two-level order: primary [base], ties broken by channel name ascending. */
class ChannelNameThen(private val base: Comparator<Engine.Ch>) : Comparator<Engine.Ch> {
    override fun compare(a: Engine.Ch, b: Engine.Ch): Int {
        val c = base.compare(a, b); return if (c != 0) c else a.name.compareTo(b.name)
    }
}
