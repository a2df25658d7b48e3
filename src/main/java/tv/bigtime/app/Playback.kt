/*
 * Case-insensitive pattern for a .m3u or .m3u8 suffix, followed by a query or the end.
 */
package tv.bigtime.app

import kotlin.text.Regex
import kotlin.text.RegexOption

internal val RX_HLS_URL = Regex("\\.m3u8?(\\?|$)", RegexOption.IGNORE_CASE)
