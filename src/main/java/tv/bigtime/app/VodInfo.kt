/*
 * The details page of one movie or show. duration is in seconds. seasons pairs each season
 * number with its label, episodes holds every season's episodes in order, and where pairs each
 * service the title is on with its link.
 */
package tv.bigtime.app

class VodInfo(
    val kind: String, val id: String, val name: String, val poster: String,
    val backdrops: List<String>, val plot: String, val cast: String, val director: String,
    val genre: String, val year: Int, val duration: Int, val rating: Double, val age: String,
    val seasons: List<Pair<Int, String>>, val episodes: List<Episode>, val trailer: String,
    val where: List<Pair<String, String>>, val credit: String)
