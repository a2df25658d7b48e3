// Stand-in for the Wikidata API (www.wikidata.org/w/api.php), not the real one: wbsearchentities and
// wbgetentities for the film items and provider properties in stubs/data/wikidata.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

class WikidataStub : HttpHandler {
    private fun load(n: String) = JSONArray(dataFile("wikidata/$n").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val items = load("items.json")
    private val props = load("services.json")
    private val entity = "http://www.wikidata.org/entity/"

    override fun handle(x: HttpExchange) {
        val q = x.query()
        if (x.path() != "/w/api.php") return x.send(404, "Not Found", "text/plain")
        when (q["action"]) {
            "wbsearchentities" -> {
                // Matches the text anywhere in a label, checks no aliases and ignores any language
                // parameter, while the real wbsearchentities matches label and alias prefixes.
                val s = (q["search"] ?: "").trim().lowercase()
                // labels starting with the text first, then labels containing it
                val hits = items.filter { s.isNotEmpty() && s in it.getString("label").lowercase() }
                    .sortedBy { if (it.getString("label").lowercase().startsWith(s)) 0 else 1 }
                    .take(q["limit"]?.toIntOrNull() ?: 7)
                x.send(200, JSONObject().put("searchinfo", JSONObject().put("search", q["search"]))
                    .put("search", JSONArray(hits.map {
                        JSONObject().put("id", it.getString("id")).put("title", it.getString("id")).put("concepturi", entity + it.getString("id"))
                            .put("label", it.getString("label")).put("description", it.getString("description"))
                            .put("match", JSONObject().put("type", "label").put("language", "en").put("text", it.getString("label")))
                    })).put("success", 1).toString())
            }
            "wbgetentities" -> {
                // Without props this stub returns only labels and claims, while the real
                // wbgetentities by default also returns info, sitelinks, aliases, descriptions and
                // datatype.
                val want = (q["props"] ?: "labels|claims").split('|')
                val out = JSONObject()
                for (id in (q["ids"] ?: "").split('|').filter { it.isNotEmpty() }) {
                    val e = (items + props).firstOrNull { it.getString("id") == id }
                    out.put(id, if (e == null) JSONObject().put("id", id).put("missing", "") else JSONObject().apply {
                        put("id", id).put("type", if (id.startsWith("P")) "property" else "item")
                        // Gives only an English label and ignores any languages parameter, while
                        // the real API returns every language unless one is asked for.
                        if ("labels" in want) put("labels", JSONObject().put("en", JSONObject().put("language", "en").put("value", e.getString("label"))))
                        if ("descriptions" in want && e.has("description"))
                            put("descriptions", JSONObject().put("en", JSONObject().put("language", "en").put("value", e.getString("description"))))
                        if ("claims" in want) put("claims", claims(e))
                    })
                }
                x.send(200, JSONObject().put("entities", out).put("success", 1).toString())
            }
            else -> x.send(200, JSONObject().put("error", JSONObject().put("code", "badvalue")
                .put("info", "Unrecognized value for parameter \"action\": ${q["action"]}.")).toString())
        }
    }

    private fun claims(e: JSONObject): JSONObject {
        fun claim(p: String, type: String, v: Any) = JSONArray().put(JSONObject().put("type", "statement").put("rank", "normal")
            .put("mainsnak", JSONObject().put("snaktype", "value").put("property", p).put("datatype", type)
                .put("datavalue", JSONObject().put("value", v).put("type", if (type == "quantity") "quantity" else "string"))))
        val c = JSONObject()
        e.optString("formatter").takeIf { it.isNotEmpty() }?.let { c.put("P1630", claim("P1630", "string", it)) }
        e.optJSONArray("runtime")?.let { r -> c.put("P2047", claim("P2047", "quantity",
            JSONObject().put("amount", r.getString(0)).put("unit", entity + r.getString(1)))) }
        e.optJSONObject("providers")?.let { pr -> for (k in pr.keys()) c.put(k, claim(k, "external-id", pr.getString(k))) }
        return c
    }
}
