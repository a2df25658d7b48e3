/*
 * Shared patterns for cleaning search text and spoken requests: stripping accents, punctuation,
 * quality tags and country prefixes, and spotting kind words or channel numbers. Patterns without
 * IGNORE_CASE match only lowercase input.
 */
package tv.bigtime.app

import kotlin.text.Regex
import kotlin.text.RegexOption

// Combining diacritical marks left after NFD normalization
internal val SEARCH_DIACRITICS = Regex("[\\u0300-\\u036f]")
/**
 * Unlike SEARCH_NON_ALNUM, this keeps apostrophes and spaces, so "let's" survives.
 */
internal val SEARCH_NON_WORD = Regex("[^a-z0-9' ]+")
internal val SEARCH_SPACES = Regex("\\s+")
// Quality tags and bracketed notes in channel names
internal val SEARCH_QUALITY_TAGS = Regex("\\b(hd|fhd|uhd|4k|sd|hevc|h265|backup|raw)\\b|\\(.*?\\)|\\[.*?\\]")
// Country prefixes such as "us: " or "uk| "
internal val SEARCH_COUNTRY_PREFIX = Regex("^[a-z]{2,3}\\s*[:|\\-]\\s*")
internal val SEARCH_NON_ALNUM = Regex("[^a-z0-9]+")
/**
 * Strips only end-of-string punctuation, so "espn?" becomes "espn".
 */
internal val SEARCH_TRAILING_PUNCT = Regex("[?!.]+$")
// Trailing filler words of a spoken request
internal val SEARCH_TRAILING_FILLER = Regex("\\s+(please|for me|right now|now|on tv|on bigtime( tv)?)$")
internal val SEARCH_MOVIE_WORDS = Regex("\\b(movie|movies|film|films)\\b")
internal val SEARCH_SHOW_WORDS = Regex("\\b(series|show|shows|episode|season)\\b")
internal val SEARCH_SPORT_WORDS = Regex("\\b(game|match|vs|versus|fight|race|playoffs?|bowl|derby|grand prix|ufc|nfl|nba|nhl|mlb|mls|premier league|world cup)\\b")
internal val SEARCH_CHANNEL_WORD = Regex("\\bchannel\\b")
// A bare channel number, optionally preceded by "channel"
internal val SEARCH_CHANNEL_NUMBER = Regex("^(channel\\s*)?(\\d{1,5})$")
/**
 * Differs from the movie and show words by leaving out "season".
 */
internal val SEARCH_KIND_WORDS = Regex("\\b(movie|movies|film|films|series|show|shows|episode)\\b")
/**
 * These tag patterns ignore case, so they work on raw channel names; the FHD set excludes uhd and
 * 4k.
 */
internal val SEARCH_HD_TAGS = Regex("\\b(hd|fhd|uhd|4k)\\b", RegexOption.IGNORE_CASE)
internal val SEARCH_SD_TAGS = Regex("\\b(sd|backup)\\b", RegexOption.IGNORE_CASE)
internal val SEARCH_FHD_TAGS = Regex("\\b(hd|fhd)\\b", RegexOption.IGNORE_CASE)
