/*
 * optInt yields 0 when "n" is missing or not numeric, so such objects sort first.
 */
package tv.bigtime.app

import org.json.JSONObject

/** Numeric order of the "n" field (lower first). */
class JsonChannelNumberAscending : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = a.optInt("n").compareTo(b.optInt("n"))
}
