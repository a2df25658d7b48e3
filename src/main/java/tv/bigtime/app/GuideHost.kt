/*
 * Callbacks the guide uses to show messages, close itself and start playback.
 */
package tv.bigtime.app

/** What the guide can ask of the screen behind it. */
interface GuideHost {
    fun toast(msg: String)
    fun closeGuide()
    /** Play a channel, along with the filter it was picked under. */
    fun pick(ch: Channel, filter: Int)
}
