/*
 * Turns a saved ZIP code into current weather and a short list of day cards. The ZIP comes from
 * preferences and is converted to coordinates through a gzipped asset table, so init must run
 * first to give access to the assets. refresh chains three HTTP requests through the private get
 * helper, builds a Now and stores it in the volatile now field; chip only reads that cache. Setting
 * zip clears now and error so the next refresh and chip start over.
 */
package tv.bigtime.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/** Current weather and a week of day cards for a US ZIP code, from
 *  api.weather.gov, which needs no key. */
object Weather {
    /**
     * Set by init; using locate or refresh before init throws because the lateinit field is unset.
     */
    private lateinit var app: Context

    fun init(ctx: Context) { app = ctx.applicationContext }

    var zip: String get() = Proxy.prefs.getString("weatherZip", "") ?: ""
        set(v) {
        Proxy.prefs.edit().putString("weatherZip", v).apply()
        // Dropping the cached weather makes the next refresh fetch for the new ZIP even within 15
        // minutes.
        now = null
        error = ""
    }

    /** Latitude/longitude for 5 digits, looked up in the bundled gzipped ZIP
     *  table ("zip,lat,lon" per line); null when the ZIP isn't in it or the
     *  table can't be read. */
    fun locate(z: String): Pair<Double, Double>? {
        // Input must be exactly five digits, so "1234" or "12345-6789" return null without opening
        // the asset.
        if (!z.matches(Regex("^\\d{5}$"))) return null
        return try {
            app.assets.open("us-zips.dat").use { raw ->
                GZIPInputStream(raw).bufferedReader().useLines { lines ->
                    for (ln in lines) {
                        // The trailing comma keeps the match to the whole first field, and the
                        // first matching line wins.
                        if (ln.startsWith("$z,")) {
                            val p = ln.split(',')
                            // Returning from inside the inline use and useLines lambdas still
                            // closes both streams.
                            return Pair(p[1].toDouble(), p[2].toDouble())
                        }
                    }
                }
            }
            null
        } catch (e: Exception) { null }
    }

    /**
     * Timeouts are in milliseconds, and any status other than 200 throws with the code in the
     * message.
     */
    private fun get(url: String): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 15_000
        c.setRequestProperty("User-Agent", "BigTimeTV/2 (https://support.example)")
        c.setRequestProperty("Accept", "application/geo+json")
        if (c.responseCode != 200) { c.disconnect(); throw Exception("the weather service answered ${c.responseCode}") }
        return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    /** Now + up to seven day cards, fetched from the National Weather Service
     *  and cached for 15 minutes unless forced. /points gives the place name
     *  and the forecast URLs for the ZIP's coordinates; the hourly forecast
     *  supplies the current conditions and the daily forecast the cards. */
    fun refresh(force: Boolean = false): Now {
        val cached = now
        // 15 × 60,000 = 900,000 ms, so a result cached at 12:00 is reused until 12:15.
        if (!force && cached != null && System.currentTimeMillis() - cached.at < 15 * 60_000)
            return cached
        val z = zip
        // These two throws come before the try, so they leave error unchanged.
        if (z.isEmpty()) throw Exception("Add your ZIP code in Settings → Weather.")
        val (lat, lon) = locate(z) ?: throw Exception("$z isn't a US ZIP code we know.")
        try {
            // Locale.US forces a dot decimal separator, so a latitude of 40.71278 becomes
            // "40.7128".
            val pts = get("https://api.weather.gov/points/" + "%.4f,%.4f".format(Locale.US, lat, lon))
                .getJSONObject("properties")
            val where = pts.optJSONObject("relativeLocation")?.optJSONObject("properties")
            val place = if (where != null) "${where.optString("city")}, ${where.optString("state")}" else z
            val hours = get(pts.getString("forecastHourly"))
                .getJSONObject("properties").getJSONArray("periods")
            // The first hourly period gives the current conditions, and an empty array throws,
            // which the catch below handles.
            val cur = hours.getJSONObject(0)
            val periods = get(pts.getString("forecast"))
                .getJSONObject("properties").getJSONArray("periods")
            // A daytime period makes a card with its high and the following
            // night's low; a night period on its own makes a card with only a
            // low. Each card keeps the period's chance of precipitation.
            val days = mutableListOf<Day>()
            var i = 0
            // For periods [Tonight, Monday, Monday Night, …], the loop makes "Tonight" with only a
            // low, then "Mon" with both temperatures, and stops at seven cards.
            while (i < periods.length() && days.size < 7) {
                val p = periods.getJSONObject(i)
                val pop = p.optJSONObject("probabilityOfPrecipitation")
                    ?.let { if (it.isNull("value")) null else it.optInt("value") }
                if (p.optBoolean("isDaytime")) {
                    val night = if (i + 1 < periods.length()) periods.getJSONObject(i + 1) else null
                    val name = if (days.isEmpty()) "Today" else p.optString("name").take(3)
                    days += Day(name, p.optInt("temperature"), night?.optInt("temperature"),
                        p.optString("shortForecast"), pop)
                    i += 2
                } else {
                    val name = if (days.isEmpty()) "Tonight" else p.optString("name").take(3)
                    days += Day(name, null, p.optInt("temperature"), p.optString("shortForecast"), pop)
                    i += 1
                }
            }
            val today = periods.getJSONObject(0)
            now = Now(place, cur.optInt("temperature"), cur.optString("shortForecast"),
                today.optString("detailedForecast"), days, System.currentTimeMillis())
            error = ""
            return now!!
        } catch (e: Exception) {
            // A missing exception message is shown as "no connection", and the same text is
            // rethrown to the caller.
            error = "Weather isn't available right now (${e.message ?: "no connection"})."
            throw Exception(error)
        }
    }

    fun icon(text: String): String {
        val t = text.lowercase(Locale.ROOT)
        // Order matters: "Partly Sunny" stops at ⛅ before the sunny test, and "Mostly Clear" never
        // reaches 🌙.
        return when {
            "thunder" in t -> "⛈"
            "snow" in t || "flurr" in t || "sleet" in t -> "🌨"
            "rain" in t || "shower" in t || "drizzle" in t -> "🌧"
            "fog" in t || "haze" in t || "smoke" in t -> "🌫"
            "partly" in t || "mostly sunny" in t || "mostly clear" in t -> "⛅"
            "cloud" in t || "overcast" in t -> "☁"
            "sunny" in t -> "☀"
            "clear" in t -> "🌙"
            "wind" in t || "breez" in t -> "💨"
            else -> "🌡"
        }
    }

    /** Chip label: icon + temp from the cached weather; never fetches. */
    fun chip(): String {
        // With no ZIP set it shows a bare icon; with a ZIP but nothing fetched yet it adds an
        // ellipsis.
        val n = now ?: return if (zip.isEmpty()) "☀" else "☀ …"
        return icon(n.text) + " " + n.temp + "°"
    }

    /**
     * hi is null for a night-only card, lo is null when no period follows, and rain is a
     * percentage or null.
     */
    class Day(val name: String, val hi: Int?, val lo: Int?, val text: String, val rain: Int?)
    class Now(val place: String, val temp: Int, val text: String, val detail: String,
        val days: List<Day>, val at: Long)

    /**
     * Volatile so other threads read the latest result, and only this object can assign it.
     */
    @Volatile var now: Now? = null; private set
    @Volatile var error = ""; private set
}
