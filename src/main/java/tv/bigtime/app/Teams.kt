/*
 * Word-bounded keyword patterns that sort text into leagues, plus a quality-tag matcher and a
 * matcher for runs of non-alphanumeric characters.
 */
package tv.bigtime.app

/**
 * Only RX_QUALITY ignores case, so the other patterns expect lower-cased text; a bare "football"
 * matches both college and NFL.
 */
internal val RX_COLLEGE_FOOTBALL = Regex("\\b(ncaaf|college football|football|cfb|bowl game)\\b")

internal val RX_COLLEGE_BASKETBALL = Regex("\\b(ncaab|college basketball|basketball|march madness)\\b")

internal val RX_NFL = Regex("\\b(nfl|football)\\b")

internal val RX_NBA = Regex("\\b(nba|basketball)\\b")

internal val RX_MLB = Regex("\\b(mlb|baseball)\\b")

internal val RX_NHL = Regex("\\b(nhl|hockey)\\b")

internal val RX_QUALITY = Regex("\\b(hd|fhd|uhd|4k)\\b", RegexOption.IGNORE_CASE)

internal val RX_NON_ALNUM = Regex("[^a-z0-9]+")
