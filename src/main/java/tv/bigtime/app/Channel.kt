/*
 * One live channel on the app side: id, number, name, index of its group in Repo.groups, whether
 * the provider has a logo for it, and whether the guide has listings for it. hasEpg changes in
 * place when the guide updates, so lists already handed out see it.
 */
package tv.bigtime.app

class Channel(val id: String, val num: Int, val name: String, val group: Int, val hasLogo: Boolean, @Volatile var hasEpg: Boolean)
