/*
 * Holds a group name with its count; options() skips groups whose count is zero.
 */
package tv.bigtime.app

class Group(val name: String, val count: Int)
