/*
 * Tells American channel groups by their raw names, in any letter case: "USA | Sports",
 * "US: News", "Entertainment USA".
 */
package tv.bigtime.app

import kotlin.text.Regex
import kotlin.text.RegexOption

internal val RX_US_GROUP = Regex("^(usa?|united states|us en|usa en)\\b|\\b(usa?|united states)$|\\b(usa|us)\\b", RegexOption.IGNORE_CASE)
