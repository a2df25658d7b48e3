/*
 * Describes one playable item, with optional series fields and a lazy supplier of the next item.
 */
package tv.bigtime.app

class PlayItem(val kind: String, val id: String, val name: String, val dur: Long, val start: Long,
               val poster: String, val show: String = "", val showName: String = "", val season: Int = 0, val ep: Int = 0,
               val next: (() -> PlayItem?)? = null)
