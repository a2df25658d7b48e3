/*
 * Theme colours as ARGB ints. Each one is read through a getter, so flipping light (the day
 * theme) and rebuilding the screens, as restyle does, changes every colour at once. FOCUS is the
 * accent that focused surfaces turn to, and FOCUS_TEXT is the text drawn on it.
 */
package tv.bigtime.app

object Col {
    var light = false

    val BG: Int get() = pick(0xFFF3F4F6, 0xFF0E1014)
    val PANEL: Int get() = pick(0xFFFFFFFF, 0xFF1A1D23)
    val PANEL2: Int get() = pick(0xFFE6E8EC, 0xFF242831)
    val PANEL3: Int get() = pick(0xFFD9DCE2, 0xFF2F343E)
    val CELL: Int get() = pick(0xFFFFFFFF, 0xFF1C1F26)
    val SEL_ROW: Int get() = pick(0xFFCCDAF2, 0xFF2C3A52)
    val TEXT: Int get() = pick(0xFF14161A, 0xFFF2F3F5)
    val DIM: Int get() = pick(0xFF515863, 0xFFA8AEB8)
    val FAINT: Int get() = pick(0xFF8A909A, 0xFF6A707B)
    val FOCUS: Int get() = pick(0xFF1A66D9, 0xFF2F7CF6)
    val FOCUS_TEXT: Int get() = pick(0xFFFFFFFF, 0xFFFFFFFF)
    val LIVE: Int get() = pick(0xFFD92D20, 0xFFFF4D4F)

    /** BG with the given alpha (0-255). */
    fun bg(alpha: Int): Int = (alpha shl 24) or (BG and 0xFFFFFF)

    private fun pick(day: Long, night: Long) = (if (light) day else night).toInt()
}
