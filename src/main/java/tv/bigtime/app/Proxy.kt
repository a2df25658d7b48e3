/*
 * Sets up per-install device identity and a readable device label, and forwards paired state,
 * media URLs and HTTP calls to Engine. init must run first because prefs is lateinit. deviceLabel
 * and deviceId are filled only while empty, so later init calls keep the first values. deviceId
 * prefers ANDROID_ID and otherwise reuses the UUID stored under "devId".
 */
package tv.bigtime.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/** Device identity plus a thin facade over Engine. SharedPreferences "bigtime". */
object Proxy {
    lateinit var prefs: SharedPreferences
    var deviceId = ""

    var deviceLabel = ""

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("bigtime", Context.MODE_PRIVATE)
        // Human-readable device label, built once: "<TV|Tablet|Phone> · <maker model>".
        if (deviceLabel.isEmpty()) deviceLabel = runCatching {
            val kind = if (isTv(ctx)) "TV"
                else if (ctx.resources.configuration.smallestScreenWidthDp >= 600) "Tablet" else "Phone"
            val maker = Build.MANUFACTURER.trim().replaceFirstChar { it.uppercase() }
            var model = Build.MODEL.trim()
            // For example, maker "Amazon" with model "AFTMM" gives "Amazon Fire TV (AFTMM)". Maker
            // "Google" with model "Pixel 7" gives "Google Pixel 7", and the label becomes "Phone ·
            // Google Pixel 7". Any exception leaves the label "".
            if (maker.equals("Amazon", true) && model.startsWith("AFT")) model = "Amazon Fire TV ($model)"
            else if (!model.startsWith(maker, ignoreCase = true)) model = "$maker $model"
            "$kind · $model".take(80)
        }.getOrDefault("")
        Engine.init(ctx)
        if (deviceId.isEmpty()) {
            // A failing lookup becomes null and then "", so it takes the same stored-UUID path as
            // a missing ANDROID_ID.
            val android = runCatching {
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull().orEmpty()
            if (android.isNotEmpty()) {
                deviceId = android
            } else {
                // No ANDROID_ID: fall back to a UUID persisted once per install.
                deviceId = prefs.getString("devId", null) ?: UUID.randomUUID().toString()
                    .also { prefs.edit().putString("devId", it).apply() }
            }
        }
        // Drop leftover base/key/name entries from older installs.
        if (prefs.contains("base") || prefs.contains("key"))
            // "name" is removed only when "base" or "key" is present.
            prefs.edit().remove("base").remove("key").remove("name").apply()
    }

    val paired get() = Engine.configured

    fun liveUrl(id: String, slot: Int = 0) = Engine.liveUrl(id)
    fun vodUrl(kind: String, id: String) = Engine.vodUrl(kind, id)
    fun logoUrl(id: String) = Engine.logoUrl(id)
    /** Remote http(s) URLs pass through; anything else → "". */
    fun imgUrl(k: String) = if (k.startsWith("http://", true) || k.startsWith("https://", true)) k else ""

    fun get(path: String, timeout: Int = 30000) = Engine.get(path)

    fun post(path: String, body: JSONObject) = Engine.post(path, body)

    /**
     * Uses form encoding, so "a b&c" becomes "a+b%26c".
     */
    fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
