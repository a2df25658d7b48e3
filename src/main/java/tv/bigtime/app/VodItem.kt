/*
 * One movie or show card: kind ("m" or "s"), id, name, poster, rating (0 when none), year
 * (0 when none), backdrop and plot (empty when none).
 */
package tv.bigtime.app

class VodItem(val kind: String, val id: String, val name: String, val poster: String,
              val rating: Double, val year: Int, val backdrop: String, val plot: String)
