/*
 * Holds a shared, precompiled pattern matching any run of five consecutive digits.
 */
package tv.bigtime.app

import kotlin.text.Regex

internal val RX_ZIP = Regex("\\d{5}")
