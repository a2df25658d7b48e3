/*
 * Holds file-private patterns for matching channel and title text. NON_ALNUM only treats lowercase
 * letters as alphanumeric. COUNTRY_PREFIX strips "US | " from "US | ESPN". EPISODE_PREFIX matches
 * "Show S01E02 - " in "Show S01E02 - Pilot".
 */
@file:JvmName("ProxyKt")

package tv.bigtime.app

import kotlin.text.Regex
import kotlin.text.RegexOption

private val NON_ALNUM = Regex("[^a-z0-9]+")

private val US_TAG = Regex("^(usa?|united states|us en|usa en)\\b|\\b(usa?|united states)$|\\b(usa|us)\\b")

private val US_WORDS = Regex("\\b(usa|us|america|american)\\b")

private val SPORTS_WORDS = Regex("\\b(sports?|nfl|nba|nhl|mlb|ncaa|espn|fox sports|tsn|sky sports|bein|dazn|ufc|golf|tennis|soccer|football|racing|f1|nascar|wwe)\\b")

private val NEWS_WORDS = Regex("\\b(news|cnn|msnbc|cnbc|fox news|bbc news|sky news|bloomberg|newsmax|abc news|cbs news|nbc news|weather)\\b")

private val COUNTRY_PREFIX = Regex("^[A-Z]{2,3}\\s*[|:\\-]\\s*")

private val EPISODE_PREFIX = Regex("^.*?S\\d+\\s*E\\d+\\s*[-:]?\\s*", RegexOption.IGNORE_CASE)
