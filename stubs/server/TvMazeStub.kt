// Stand-in for the TVMaze API (api.tvmaze.com), not the real one: /search/shows and /shows/{id}/images,
// answered from stubs/data/tvmaze/shows.json; images point at static.tvmaze.com (ImageStub).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers show searches and image lists from one fixed data file, scoring each name by the query
 * words it shares. Unlike TVMaze, where each show carries its own type and language, every show
 * here comes back as Scripted and in English. Image heights are computed from the width, at 2:3
 * for posters and 16:9 for every other type.
 */
class TvMazeStub : HttpHandler {
    private val shows = JSONArray(dataFile("tvmaze/shows.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val notFound = """{"name":"Not Found","message":"","code":0,"status":404}"""

    override fun handle(x: HttpExchange) {
        val p = x.path()
        val img = Regex("/shows/(\\d+)/images").matchEntire(p)
        when {
            p == "/search/shows" -> {
                val q = words(x.query()["q"] ?: "")
                if (q.isEmpty()) return x.send(400, """{"name":"Bad Request","message":"Missing required parameters: q","status":400}""")
                // score: share of the query's words in the name, an exact name scoring highest
                val hits = shows.map { s ->
                    val n = words(s.getString("name"))
                    s to if (n == q) 1.0 else q.count { it in n } * 0.8 / maxOf(q.size, n.size)
                }.filter { it.second > 0 }.sortedByDescending { it.second }
                x.send(200, JSONArray(hits.map { (s, sc) -> JSONObject().put("score", sc).put("show", show(s)) }).toString())
            }
            img != null -> {
                val s = shows.firstOrNull { it.getInt("id") == img.groupValues[1].toInt() } ?: return x.send(404, notFound)
                val list = s.getJSONArray("images")
                x.send(200, JSONArray((0 until list.length()).map { i ->
                    val o = list.getJSONObject(i)
                    JSONObject().put("id", s.getInt("id") * 100 + i).put("type", o.getString("type")).put("main", o.optBoolean("main"))
                        .put("resolutions", JSONObject().put("original", JSONObject().put("url", url(s, o.getString("type"), i))
                            .put("width", o.getInt("width")).put("height", o.getInt("width") * (if (o.getString("type") == "poster") 3 else 9) / (if (o.getString("type") == "poster") 2 else 16))))
                }).toString())
            }
            else -> x.send(404, notFound)
        }
    }

    private fun words(s: String) = s.replace('+', ' ').lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

    private fun url(s: JSONObject, type: String, i: Int) =
        "https://static.tvmaze.com/uploads/images/original_untouched/${s.getInt("id") / 100}/$type-${s.getInt("id")}-$i.png"

    private fun show(s: JSONObject): JSONObject {
        val id = s.getInt("id")
        val list = s.getJSONArray("images")
        val poster = (0 until list.length()).firstOrNull { list.getJSONObject(it).getString("type") == "poster" }
        fun named(k: String) = if (s.isNull(k)) JSONObject.NULL else JSONObject().put("name", s.getString(k))
        return JSONObject().put("id", id).put("url", "https://www.tvmaze.com/shows/$id").put("name", s.getString("name"))
            .put("type", "Scripted").put("language", "English").put("genres", s.getJSONArray("genres"))
            .put("premiered", s.opt("premiered")).put("officialSite", s.opt("officialSite"))
            .put("rating", JSONObject().put("average", s.opt("rating")))
            .put("network", named("network")).put("webChannel", named("webChannel"))
            .put("image", if (poster == null) JSONObject.NULL else JSONObject().put("medium", url(s, "poster", poster)).put("original", url(s, "poster", poster)))
            .put("summary", s.opt("summary"))
    }
}
