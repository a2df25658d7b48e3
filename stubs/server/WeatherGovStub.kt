// Stand-in for the US National Weather Service API (api.weather.gov), not the real one: /points/{lat},{lon}
// and /gridpoints/{office}/{x},{y}/forecast[/hourly], computed from stubs/data/weather/places.json and the clock.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.PI

class WeatherGovStub : HttpHandler {
    private val places = JSONArray(dataFile("weather/places.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    override fun handle(x: HttpExchange) {
        val p = x.path()
        val site = "https://" + x.httpContext.path.removePrefix("/h/").trimEnd('/')
        val pt = Regex("/points/(-?[\\d.]+),(-?[\\d.]+)").matchEntire(p)
        val grid = Regex("/gridpoints/(\\w+)/(\\d+),(\\d+)/forecast(/hourly)?").matchEntire(p)
        when {
            pt != null -> {
                // The real service maps any point it covers to a grid cell; this stub answers only
                // points whose latitude and longitude gaps sum to under one degree from a listed
                // place, and every other point gets the 404 problem below.
                val (lat, lon) = pt.groupValues.drop(1).map { it.toDouble() }
                // the nearest place within a degree; elsewhere there is no data
                val pl = places.minByOrNull { abs(it.getDouble("lat") - lat) + abs(it.getDouble("lon") - lon) }
                    ?.takeIf { abs(it.getDouble("lat") - lat) + abs(it.getDouble("lon") - lon) < 1.0 }
                    ?: return problem(x, "Data Unavailable For Requested Point", "No forecast data for $lat,$lon.")
                val g = "$site/gridpoints/${pl.getString("office")}/${pl.getInt("x")},${pl.getInt("y")}"
                x.send(200, JSONObject().put("id", "$site/points/$lat,$lon").put("type", "Feature").put("properties", JSONObject()
                    .put("gridId", pl.getString("office")).put("gridX", pl.getInt("x")).put("gridY", pl.getInt("y"))
                    .put("forecast", "$g/forecast").put("forecastHourly", "$g/forecast/hourly").put("timeZone", pl.getString("tz"))
                    .put("relativeLocation", JSONObject().put("type", "Feature").put("properties",
                        JSONObject().put("city", pl.getString("city")).put("state", pl.getString("state"))))).toString(), "application/geo+json")
            }
            grid != null -> {
                val (office, gx, gy) = grid.groupValues.drop(1)
                val pl = places.firstOrNull { it.getString("office") == office && it.getInt("x") == gx.toInt() && it.getInt("y") == gy.toInt() }
                    ?: return problem(x, "Not Found", "Unknown grid point $office/$gx,$gy.")
                val periods = if (grid.groupValues[4].isEmpty()) daily(pl) else hourly(pl)
                x.send(200, JSONObject().put("type", "Feature").put("properties", JSONObject().put("units", "us")
                    .put("generatedAt", ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(iso)).put("periods", periods)).toString(), "application/geo+json")
            }
            else -> problem(x, "Not Found", "'$p' is not a valid resource path.")
        }
    }

    private fun problem(x: HttpExchange, title: String, detail: String) =
        x.send(404, JSONObject().put("type", "https://api.weather.gov/problems/NotFound").put("title", title)
            .put("status", 404).put("detail", detail).toString(), "application/problem+json")

    private fun JSONObject.at(k: String, day: Int) = getJSONArray(k).let { it.get(day % it.length()) }

    /**
     * Wind speed and direction here only cycle with the period number, and the forecast text is
     * built from the same fields, unlike the real service, whose values come from its forecast
     * data.
     */
    private fun period(n: Int, name: String, from: ZonedDateTime, to: ZonedDateTime, day: Boolean, t: Int, rain: Int, sky: String) =
        JSONObject().put("number", n).put("name", name).put("startTime", from.format(iso)).put("endTime", to.format(iso))
            .put("isDaytime", day).put("temperature", t).put("temperatureUnit", "F")
            .put("probabilityOfPrecipitation", JSONObject().put("unitCode", "wmoUnit:percent").put("value", if (rain == 0) JSONObject.NULL else rain))
            .put("windSpeed", "${5 + n % 4 * 3} mph").put("windDirection", listOf("N", "SW", "W", "NE")[n % 4]).put("shortForecast", sky)
            .put("detailedForecast", "$sky, with a ${if (day) "high near" else "low around"} $t." +
                if (rain > 0) " Chance of precipitation is $rain%." else "")

    // Day and night periods from now: days run 6:00 to 18:00 local time, day 0 is today.
    private fun daily(pl: JSONObject): JSONArray {
        val now = ZonedDateTime.now(ZoneId.of(pl.getString("tz"))).truncatedTo(ChronoUnit.HOURS)
        val today = now.truncatedTo(ChronoUnit.DAYS)
        val out = JSONArray()
        var start = now
        var k = if (now.hour in 6..17) 0 else if (now.hour < 6) -1 else 1  // -1: the night before today
        while (out.length() < 14) {
            val day = k % 2 == 0
            val d = Math.floorDiv(k, 2)
            val end = today.plusDays(d.toLong()).plusHours(if (day) 18 else 30)
            val date = today.plusDays(d.toLong())
            val name = when {
                d == 0 -> if (day) "Today" else "Tonight"
                d < 0 -> "Overnight"
                else -> date.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() } + if (day) "" else " Night"
            }
            val di = maxOf(d, 0)
            out.put(period(out.length() + 1, name, start, end, day, (pl.at(if (day) "high" else "low", di) as Int),
                pl.at("rain", di) as Int, pl.at("sky", di) as String))
            start = end; k++
        }
        return out
    }

    // 48 hourly periods from this hour, temperature swinging between the day's low (5:00) and high (15:00).
    private fun hourly(pl: JSONObject): JSONArray {
        val now = ZonedDateTime.now(ZoneId.of(pl.getString("tz"))).truncatedTo(ChronoUnit.HOURS)
        val first = now.toLocalDate()
        // The real hourly forecast covers about a week of hours; this stub returns only 48.
        return JSONArray((0 until 48).map { i ->
            val t = now.plusHours(i.toLong())
            val d = ChronoUnit.DAYS.between(first, t.toLocalDate()).toInt()
            val hi = pl.at("high", d) as Int; val lo = pl.at("low", d) as Int
            val temp = lo + ((hi - lo) * (1 - cos((t.hour - 5).coerceIn(0, 10) * PI / 10)) / 2).toInt() -
                (if (t.hour > 15) (hi - lo) * (t.hour - 15) / 14 else 0)
            period(i + 1, "", t, t.plusHours(1), t.hour in 6..17, temp, pl.at("rain", d) as Int, pl.at("sky", d) as String)
        })
    }
}
