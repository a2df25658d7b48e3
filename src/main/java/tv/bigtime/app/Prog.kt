/*
 * Holds one listing entry; airingAt excludes the end instant itself.
 */
package tv.bigtime.app

class Prog(val start: Long, val end: Long, val title: String, val sub: String,
           val desc: String, val cat: String, val ep: String) {
    fun airingAt(t: Long) = start <= t && end > t
}
