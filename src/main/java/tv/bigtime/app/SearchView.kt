package tv.bigtime.app

import kotlin.text.Regex
import kotlin.text.RegexOption

// Leading request verbs of a spoken query ("put on", "let's watch", …)
internal val SEARCH_LEADING_VERB = Regex(
    "^(put on|turn on|play|watch|switch to|tune to|start|i want to watch|let'?s watch)\\b",
    RegexOption.IGNORE_CASE,
)
