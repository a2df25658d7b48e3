/*
 * Declares what the Browse tab fragments call back into the host for, on top of the guide, VOD and
 * search callbacks it inherits. These cover services, profiles, the account, the sleep timer,
 * styling and tab changes.
 */
package tv.bigtime.app

/** Callbacks the Browse tab fragments ask the host for. */
internal interface BrowseHost : GuideHost, VodHost, SearchHost {
    fun manageSubscription()
    fun setSleep(minutes: Int)
    fun openWeather()
    fun openMulti()
    val sleepEnds: Long
    fun addService(edit: Boolean)
    fun switchService(s: Engine.Svc)
    fun removeService(s: Engine.Svc)
    fun removeProfile(name: String)
    fun deleteAccount(password: String, done: (error: String) -> Unit)
    fun switchProfile(name: String)
    fun forgetServer()
    fun signOut()
    fun restyle()
    /** Called after a tab is switched in. */
    fun tabChanged(tab: Int)
}
