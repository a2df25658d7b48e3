/*
 * Precompiled patterns for telling sports titles apart, splitting matchups and stripping times,
 * dates, placeholders and quality tags.
 */
package tv.bigtime.app

/**
 * There is no (?i) flag, so this only matches lowercase text.
 */
internal val RX_SPORT = Regex("\\b(sports?|nfl|nba|wnba|nhl|mlb|mls|ncaa\\w*|espn\\w*|fox sports|fs1|fs2|tnt sports|sunday ticket|league pass|bein|dazn|ufc|golf|tennis|soccer|football|basketball|hockey|baseball|racing|f1|nascar|wwe|boxing)\\b")

/**
 * Matches a team separator with spaces on both sides, such as " vs. " in "Lakers vs. Celtics".
 */
internal val RX_SEP = Regex("(?i)\\s+(vs\\.?|v\\.?|versus|at|@)\\s+")

/**
 * Matches a whole title made only of generic words, small numbers and punctuation. "LIVE: NBA
 * Basketball Tonight" matches; any team name makes it fail.
 */
internal val RX_GENERIC = Regex("(?i)^((live|en vivo|new|replay|re-air)\\s*:?\\s*)?((nba|nfl|nhl|mlb|wnba|mls|ncaa\\w*|college|men'?s|women'?s|basketball|football|hockey|baseball|soccer|game|games|sports?|live|event|events|regular season|playoffs?|preseason|tonight|night|sunday|monday|thursday|saturday|friday|ticket|league|pass|on|the|of|and|\\d{1,3}|[-:|\u00b7\u2022&]))(\\s+((nba|nfl|nhl|mlb|wnba|mls|ncaa\\w*|college|men'?s|women'?s|basketball|football|hockey|baseball|soccer|game|games|sports?|live|event|events|regular season|playoffs?|preseason|tonight|night|sunday|monday|thursday|saturday|friday|ticket|league|pass|on|the|of|and|\\d{1,3}|[-:|\u00b7\u2022&])))*$")

/**
 * In order: am/pm times, HH:MM times, numeric dates, month-day dates, and weekday names followed
 * by a digit, bracket, comma or the end. Times may carry a zone and brackets.
 */
internal val RX_STRIP = listOf(
    Regex("(?i)[@(\\[]?\\s*\\b\\d{1,2}(:\\d{2})?\\s*(a\\.?m\\.?|p\\.?m\\.?)(\\s*(et|est|edt|ct|cst|cdt|mt|mst|mdt|pt|pst|pdt|uk|gmt|bst|cet))?\\b\\s*[)\\]]?"),
    Regex("(?i)[@(\\[]?\\s*\\b\\d{1,2}:\\d{2}(\\s*(et|est|edt|ct|cst|cdt|mt|mst|mdt|pt|pst|pdt|uk|gmt|bst|cet))?\\b\\s*[)\\]]?"),
    Regex("(?i)\\b\\d{1,4}[/.-]\\d{1,2}([/.-]\\d{2,4})?\\b"),
    Regex("(?i)\\b(jan|feb|mar|apr|may|jun|jul|aug|sep|sept|oct|nov|dec)[a-z]*\\.?\\s+\\d{1,2}(st|nd|rd|th)?\\b"),
    Regex("(?i)\\b(mon|tue|tues|wed|thu|thur|thurs|fri|sat|sun)(day)?\\.?(?=\\s*(\\d|$|[)\\],|]))"),
)

internal val RX_PLACEHOLDER = Regex("(?i)\\b(tba|tbd|to be announced|to be determined|coming soon|off air|no event|no events|event coverage|upcoming event|stream starts|starts soon|stay tuned)\\b")

internal val RX_EMPTY_BRACKETS = Regex("[(\\[]\\s*[)\\]]")

internal val RX_SPACES = Regex("\\s+")

internal val RX_LEFT_CUT = Regex("\\s*[:|•–—]\\s*|\\s+-\\s+")

internal val RX_RIGHT_CUT = Regex("\\s*[:|•–—(\\[]\\s*|\\s+-\\s+")

internal val RX_LEAGUE_LEAD = Regex("(?i)^(?:[A-Z]{2,3}\\s*[|:\\-]\\s*)?((espn\\s*\\+|espn plus|nfl sunday ticket|sunday ticket|nba league pass|league pass|nfl|nba|nhl|mlb|wnba|mls|ncaa\\w*|ncaaf|ncaab|college (football|basketball)|basketball|football|hockey|baseball|soccer)\\s*(?:#|no\\.?)?\\s*\\d{0,3}\\s*)+")

/**
 * Lowercase only, for example "us| " at the start of "us| espn".
 */
internal val RX_COUNTRY = Regex("^(?:[a-z]{2,3}\\s*[|:\\-]\\s*|\\[[a-z]{2,3}\\]\\s*)")

internal val RX_QUALITY = Regex("\\b(hd|fhd|uhd|sd|4k|hevc|h265|1080p|720p|backup|\\(.*?\\)|\\[.*?\\])\\b|[()\\[\\]]")

/**
 * Captures the network and one digit, for example "espn 2".
 */
internal val RX_NET_NUM = Regex("^(espn|fs|fox sports)\\s+(\\d)$")

/**
 * Matches runs of nonspacing combining marks, such as accents split off by NFD normalization.
 */
internal val RX_MARKS = Regex("\\p{Mn}+")

/**
 * Matches anything other than lowercase letters, digits and &.
 */
internal val RX_NONWORD = Regex("[^a-z0-9&]+")
