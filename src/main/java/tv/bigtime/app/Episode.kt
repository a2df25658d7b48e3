/*
 * Immutable holder for one episode's ids, numbering, text, duration and image.
 */
package tv.bigtime.app

class Episode(val id: String, val season: Int, val num: Int, val title: String, val plot: String, val dur: Int, val still: String)
