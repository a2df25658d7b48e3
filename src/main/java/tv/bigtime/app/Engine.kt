/*
 * Declares file-private regular expressions, compiled once, for matching credential parameters,
 * URL extensions, season and episode markers, years, title noise and time strings.
 */
package tv.bigtime.app

// Credential query parameters (name=value).
private val CREDENTIAL_PARAM_RX = Regex("(username|password|user|pass|token)=([^&\\s\"]+)", RegexOption.IGNORE_CASE)
// Extension at the end of a URL or before its query.
private val URL_EXTENSION_RX = Regex("\\.(\\w{2,4})(\\?|$)")
private val MOVIE_PATH_RX = Regex("/movie/", RegexOption.IGNORE_CASE)
private val SERIES_PATH_RX = Regex("/series/", RegexOption.IGNORE_CASE)
// Title, season, episode and rest from names like "Title S01E02 ...".
private val SEASON_EPISODE_RX = Regex("^(.*?)[\\s._-]*S(\\d{1,2})\\s*E(\\d{1,3})\\b(.*)$", RegexOption.IGNORE_CASE)
/**
 * No word boundaries, so any 19xx or 20xx run inside longer digits also matches, e.g. within
 * "12019".
 */
private val YEAR_RX = Regex("(19|20)\\d\\d")
// Quality tags and bracketed parts.
private val TITLE_TAG_RX = Regex("\\b(hd|fhd|uhd|4k|sd|hevc|h265|backup|raw)\\b|\\(.*?\\)|\\[.*?\\]")
// Two- or three-letter prefix followed by ':', '|' or '-'.
private val LANG_PREFIX_RX = Regex("^[a-z]{2,3}\\s*[:|\\-]\\s*")
/**
 * Uppercase letters count as non-alphanumeric here, so text must be lowercased before this is
 * applied.
 */
private val NON_ALNUM_RX = Regex("[^a-z0-9]+")
// XMLTV time: yyyyMMddHHmm, optional seconds and +-hhmm offset.
private val XMLTV_TIME_RX = Regex("^(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)?\\s*([+-]\\d{4})?")
/**
 * Hours take any number of digits: "1:02:03" and "100:00:00" match, "02:03" does not.
 */
private val HMS_RX = Regex("^(\\d+):(\\d\\d):(\\d\\d)$")
// "m:" or "e:" followed by an id.
private val MEDIA_KEY_RX = Regex("^[me]:[\\w-]+$")
