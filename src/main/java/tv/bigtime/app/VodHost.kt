/*
 * Callbacks the movie and show screens use to act on their host.
 */
package tv.bigtime.app

interface VodHost {
    fun toast(msg: String)
    /** kind is "m" for a movie or "s" for a show. */
    fun openDetails(kind: String, id: String)
    fun play(item: PlayItem)
    /** A trailer link or a bare YouTube video id. */
    fun trailer(url: String)
}
