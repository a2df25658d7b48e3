package tv.bigtime.app

import org.json.JSONObject

/** A scored search result and its JSON form. */
class Hit(val score: Double, val json: JSONObject)
