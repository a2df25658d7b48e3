/*
 * Example: n values 5, 0 and 12 sort as 5, 12, 0, and a real 999 ties with missing ones.
 */
package tv.bigtime.app

import org.json.JSONObject

/** Numeric order of the "n" field, with a missing or zero "n" sorted as 999. */
class JsonChannelNumberZeroLast : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        fun k(o: JSONObject): Int { val n = o.optInt("n"); return if (n == 0) 999 else n }
        return k(a).compareTo(k(b))
    }
}
