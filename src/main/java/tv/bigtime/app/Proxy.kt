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

/*
 * Holds shared patterns for matching channel and title text. RX_GROUP_NOISE only treats lowercase
 * letters as alphanumeric. RX_TITLE_NOISE strips "US | " from "US | ESPN". RX_EP_NOISE matches
 * "Show S01E02 - " in "Show S01E02 - Pilot".
 */
internal val RX_GROUP_NOISE = Regex("[^a-z0-9]+")

internal val RX_USA = Regex("^(usa?|united states|us en|usa en)\\b|\\b(usa?|united states)$|\\b(usa|us)\\b")

internal val RX_USA_LOOSE = Regex("\\b(usa|us|america|american)\\b")

private val SPORTS_WORDS = Regex("\\b(sports?|nfl|nba|nhl|mlb|ncaa|espn|fox sports|tsn|sky sports|bein|dazn|ufc|golf|tennis|soccer|football|racing|f1|nascar|wwe)\\b")

internal val RX_NEWS = Regex("\\b(news|cnn|msnbc|cnbc|fox news|bbc news|sky news|bloomberg|newsmax|abc news|cbs news|nbc news|weather)\\b")

internal val RX_TITLE_NOISE = Regex("^[A-Z]{2,3}\\s*[|:\\-]\\s*")

internal val RX_EP_NOISE = Regex("^.*?S\\d+\\s*E\\d+\\s*[-:]?\\s*", RegexOption.IGNORE_CASE)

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
