// Stand-in for the iptv-org public API (iptv-org.github.io /api/channels.json and /api/logos.json), not the
// real one: both feeds built from stubs/data/iptvorg/channels.csv; logos point at upload.wikimedia.org (ImageStub).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

class IptvOrgStub : HttpHandler {
    // id,name,alt_names (;-separated),country,nsfw (0/1),logo width
    private val rows = dataFile("iptvorg/channels.csv").readLines().drop(1).filter { it.isNotBlank() }.map { it.split(',') }

    private fun logo(id: String) = "https://upload.wikimedia.org/iptv-org/${id.lowercase().replace('.', '_')}.png"

    override fun handle(x: HttpExchange) = when (x.path()) {
        "/api/channels.json" -> x.send(200, JSONArray(rows.map { r ->
            JSONObject().put("id", r[0]).put("name", r[1]).put("alt_names", JSONArray(r[2].split(';').filter { it.isNotEmpty() }))
                .put("network", JSONObject.NULL).put("owners", JSONArray()).put("country", r[3]).put("categories", JSONArray())
                .put("is_nsfw", r[4] == "1").put("launched", JSONObject.NULL).put("closed", JSONObject.NULL)
                .put("replaced_by", JSONObject.NULL).put("website", JSONObject.NULL).put("logo", logo(r[0]))
        }).toString())
        // one channel-wide logo each (feed null), plus a wider feed logo for channels whose logo is small
        "/api/logos.json" -> x.send(200, JSONArray(rows.flatMap { r ->
            val w = r[5].toInt()
            fun one(feed: Any, width: Int, url: String) = JSONObject().put("channel", r[0]).put("feed", feed).put("tags", JSONArray())
                .put("width", width).put("height", width / 2).put("format", "PNG").put("url", url)
            listOf(one(JSONObject.NULL, w, logo(r[0]))) + if (w < 400) listOf(one("HD", w * 4, logo(r[0] + "_hd"))) else emptyList()
        }).toString())
        else -> x.send(404, "404: Not Found", "text/plain")
    }
}
