/*
 * Persists and restores an in-memory catalogue of channels, groups, movies, shows with episodes,
 * and guide entries as gzip-compressed JSON. The whole catalogue lives in one Db snapshot held in
 * a volatile field. The two save functions write that snapshot as positional arrays, one file for
 * the lineup and one for the guide. loadCache parses the same layout back, drops stale guide
 * entries, and swaps in the new snapshot only once parsing finishes. Field order inside each array
 * is the format, so writer and reader must list values in exactly the same sequence.
 */
package tv.bigtime.app

import android.util.JsonReader
import android.util.JsonWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.net.URLDecoder
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object Engine {

    /**
     * loadCache replaces this whole rather than mutating it, and the volatile write lets other
     * threads see either the old snapshot or the fully built new one, never a partly filled one.
     */
    @Volatile private var db = Db()
    /**
     * Both save functions hold this lock, so a lineup write and a guide write never run at once
     * and never race on a temp file.
     */
    private val cacheLock = Any()

    /**
     * One episode of a show, written and read as a six-element array in constructor order: id, s,
     * e, t, x, url.
     */
    class Ep(val id: String, val s: Int, val e: Int, val t: String, val x: String, val url: String)

    /**
     * A named group with its count, stored as a two-element [name, count] array; count is written
     * as a long and read back with nextInt.
     */
    class Grp(val name: String, var count: Int)

    /**
     * Writes the lineup to a temp file first and renames it over the cache, so a
     * failed write leaves the previous cache intact. Once written, the legacy
     * cache file is removed.
     */
    private fun saveLineup(): Boolean = synchronized(cacheLock) {
        // Read once so every section of the file comes from the same snapshot, even if loadCache
        // swaps Engine.db during the write.
        val db = Engine.db
        val file = cacheFile()
        val tmp = File(file.path + ".tmp")
        try {
            // The rename below runs only after use closes this chain, which flushes the buffer and
            // writes the gzip trailer; renaming earlier could publish a truncated file.
            JsonWriter(OutputStreamWriter(GZIPOutputStream(FileOutputStream(tmp).buffered(65536)), Charsets.UTF_8)).use { w ->
                fun grps(key: String, list: List<Grp>) {
                    w.name(key).beginArray()
                    for (g in list) w.beginArray().value(g.name).value(g.count.toLong()).endArray()
                    w.endArray()
                }
                // Lenient mode lets the writer emit non-finite doubles, such as a NaN in a double
                // field, instead of throwing.
                w.isLenient = true
                w.beginObject()
                w.name("updatedAt").value(db.updatedAt)
                // Account data is a fixed three-value array of status string, expiry long and
                // maxConn, and loadCache reads it back in that order.
                w.name("acct").beginArray().value(db.acctStatus).value(db.acctExpires)
                    .value(db.maxConn.toLong()).endArray()
                grps("groups", db.groups)
                grps("movieCats", db.movieCats)
                grps("showCats", db.showCats)
                w.name("channels").beginArray()
                for (ch in db.channels) {
                    // Eight positional values; the last one, eid, is the one loadCache treats as
                    // optional.
                    w.beginArray().value(ch.id).value(ch.n.toLong()).value(ch.name).value(ch.g.toLong())
                        .value(ch.logo).value(ch.epg).value(ch.url).value(ch.eid)
                        .endArray()
                }
                w.endArray()
                w.name("movies").beginArray()
                for (vod in db.movies) {
                    w.beginArray().value(vod.id).value(vod.name).value(vod.c.toLong())
                        .value(vod.p).value(vod.r).value(vod.a).value(vod.y.toLong())
                        .value(vod.x).value(vod.url).endArray()
                }
                w.endArray()
                w.name("shows").beginArray()
                for (show in db.shows) {
                    // A show is ten scalar values followed by a nested array of its episodes, all
                    // inside one outer array, hence the two endArray calls after the episode loop.
                    w.beginArray().value(show.id).value(show.name).value(show.c.toLong())
                        .value(show.p).value(show.b).value(show.r).value(show.a)
                        .value(show.y.toLong()).value(show.g).value(show.d)
                    w.beginArray()
                    for (ep in show.eps) {
                        w.beginArray().value(ep.id).value(ep.s.toLong()).value(ep.e.toLong()).value(ep.t)
                            .value(ep.x).value(ep.url).endArray()
                    }
                    w.endArray()
                    w.endArray()
                }
                w.endArray()
                w.endObject()
            }
            tmp.renameTo(file)
            // Runs only if nothing above threw, so the legacy file is kept until a current-format
            // cache has been written.
            oldCacheFile().delete()
        } catch (e: Throwable) {
            // Any failure, including an Error, discards the partial temp file and leaves the
            // existing file untouched.
            tmp.delete()
        }
    }

    /** Writes the guide through a temp file that is renamed over the guide file. */
    private fun saveGuide(): Boolean = synchronized(cacheLock) {
        val db = Engine.db
        val file = guideFile()
        val tmp = File(file.path + ".tmp")
        try {
            JsonWriter(OutputStreamWriter(GZIPOutputStream(FileOutputStream(tmp).buffered(65536)), Charsets.UTF_8)).use { w ->
                w.isLenient = true
                w.beginObject()
                w.name("epgAt").value(db.epgAt)
                w.name("progs").beginObject()
                // Each map key becomes a JSON name holding that key's entries as seven-value
                // arrays: two longs, then five strings.
                for ((key, list) in db.progs) {
                    w.name(key).beginArray()
                    for (p in list) {
                        w.beginArray().value(p.s).value(p.e).value(p.t).value(p.sub)
                            .value(p.d).value(p.cat).value(p.ep).endArray()
                    }
                    w.endArray()
                }
                w.endObject()
                w.endObject()
            }
            tmp.renameTo(file)
        } catch (e: Throwable) {
            tmp.delete()
        }
    }

    private fun loadCache() {
        // cacheFile() may return the legacy file, which the equality check near the end relies on
        // to trigger a rewrite.
        val file = cacheFile().takeIf { it.exists() } ?: return
        val db = Db()
        // programmes that ended more than three hours ago are dropped
        val cutoff = System.currentTimeMillis() / 1000 - 10800
        val progs = HashMap<String, ArrayList<P>>()
        var epgAt = 0L
        var count = 0
        // There is no catch here: a malformed file throws out of loadCache before Engine.db is
        // assigned, so the current snapshot stays in place.
        JsonReader(GZIPInputStream(FileInputStream(file).buffered(65536)).reader(Charsets.UTF_8)).use { r ->
            fun grps(list: ArrayList<Grp>) {
                r.beginArray()
                while (r.hasNext()) {
                    r.beginArray()
                    list.add(Grp(r.nextString(), r.nextInt()))
                    r.endArray()
                }
                r.endArray()
            }
            r.beginObject()
            // Sections are dispatched by name, so they may come in any order; unknown keys are
            // skipped, and epgAt and progs are accepted whenever the file being read holds them.
            while (r.hasNext()) {
                when (r.nextName()) {
                    "updatedAt" -> db.updatedAt = r.nextLong()
                    "acct" -> {
                        r.beginArray()
                        db.acctStatus = r.nextString()
                        db.acctExpires = r.nextLong()
                        db.maxConn = r.nextInt()
                        r.endArray()
                    }
                    "groups" -> grps(db.groups)
                    "movieCats" -> grps(db.movieCats)
                    "showCats" -> grps(db.showCats)
                    "epgAt" -> epgAt = r.nextLong()
                    "movies" -> {
                        r.beginArray()
                        while (r.hasNext()) {
                            r.beginArray()
                            db.movies.add(Vod(r.nextString(), r.nextString(), r.nextInt(), r.nextString(),
                                r.nextDouble(), r.nextLong(), r.nextInt(), r.nextString(), r.nextString()))
                            r.endArray()
                        }
                        r.endArray()
                    }
                    "progs" -> {
                        r.beginObject()
                        while (r.hasNext()) {
                            val id = r.nextName()
                            val list = ArrayList<P>()
                            r.beginArray()
                            while (r.hasNext()) {
                                r.beginArray()
                                val p = P(r.nextLong(), r.nextLong(), r.nextString(), r.nextString(),
                                    r.nextString(), r.nextString(), r.nextString())
                                r.endArray()
                                // Expired entries are still read fully so the reader stays aligned
                                // on the next array.
                                if (p.e > cutoff) list.add(p)
                            }
                            r.endArray()
                            // Keys whose entries all expired are left out, so count sums only
                            // surviving entries.
                            if (list.isNotEmpty()) {
                                progs[id] = list
                                count += list.size
                            }
                        }
                        r.endObject()
                    }
                    "shows" -> {
                        r.beginArray()
                        while (r.hasNext()) {
                            r.beginArray()
                            val show = Show(r.nextString(), r.nextString(), r.nextInt(), r.nextString(),
                                r.nextString(), r.nextDouble(), r.nextLong(), r.nextInt(), r.nextString(),
                                r.nextString())
                            r.beginArray()
                            while (r.hasNext()) {
                                r.beginArray()
                                show.eps.add(Ep(r.nextString(), r.nextInt(), r.nextInt(), r.nextString(),
                                    r.nextString(), r.nextString()))
                                r.endArray()
                            }
                            r.endArray()
                            r.endArray()
                            db.shows.add(show)
                        }
                        r.endArray()
                    }
                    "channels" -> {
                        r.beginArray()
                        while (r.hasNext()) {
                            r.beginArray()
                            val ch = Ch(r.nextString(), r.nextInt(), r.nextString(), r.nextInt(),
                                r.nextString(), r.nextBoolean(), r.nextString())
                            // the guide id is optional; any further fields are ignored
                            if (r.hasNext()) ch.eid = r.nextString()
                            // Skipping extra trailing values lets a row with more than eight
                            // fields still load.
                            while (r.hasNext()) r.skipValue()
                            r.endArray()
                            db.channels.add(ch)
                        }
                        r.endArray()
                    }
                    else -> r.skipValue()
                }
            }
            r.endObject()
        }
        // Guide data and per-channel epg flags are replaced only when at least one entry survived;
        // otherwise the flags keep the values stored in the file.
        if (progs.isNotEmpty()) {
            db.progs = progs
            db.epgAt = epgAt
            db.programmes = count
            // A channel is flagged only when its id maps to a non-empty list, which after the
            // filtering above means any key present in progs.
            for (ch in db.channels) ch.epg = progs[ch.id]?.isNotEmpty() == true
        }
        // Called before publishing, so the new snapshot is complete by the time Engine.db points
        // at it.
        db.index()
        Engine.db = db
        // loaded from the legacy file: rewrite it in the current format
        if (file == oldCacheFile()) Bg.slow.execute {
            saveLineup()
            // Checks the snapshot that is current when the task runs, not the local one built
            // above.
            if (Engine.db.progs.isNotEmpty()) saveGuide()
        }
        if (db.movies.isNotEmpty() || db.shows.isNotEmpty()) Bg.slow.execute {
            try {
                // Failures are swallowed so they never escape the background task.
                warmHeroes()
            } catch (e: Throwable) {
            }
        }
    }

    /** Query parameters of a path, URL-decoded, in their order of appearance. */
    private fun q(path: String): Map<String, String> {
        // Everything after the first '?' is the query, and a path without one yields an empty map.
        val i = path.indexOf('?')
        if (i < 0) return emptyMap()
        // Example: "a?x=1&y=b%20c+d&&z" gives x to "1", y to "b c d" and z to ""; empty segments
        // are dropped, and a repeated key keeps its last value in its first position.
        return path.substring(i + 1).split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    }
}
