/*
 * Streams remote JSON arrays and XMLTV guides into compact in-memory data. readArray walks a JSON
 * array one object at a time, flattening each object to string fields for a callback. parseXmltv
 * makes a single pull pass over an XMLTV feed: channel elements record display names, and each
 * programme is matched to tracked ids by epg id or by display name, filtered to a time window,
 * interned and grouped per id. Each group is then sorted and its overlaps are removed. Name
 * matching works only for channel elements that come before their programmes, because the match
 * for each channel is cached on first use.
 */
package tv.bigtime.app

import android.util.JsonReader
import android.util.JsonToken
import kotlin.text.Charsets
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object Engine {

    // Read a JSON array of objects, handing each to `each` as a map of
    // its scalar fields. Streaming: one object alive at a time; the same
    // map is cleared and reused for every object
    private inline fun readArray(url: String, timeout: Int,
                                 crossinline each: (Map<String, String>) -> Unit) {
        // The stream is closed by use even on the early return, since readArray and use are both
        // inline.
        openStream(url, timeout).use { ins ->
            val r = JsonReader(ins.reader(Charsets.UTF_8))
            // Lenient mode accepts JSON that a strict reader would reject, such as unquoted names.
            r.isLenient = true
            // a document that is not an array (e.g. an error object)
            // degrades to "nothing parsed"
            if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return }
            r.beginArray()
            // The callback must copy anything it keeps, because the next object clears this map.
            val obj = HashMap<String, String>()
            while (r.hasNext()) {
                // Numbers, strings or nested arrays at the top level are skipped, so only objects
                // reach the callback.
                if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                obj.clear()
                r.beginObject()
                while (r.hasNext()) {
                    val k = r.nextName()
                    // Null and nested object values are skipped, so their keys stay absent; when a
                    // key repeats, the later scalar value wins.
                    when (r.peek()) {
                        // A number is stored as its text from the document, not as a parsed
                        // number.
                        JsonToken.STRING, JsonToken.NUMBER -> obj[k] = r.nextString()
                        JsonToken.BOOLEAN -> obj[k] = r.nextBoolean().toString()
                        // an array field keeps its first string element;
                        // an array without one leaves the key unmapped
                        JsonToken.BEGIN_ARRAY -> {
                            r.beginArray()
                            var first = ""
                            while (r.hasNext()) {
                                // An empty string does not count as found, so ["", "a"] maps the
                                // key to "a".
                                if (first.isEmpty()
                                        && r.peek() == JsonToken.STRING) first = r.nextString()
                                else r.skipValue()
                            }
                            r.endArray()
                            if (first.isNotEmpty()) obj[k] = first
                        }
                        else -> r.skipValue()
                    }
                }
                r.endObject()
                // The callback runs only after the object's closing brace has been consumed.
                each(obj)
            }
            r.endArray()
        }
    }

    // Stream the xmltv once, keeping only programmes of the
    // tracked channels and only the next `hours` (plus a 3h margin)
    private fun parseXmltv(url: String, epgIds: Map<String, ArrayList<String>>, byName: Map<String, ArrayList<String>>,
                           hours: Int, keepDesc: Boolean):
    Pair<HashMap<String, ArrayList<P>>, Int> {
        val now = System.currentTimeMillis() / 1000
        // 3h backward margin: programmes that ended up to 3h before now
        // are kept too, so one already running at the window start is held
        val from = now - 3L * 3600
        // For example, with hours = 24 the window runs from now - 10800 to now + 86400, and a
        // programme is kept if any part of it falls inside.
        val to = now + hours.toLong() * 3600
        // xmltv channel id -> display name, used to match channels by name
        val chanNames = HashMap<String, String>()
        // Maps each tracked id to its programmes; one P object is shared by every id of the same
        // feed channel.
        val out = HashMap<String, ArrayList<P>>()
        // shared result for programme channels that match no tracked id
        val noIds = ArrayList<String>(0)
        var insideProgramme = false
        var insideChannel = false
        var current = ""
        // Name of the element opened most recently, reset to "" at every end tag, so whitespace
        // between closing tags is never appended.
        var tag = ""
        var start = 0L
        var stop = 0L
        var kept = 0
        // These builders are reused for every programme and cleared when a tracked programme
        // opens.
        var title = StringBuilder()
        var sub = StringBuilder()
        var desc = StringBuilder()
        var channelName = StringBuilder()
        var cat = StringBuilder()
        var ep = StringBuilder()
        // The tracked ids of the programme currently open; it stays valid until that programme's
        // end tag.
        var inside: ArrayList<String> = noIds
        // temporary intern pool: each distinct string is kept once;
        // cleared right after parsing
        val pin = HashMap<String, String>()
        // programme channel -> tracked ids, memoized per distinct
        // channel of this feed
        val idsOf = HashMap<String, ArrayList<String>>()
        openStream(url, 600 * 1000).use { ins ->
            val xp = XmlPullParserFactory.newInstance()
            xp.isNamespaceAware = false
            val x = xp.newPullParser()
            // relaxed mode tolerates slightly malformed feeds; a parser
            // without the feature is used as it is
            try { x.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true) } catch (e: Exception) {}
            x.setInput(ins.reader(Charsets.UTF_8))
            // a malformed feed ends the parse: it throws only if nothing
            // was kept, otherwise the programmes read so far are returned
            try {
                var t = x.eventType
                while (t != XmlPullParser.END_DOCUMENT) {
                    when (t) {
                        XmlPullParser.START_TAG -> {
                            // This is set for child elements such as title too, which lets the
                            // TEXT branch route text by element name.
                            tag = x.name
                            when (tag) {
                                "channel" -> {
                                    insideChannel = true
                                    current = x.getAttributeValue(null, "id") ?: ""
                                    channelName.setLength(0)
                                }
                                "programme" -> {
                                    val id = x.getAttributeValue(null, "channel") ?: ""
                                    inside = parseXmltvIdsOf(idsOf, epgIds, chanNames, noIds, byName, id)
                                    // skipTag consumes the whole untracked programme, so none of
                                    // its child text reaches the TEXT branch.
                                    if (inside.isEmpty()) { skipTag(x); tag = "" }
                                    else {
                                        val s = xmltvTime(x.getAttributeValue(null, "start"))
                                        val e = xmltvTime(x.getAttributeValue(null, "stop"))
                                        title.setLength(0); sub.setLength(0); desc.setLength(0)
                                        cat.setLength(0); ep.setLength(0)
                                        // The programme is dropped if its start does not parse,
                                        // its stop is not after its start, it ended before the
                                        // window or it starts after it; with from = 989200, one
                                        // stopping at 989000 is skipped.
                                        if (s == 0L || e <= s || e < from || s > to) {
                                            skipTag(x); insideProgramme = false; tag = ""
                                        } else { start = s; stop = e; insideProgramme = true }
                                    }
                                }
                            }
                        }
                        XmlPullParser.TEXT -> {
                            val text = x.text
                            if (insideProgramme) when (tag) {
                                "title" -> if (title.isEmpty()) title.append(text)
                                "sub-title" -> if (sub.isEmpty()) sub.append(text)
                                "desc" -> if (keepDesc && desc.length < 300) desc.append(text)
                                "category" -> if (cat.isEmpty()) cat.append(text)
                                "episode-num" -> if (ep.isEmpty()) ep.append(text)
                            } else if (insideChannel && tag == "display-name"
                                    && channelName.isEmpty()) channelName.append(text)
                        }
                        XmlPullParser.END_TAG -> {
                            when (x.name) {
                                "channel" -> {
                                    if (current.isNotEmpty())
                                        chanNames[current] = channelName.toString().trim()
                                    insideChannel = false
                                }
                                "programme" -> if (insideProgramme) {
                                    // A programme without a title is dropped even if its other
                                    // fields are filled.
                                    val tt = title.toString().trim()
                                    if (tt.isNotEmpty()) {
                                        // titles, sub-titles, descriptions and categories
                                        // repeat heavily per channel; intern them
                                        val p = P(start, stop, parseXmltvPin(pin, tt),
                                            parseXmltvPin(pin, sub.toString().trim()),
                                            parseXmltvPin(pin, desc.toString().trim().take(300)),
                                            parseXmltvPin(pin, cat.toString().trim()), ep.toString().trim())
                                        // kept counts assignments of programmes to ids, so one
                                        // programme on two tracked ids counts twice.
                                        for (cid in inside) {
                                            out.getOrPut(cid) { ArrayList() }.add(p)
                                            kept++
                                        }
                                    }
                                    insideProgramme = false
                                }
                            }
                            tag = ""
                        }
                    }
                    t = x.next()
                }
            } catch (e: Exception) {
                // The exception is swallowed once anything was kept, so a truncated feed still
                // gives partial results.
                if (kept == 0) throw e
            }
        }
        // the intern pool is only needed while parsing
        pin.clear()
        // per channel: sort by start, drop a later programme with the same
        // start, and cut an overlapping programme short at the next start
        for (list in out.values) {
            // sortBy is stable, so among programmes with equal starts the one read first stays
            // first.
            if (list.size > 1) list.sortBy { it.s }
            var i = 1
            while (i < list.size) {
                val prev = list[i - 1]; val cur = list[i]
                // Example: prev 100–200 and cur 150–250 shortens prev to 100–150. i does not
                // advance, so cur is checked again against the shortened prev, and the check then
                // passes.
                if (cur.s < prev.e) {
                    // With equal starts, the later programme is removed and the next one is
                    // compared with the same prev.
                    if (cur.s == prev.s) list.removeAt(i)
                    else {
                        list[i - 1] = P(prev.s, cur.s, prev.t,
                            prev.sub, prev.d, prev.cat, prev.ep)
                    }
                } else i++
            }
        }
        // kept is counted before duplicates are removed, so it can exceed the number of stored
        // programmes.
        return out to kept
    }

    private fun parseXmltvIdsOf(cache: HashMap<String, ArrayList<String>>,
                                byEpgId: Map<String, ArrayList<String>>,
                                names: HashMap<String, String>,
                                fallback: ArrayList<String>,
                                byName: Map<String, ArrayList<String>>,
                                channelId: String): ArrayList<String> = cache.getOrPut(channelId) {
        // The epg id is tried lowercased first, then the feed's display name normalized by
        // normName; a miss is cached as the fallback and stays cached for this parse.
        byEpgId[channelId.lowercase()]
            ?: names[channelId]?.let { byName[normName(it)] }
            ?: fallback
    }

    // the FIRST occurrence is its own canonical string;
    // shared by every later one, reference held by the index
    private fun parseXmltvPin(pin: HashMap<String, String>, s: String): String =
        if (s.isEmpty()) s else pin.getOrPut(s) { s }

    /**
     * Called just after a START_TAG, this consumes events until the matching END_TAG. It stops
     * early at END_DOCUMENT.
     */
    private fun skipTag(x: XmlPullParser) {
        var depth = 1
        while (depth > 0) {
            val next = x.next()
            if (next == XmlPullParser.END_DOCUMENT) break
            when (next) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }

    // xmltv timestamp (date, time, optional seconds and +/-HHMM offset)
    // -> epoch seconds; 0 when it does not match
    private fun xmltvTime(s: String?): Long {
        // find searches anywhere in the trimmed text rather than requiring a full match; null
        // input becomes "" and gives 0.
        val m = RX_XMLTV_TIME.find((s ?: "").trim()) ?: return 0L
        // The fields are read as UTC wall time, and clear() zeroes the milliseconds and any
        // leftover fields.
        val c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(m.groupValues[1].toInt(), m.groupValues[2].toInt() - 1, m.groupValues[3].toInt(),
            m.groupValues[4].toInt(), m.groupValues[5].toInt(),
            m.groupValues[6].ifEmpty { "0" }.toInt())
        var ts = c.timeInMillis / 1000
        if (m.groupValues[7].isNotEmpty()) {
            val sign = if (m.groupValues[7][0] == '-') -1 else 1
            // The offset is converted to minutes, so "+0130" gives 90 and 5400 seconds are
            // subtracted; 12:00 at +0200 becomes 10:00 UTC.
            val off = m.groupValues[7].substring(1, 3).toInt() * 60 + m.groupValues[7].substring(3, 5).toInt()
            ts -= sign * off * 60L
        }
        return ts
    }

}
