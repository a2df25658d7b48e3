package tv.bigtime.app

import kotlin.text.Regex

/** Matches any character that isn't an uppercase A–Z letter. */
private val NON_UPPERCASE = Regex("[^A-Z]")
