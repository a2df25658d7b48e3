/*
 * Regexes that strip country prefixes, bracketed or bare feed and quality tags, non-alphanumerics
 * and trailing numbers from lowercase names.
 */
package tv.bigtime.app

import kotlin.text.Regex

val RX_LOGODB_1 = Regex("^(us|usa|uk|ca|en)\\s*[|:\\-]\\s*")
val RX_LOGODB_2 = Regex("^(us|usa)\\s+")
val RX_LOGODB_3 = Regex("\\((east|west|pacific|hd|fhd|uhd|4k|sd)\\)")
val RX_LOGODB_4 = Regex("\\b(hd|fhd|uhd|4k|sd|hevc|h265|backup|east|west|pacific|feed|us|usa)\\b")
val RX_LOGODB_5 = Regex("[^a-z0-9]+")
val RX_LOGODB_6 = Regex("\\s+\\d+$")
