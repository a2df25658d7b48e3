/*
 * Formats epoch seconds for display: clock times, ranges, remaining minutes, durations and day
 * labels. init must run before t or range because time is lateinit, and it empties the cache built
 * with the previous format. t memoises results in a bounded, access-ordered map guarded by its own
 * lock.
 */
package tv.bigtime.app

import android.content.Context
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap

/** Time formatting in the device's time format. [init] reloads the format and clears the cache. */
object Fmt {

    lateinit var time: DateFormat

    fun init(ctx: Context) {
        time = android.text.format.DateFormat.getTimeFormat(ctx)
        // Without this, strings cached in the old 12/24h form would keep being returned.
        synchronized(tc) { tc.clear() }
    }

    // Access-ordered cache of formatted times, capped at 600 entries.
    private val tc = object : LinkedHashMap<Long, String>(256, 0.75f, true) {
        // Evicts the least recently accessed entry once size passes 600.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<Long, String>?) = size > 600
    }

    /** [sec] as a time in the device's preferred 12/24h form. */
    fun t(sec: Long): String =
        synchronized(tc) { tc[sec] } ?: time.format(Date(1000 * sec)).also { synchronized(tc) { tc[sec] = it } }

    /** "20:00 – 21:00" style range, both ends in the device format. */
    fun range(p: Prog): String = t(p.start) + " – " + t(p.end)
    fun range(a: Long, b: Long): String = t(a) + " – " + t(b)

    fun nowSec(): Long = System.currentTimeMillis() / 1000

    /** Remaining time of [p], recomputed from the wall clock each call. */
    fun left(p: Prog): String {
        // Integer division truncates: 90 seconds left gives 1 min, 59 seconds gives 0 and so
        // "ending".
        val m = ((p.end - nowSec()) / 60).toInt()
        if (m <= 0) return "ending"
        return if (m < 60) "$m min left" else "${m / 60} h ${m % 60} min left"
    }

    fun hms(s: Long): String {
        val h = s / 3600; val m = s / 60 % 60; val ss = s % 60
        // Example: 3725 gives "1:02:05", and 125 gives "2:05" because zero hours are dropped.
        return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
    }

    /** Today / Tomorrow / weekday name. */
    fun day(sec: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = sec * 1000 }
        val today = Calendar.getInstance()
        // Example: in the same year, day 100 against today's day 99 gives 1, so "Tomorrow".
        val dayDiff = (cal.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * today.getActualMaximum(Calendar.DAY_OF_YEAR) +
            cal.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR)
        return when (dayDiff) {
            0 -> "Today"
            1 -> "Tomorrow"
            else -> SimpleDateFormat("EEEE").format(Date(sec * 1000))
        }
    }
}
