/*
 * Shared patterns for separator runs, 11-character YouTube ids in links or bare, plus MEDIA_KEYS.
 */
package tv.bigtime.app

val RX_MAINACTIVITY_1 = "[._-]+".toRegex()
val RX_MAINACTIVITY_2 = """(?:v=|youtu\.be/|embed/)([\w-]{11})""".toRegex()
val RX_MAINACTIVITY_3 = "^[\\w-]{11}$".toRegex()
val MEDIA_KEYS = setOf(85, 126, 127, 86, 88, 89, 273, 275, 87, 90, 272, 274)
