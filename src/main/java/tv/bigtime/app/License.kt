/*
 * Checks signed licence tokens and decides whether the stored one is still valid. A token is a
 * base64url payload, a dot, and an ECDSA signature over the payload text. The payload must hold v
 * 1 and a dev value tied to this device. renew() fetches a token, caches it and stores time
 * anchors: the monotonic clock, the wall clock and the boot count. valid() measures elapsed time
 * since those anchors against exp - iat. init() must run before bootCount() can return anything
 * but -1.
 */
package tv.bigtime.app

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import org.json.JSONObject
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object License {
    /**
     * Only exp - iat is used, as a duration; neither value is compared to the current time.
     */
    class Lic(val kind: String, val iat: Long, val exp: Long)

    /** Base64 flags of licence tokens: URL-safe, unwrapped, unpadded. */
    private const val B64 = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    /**
     * Decoded once, on first use.
     */
    private val pub: PublicKey by lazy {
        val der = Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEnIaWqr+g7tl8mPRO7L7Y+W5TRg7pjZt358UjWeTpa0BHzPStJiZLo/e70Y0GTuPC85PoIk6GK7UOO/WbvIA2UQ==", Base64.DEFAULT)
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
    }
    /**
     * Gives 64 lowercase hex characters; parse compares only the first 32.
     */
    private fun sha(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Verifies signature + device binding. Returns info or null (never throws). */
    fun parse(tok: String): Lic? = try {
        // Splits at the first dot; a missing dot or an empty payload gives null.
        val dot = tok.indexOf('.'); if (dot <= 0) null else {
            val payloadB64 = tok.substring(0, dot)
            // The signature covers the encoded payload bytes, not the decoded JSON.
            val ok = Signature.getInstance("SHA256withECDSA").apply { initVerify(pub); update(payloadB64.toByteArray()) }.verify(Base64.decode(tok.substring(dot + 1), B64))
            if (!ok) null else {
                val o = JSONObject(String(Base64.decode(payloadB64, B64)))
                // optInt returns 0 when "v" is absent, so such tokens fail.
                if (o.optInt("v") == 1 && o.optString("dev") == sha("dev:" + Proxy.deviceId).take(32)) Lic(o.optString("kind"), o.optLong("iat"), o.optLong("exp")) else null
            }
        }
    } catch (e: Exception) { null }

    @Volatile private var held: Pair<String, Lic>? = null
    private fun current(): Lic? {
        val tok = Proxy.prefs.getString("lic", "") ?: ""; if (tok.isEmpty()) return null
        // The cache is used only while the stored token string is unchanged; any other token is
        // parsed again.
        held?.let { if (it.first == tok) return it.second }
        return parse(tok)?.also { held = tok to it }
    }

    @Volatile var lastRenew: Long = 0

    /** The licence holds for exp - iat after the last renewal: timed on the monotonic clock within the same boot, else on the wall clock. */
    fun valid(): Boolean {
        val l = current() ?: return false
        // The span is compared with millisecond differences; for example, exp - iat = 86_400_000
        // lasts 24 hours.
        val span = l.exp - l.iat; if (span <= 0) return false
        val sRt = Proxy.prefs.getLong("licRt", -1); val eRt = SystemClock.elapsedRealtime()
        val boot = Proxy.prefs.getInt("licBoot", -2)
        // An unknown boot count (-1) never anchors, and a reboot changes the count, so the wall
        // clock is used after it.
        val anchored = boot == bootCount() && boot >= 0 && sRt in 0..eRt
        if (anchored) return eRt - sRt < span                 // same boot session → monotonic, immune to wall-clock
        // Otherwise use the wall clock; a clock set back by more than a minute is distrusted.
        val sWall = Proxy.prefs.getLong("licWall", -1); val now = System.currentTimeMillis()
        // With sWall at 1_000_000, a now of 950_000 (50s back) passes, but 930_000 (70s back)
        // fails.
        if (!(sWall > 0 && now >= sWall - 60_000 && now - sWall < span)) return false
        return true
    }
    fun kind(): String = current()?.kind ?: ""

    @Volatile private var app: Context? = null
    fun init(ctx: Context) { app = ctx.applicationContext }
    private fun bootCount(): Int {
        // Before init() there is no context, so this returns -1.
        val resolver = app?.contentResolver ?: return -1
        return try { Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1) } catch (e: Exception) { -1 }
    }
    /**
     * The cached token is dropped as well, so current() can't return a removed licence.
     */
    fun clear() { held = null; Proxy.prefs.edit().remove("lic").remove("licRt").remove("licWall").remove("licBoot").apply() }

    fun renew(ctx: Context): Me {
        val json = Cloud.license(JSONObject().put("deviceId", Proxy.deviceId).put("cert", Integrity.cert(ctx)).put("version", "2.0.263"))
        val tok = json.optString("license"); val li = parse(tok)
        // This is also thrown when the token is bound to another device.
        if (li == null) throw Cloud.CloudError("The BigTime TV account service sent a licence this app can't check. Update BigTime TV from Google Play.", 403, json)
        // held is set before saving so current() hits the cache, and init() runs first so
        // bootCount() can read the setting.
        held = tok to li; init(ctx)
        Proxy.prefs.edit().putString("lic", tok).putLong("licRt", SystemClock.elapsedRealtime()).putLong("licWall", System.currentTimeMillis()).putInt("licBoot", bootCount()).apply()
        return Cloud.fromJson(json)
    }
}
