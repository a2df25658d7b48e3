/*
 * Collapses runs of whitespace when describe shortens view labels.
 */
package tv.bigtime.app

import kotlin.text.Regex

internal val RX_FOCUSGUARD_1 = Regex("\\s+")
