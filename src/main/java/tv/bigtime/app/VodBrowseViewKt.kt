/*
 * Patterns and sizes for the movie and show browser. The MOOD_ patterns are tested against
 * lower-cased category names, and a partial match puts a category in that mood. TITLE_NOISE
 * strips quality tags and bracketed notes, with the spaces before them, from shelf titles.
 * heroH is the hero's height on a TV, the same size as the details page backdrop.
 */
package tv.bigtime.app

import android.content.Context

internal val MOOD_FEEL_GOOD = Regex("comed|famil|kids|child|animat|cartoon|romanc|romantic|musical|feel.?good")

internal val MOOD_THRILLING = Regex("action|thrill|adventur|crime|\\bwar\\b|spy|heist|martial|western|suspense")

internal val MOOD_SCARY = Regex("horror|scary|terror|slasher|zombie|supernatural|paranormal|halloween")

internal val MOOD_MIND_BENDING = Regex("sci.?fi|science.?fiction|fantasy|myster|psycholog|mind")

internal val MOOD_REAL_STORIES = Regex("docu|biograph|biopic|true.?(story|stories|crime)|histor|nature")

internal val TITLE_NOISE = Regex("^\\s*\\b(hd|fhd|uhd|4k|sd|hevc|h265)\\b\\s*|\\s*\\b(hd|fhd|uhd|4k|sd|hevc|h265)\\b|\\s*\\[[^\\]]*]|\\s*\\([^)]*\\)", RegexOption.IGNORE_CASE)

/** Smaller of 75% of the screen height and 60% of its width, in px. */
internal fun heroH(ctx: Context): Int {
    val dm = ctx.resources.displayMetrics
    return minOf((dm.heightPixels * 0.75f).toInt(), (dm.widthPixels * 0.6f).toInt())
}
