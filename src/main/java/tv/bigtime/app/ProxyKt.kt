/*
 * Holds shared patterns for matching channel and title text. RX_GROUP_NOISE only treats lowercase
 * letters as alphanumeric. RX_TITLE_NOISE strips "US | " from "US | ESPN". RX_EP_NOISE matches
 * "Show S01E02 - " in "Show S01E02 - Pilot".
 */
@file:JvmName("ProxyKt")

package tv.bigtime.app

import kotlin.text.Regex
import kotlin.text.RegexOption

internal val RX_GROUP_NOISE = Regex("[^a-z0-9]+")

internal val RX_USA = Regex("^(usa?|united states|us en|usa en)\\b|\\b(usa?|united states)$|\\b(usa|us)\\b")

internal val RX_USA_LOOSE = Regex("\\b(usa|us|america|american)\\b")

private val SPORTS_WORDS = Regex("\\b(sports?|nfl|nba|nhl|mlb|ncaa|espn|fox sports|tsn|sky sports|bein|dazn|ufc|golf|tennis|soccer|football|racing|f1|nascar|wwe)\\b")

internal val RX_NEWS = Regex("\\b(news|cnn|msnbc|cnbc|fox news|bbc news|sky news|bloomberg|newsmax|abc news|cbs news|nbc news|weather)\\b")

internal val RX_TITLE_NOISE = Regex("^[A-Z]{2,3}\\s*[|:\\-]\\s*")

internal val RX_EP_NOISE = Regex("^.*?S\\d+\\s*E\\d+\\s*[-:]?\\s*", RegexOption.IGNORE_CASE)
