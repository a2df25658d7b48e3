/*
 * Timeline state shared by the guide, its ruler and its rows. winStart is the start of the
 * two-hour window shown (epoch seconds, on a half hour); focusTime is the time a row focuses
 * when it gains focus, so moving up and down keeps the same column.
 */
package tv.bigtime.app

class GuideState {
    var winStart = floor30(Fmt.nowSec())
    var focusTime = Fmt.nowSec()

    /** Back to the current half hour, focused on now. */
    fun reset() {
        val now = Fmt.nowSec()
        winStart = floor30(now)
        focusTime = now
    }
}

/** Start of the half hour that t (epoch seconds) falls in. */
fun floor30(t: Long): Long = t - t % 1800
