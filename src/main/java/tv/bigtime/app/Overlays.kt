/*
 * Holds a shared, precompiled pattern matching any run of five consecutive digits.
 */
package tv.bigtime.app

import kotlin.text.Regex

internal val RX_OVERLAYS_1 = Regex("\\d{5}")
