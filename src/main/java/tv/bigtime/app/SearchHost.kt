/*
 * Callbacks a search screen uses to act on its host.
 */
package tv.bigtime.app

interface SearchHost {
    fun toast(msg: String)
    fun openDetails(kind: String, id: String)
    fun tune(chId: String)
    fun play(item: PlayItem)
    fun startVoice()
}
