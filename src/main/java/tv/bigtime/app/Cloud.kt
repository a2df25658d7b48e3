/*
 * Wraps every call to the account service in one helper, call, which sends a JSON POST or a GET,
 * attaches the stored session token and turns network failures and error statuses into CloudError.
 * Sign-in flows (login, signup, device poll) pass their responses through withToken, which saves
 * the token and then runs parseMe. parseMe builds a Me, keeps it in me and caches the raw payload
 * in prefs with a timestamp that cached checks later. Device lists go through parseDevices
 * instead. logout and deleteAccount clear the token, the profile, the license and the stored
 * pairing keys, and accessLine and accessText turn an AccessInfo into display sentences chosen by
 * its kind.
 */
package tv.bigtime.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the BigTime TV account service: sign-in, signup, codes, devices,
 * purchases and the account text shown in the UI.
 *
 * Authenticated calls carry a bearer session token (prefs key `acct`).
 *
 * Uses HttpURLConnection + org.json only.
 */
object Cloud {
    /**
     * call appends each path, which starts with a slash, straight onto this value, so trimEnd
     * removes any trailing slash that would double it.
     */
    val URL_BASE: String get() = "https://accounts.example".trimEnd('/')
    /**
     * forgot shows this address to the user when the service did not send the reset link itself.
     */
    const val SUPPORT = "support@accounts.example"

    /** The last account profile parsed from a server response or the cache. */
    var me: Me? = null

    /** The session token, stored in prefs under `acct`; empty when signed out. */
    var token: String
        get() = Proxy.prefs.getString("acct", "") ?: ""
        set(v) = Proxy.prefs.edit().putString("acct", v).apply()
    /**
     * Only checks that a token is stored; it never asks the server whether the session is still
     * valid.
     */
    val signedIn: Boolean get() = token.isNotEmpty()

    /**
     * parseDevices builds one of these per entry in the devices array, and missing fields become
     * empty strings, 0 or false.
     */
    class Device(
        val id: String, val name: String, val since: Long,
        val lastUsed: Long, val thisDevice: Boolean,
    )
    /** A devices payload. [limit] is null when the server sends no limit. */
    class Devices(val used: Int, val limit: Int?, val extra: Int, val list: List<Device>)
    /**
     * code is the HTTP status, or -1 when no response arrived at all; body is the parsed error
     * payload when the server sent one.
     */
    class CloudError(message: String, val code: Int, val body: JSONObject? = null) :
        Exception(message)

    /** One HTTPS round trip: POST when there is a body, GET otherwise. With auth the
     *  session token is attached if there is one. */
    private fun call(path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject {
        // Headers and method are all set here, before outputStream is touched, because writing the
        // body opens the request and later header changes would not apply.
        val connection = (URL(URL_BASE + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 20_000
            requestMethod = if (body != null) "POST" else "GET"
            setRequestProperty("content-type", "application/json")
            // With an empty token no authorization header goes out, so a signed-out call looks the
            // same to the server as one made with auth set to false.
            if (auth && token.isNotEmpty()) setRequestProperty("authorization", "Bearer $token")
        }
        // Writing the body connects and reading responseCode sends the request; a timeout and any
        // other I/O failure both become CloudError with code -1, so callers only need to catch one type.
        val status = try {
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            connection.responseCode
        } catch (e: SocketTimeoutException) {
            throw CloudError("The BigTime TV account service didn't answer. Check the internet connection.", -1)
        } catch (e: IOException) {
            throw CloudError("Can't reach the BigTime TV account service. Check the internet connection.", -1)
        }
        // Error bodies come from errorStream and successful ones from inputStream; either stream
        // may be null, which gives empty text.
        // A body that stalls or breaks off becomes CloudError too.
        val text = try { (if (status >= 400) connection.errorStream else connection.inputStream)
            ?.bufferedReader()?.use { it.readText() } ?: "" }
        catch (e: IOException) { throw CloudError("The BigTime TV account service didn't answer. Check the internet connection.", -1) }
        // An empty or non-JSON body becomes an empty object, so a 2xx reply with no body returns
        // {} and callers' opt lookups fall back to their defaults.
        val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
        if (status >= 400)
            // The server's error field becomes the message when present; otherwise a 503, for
            // example, gives "The account service answered 503."
            throw CloudError(json.optString("error").ifEmpty { "The account service answered $status." }, status, json)
        return json
    }

    /** Parse an account payload, keep it as [me] and cache it in prefs. */
    private fun parseMe(j: JSONObject): Me {
        // user and access are required, and a payload missing either throws JSONException; cached
        // catches this, but other callers receive it.
        val u = j.getJSONObject("user")
        val a = j.getJSONObject("access")
        val products = java.util.ArrayList<String>()
        // products is optional, and the list stays empty when it is absent.
        j.optJSONArray("products")?.let { for (i in 0 until it.length()) products.add(it.getString(i)) }
        val profile = Me(
            u.optString("email"), u.optString("name"), u.optBoolean("owner"),
            AccessInfo(
                a.optBoolean("active"), a.optString("kind"),
                if (a.isNull("until")) 0L else a.optLong("until"),
                a.optString("state"), a.optString("source"),
                a.optString("payment"), a.optBoolean("firstCharge")),
            j.optString("obfuscatedAccountId"),
            products, j.optString("support"),
            j.optBoolean("noFree"))
        me = profile
        // Caches the raw payload rather than the Me, so cached can rebuild the profile through
        // parseMe; meAt records the time of this write for the freshness check.
        Proxy.prefs.edit().putString("meCache", j.toString())
            .putLong("meAt", System.currentTimeMillis()).apply()
        return profile
    }

    /** Store the session + profile from any auth response. */
    private fun withToken(j: JSONObject): Me {
        // getString throws when the response has no token, which leaves all state untouched; the
        // token is saved before parsing, so a malformed profile still leaves the session stored.
        token = j.getString("token")
        return parseMe(j)
    }

    /**
     * auth is false because this request sends credentials instead of a session.
     */
    fun login(email: String, pw: String): Me = withToken(call("/api/login",
        JSONObject().put("email", email).put("password", pw)
            .put("device", device()).put("deviceId", tv.bigtime.app.Proxy.deviceId), false))

    fun signup(email: String, pw: String, name: String, code: String = ""): Me {
        val body = JSONObject().put("email", email).put("password", pw)
            .put("name", name).put("device", device())
            .put("deviceId", tv.bigtime.app.Proxy.deviceId)
        // A blank code is left out entirely; any other code is only trimmed, not reshaped by
        // codeShape.
        if (code.isNotBlank()) body.put("code", code.trim())
        val j = call("/api/signup", body, false)
        // A signup can carry a code; say what it granted without failing the signup.
        val r = j.optJSONObject("redeem")
        // Set before withToken runs, so the message is ready even if saving the session then
        // fails; the invite case is checked before ok.
        signupRedeem = when {
            r == null -> null
            r.optBoolean("invite") ->
                "Invite accepted — an extra month free: free until ${dateText(r.optLong("until"))}."
            r.optBoolean("ok") ->
                "Code accepted — ${r.optInt("days")} days free, until ${dateText(r.optLong("until"))}."
            else -> "The code didn't work: ${r.optString("error")} Your account was made — you can try the code again from your account."
        }
        return withToken(j)
    }

    /** What the last signup's code did, for the UI. */
    var signupRedeem: String? = null
        private set

    /** POST /api/redeem. */
    fun redeem(code: String): Me = parseMe(call("/api/redeem", JSONObject().put("code", code.trim())))

    /** Uppercase, keep only A–Z and 0–9, then regroup into dash-separated groups of 4. */
    fun codeShape(c: String): String =
        c.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.chunked(4).joinToString("-")

    /**
     * Formats epoch milliseconds as a medium-style date in the default locale.
     */
    fun dateText(t: Long) =
        java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
            .format(java.util.Date(t))

    /**
     * The server's message is used only when it reports that it emailed the link, with a default
     * if that message is empty; otherwise the user is told to write to support.
     */
    fun forgot(email: String): String {
        // "emailed": true means the service sent the reset link itself.
        val j = call("/api/password/forgot", JSONObject().put("email", email), false)
        if (j.optBoolean("emailed"))
            return j.optString("message").ifEmpty { "If there's an account with that email, we've sent it a link to choose a new password." }
        return "Email $SUPPORT from $email and we'll send you a link to choose a new password."
    }

    /** POST /api/device/start — begin the TV activation handshake. */
    fun deviceStart(): JSONObject = call("/api/device/start",
        JSONObject().put("device", device()).put("deviceId", tv.bigtime.app.Proxy.deviceId), false)

    /** POST /api/device/poll — null while the code is still pending;
     *  the approved account's profile once it isn't. */
    fun devicePoll(deviceCode: String): Me? {
        val j = call("/api/device/poll", JSONObject().put("deviceCode", deviceCode), false)
        // Any reply without pending set to true counts as approval and must carry a token, or
        // withToken throws.
        if (j.optBoolean("pending")) return null
        return withToken(j)
    }

    /**
     * The null body makes this a GET; it replaces me and rewrites the cache.
     */
    fun refresh(): Me = parseMe(call("/api/me", null))

    /** POST /api/license with the session — returns the server's JSON as-is. */
    fun license(b: JSONObject): JSONObject = call("/api/license", b)

    /** Parse and cache an account payload and return the profile. */
    fun fromJson(j: JSONObject): Me = parseMe(j)
    /** Any account endpoint, session attached. */
    fun api(path: String, body: JSONObject? = null): JSONObject = call(path, body)

    /** GET /api/referral — the caller's invite code, link and stats. */
    fun referral(): JSONObject = call("/api/referral", null)

    /** Share text for the invite panel, built from the referral payload. */
    fun inviteText(j: JSONObject, withLink: Boolean): String {
        val code = j.optString("code")
        // yearCap defaults to 12 when the payload leaves it out.
        val cap = j.optInt("yearCap", 12)
        // The link line is added only when it is asked for and the payload has a non-empty link.
        val link = if (withLink && j.optString("link").isNotEmpty()) "\nOr send them your link: ${j.optString("link")}" else ""
        // "month" gets an s unless the count is exactly 1, so zero reads "0 months earned".
        return "Your invite code:  $code\n\nA friend who makes a BigTime TV account with your code " +
            "gets an extra month free (60 days instead of 30). You get a month free when they " +
            "subscribe — up to $cap a year.$link\n\nSo far: ${j.optInt("invited")} invited · " +
            "${j.optInt("paid")} subscribed · ${j.optInt("months")} month${if (j.optInt("months") != 1) "s" else ""} earned"
    }

    /** POST /api/device/approve — approve the code a TV shows. Returns
     *  the device label that was linked. Needs the signed-in session. */
    fun approve(code: String): String =
        call("/api/device/approve", JSONObject().put("code", code)).optString("device")

    /** POST /api/device/login — email + password + the code the TV shows. */
    fun loginTv(code: String, email: String, pw: String): String = call("/api/device/login",
        JSONObject().put("code", code).put("email", email).put("password", pw), false)
        .optString("email", email)

    /** The last account payload, if fresh (≤3 days). A stale, missing or unreadable
     *  cache returns null. */
    private const val CACHE_MAX = 3L * 24 * 3600_000
    fun cached(): Me? {
        val j = Proxy.prefs.getString("meCache", null) ?: return null
        // meAt defaults to 0 when missing, so a cache without a timestamp always counts as stale.
        if (System.currentTimeMillis() - Proxy.prefs.getLong("meAt", 0) > CACHE_MAX) return null
        // parseMe also sets me and rewrites meAt to now, so each successful read here restarts the
        // three-day window.
        return try { parseMe(JSONObject(j)) } catch (_: Exception) { null }
    }

    /** Parse a devices payload (GET /api/devices and remove both return this). */
    private fun parseDevices(j: JSONObject): Devices {
        // A missing devices array gives an empty list.
        val arr = j.optJSONArray("devices") ?: JSONArray()
        var list = java.util.ArrayList<Device>()
        for (i in 0 until arr.length()) {
            val d = arr.getJSONObject(i)
            list.add(Device(d.optString("id"), d.optString("name"),
                d.optLong("since"), d.optLong("lastUsed"), d.optBoolean("thisDevice")))
        }
        // limit is null when the key is absent or JSON null; used and extra default to 0.
        return Devices(j.optInt("used"), if (j.isNull("limit")) null else j.optInt("limit"),
            j.optInt("extra"), list)
    }
    /** GET /api/devices. */
    fun devices(): Devices = parseDevices(call("/api/devices", null))
    /** POST /api/devices/remove. */
    fun removeDevice(id: String): Devices =
        parseDevices(call("/api/devices/remove", JSONObject().put("id", id)))

    /** Send a Play purchase token to the server and apply the account it returns. */
    fun verifyPurchase(t: String): Me =
        parseMe(call("/api/play/verify", JSONObject().put("purchaseToken", t)))

    fun logout() {
        // The server logout is best effort: any failure, including being offline, is ignored so
        // that the local sign-out always completes.
        try { call("/api/logout", JSONObject()) } catch (_: Exception) {}
        token = ""; me = null; License.clear()
        // Remote pairing belongs to the account, so it goes too.
        Proxy.prefs.edit().remove("meCache").remove("remoteKey").remove("remoteTv").apply()
    }
    /** POST /api/account/delete with the password. Clears local state like logout
     *  and returns the server's note. */
    fun deleteAccount(pw: String): String {
        // Unlike logout, a failed call throws here before anything local is cleared, so a rejected
        // password leaves the session and cache intact.
        val j = call("/api/account/delete", JSONObject().put("password", pw))
        token = ""; me = null; License.clear()
        Proxy.prefs.edit().remove("meCache").remove("remoteKey").remove("remoteTv").apply()
        return j.optString("note")
    }

    /**
     * Uses the label from Proxy when it is non-empty, otherwise manufacturer and model; trim
     * handles either of those being empty.
     */
    private fun device(): String = tv.bigtime.app.Proxy.deviceLabel.ifEmpty {
        "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim()
    }

    /** Display helpers — one sentence for the same fact across surfaces. */
    fun accessLine(a: AccessInfo, now: Long = System.currentTimeMillis()): String {
        // An until of 0 leaves dateStr empty, which the comp branch turns into "no end date".
        val dateStr = if (a.until > 0) java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
            .format(java.util.Date(a.until)) else ""
        // Days left, rounded up.
        val daysLeft = if (a.until > now) kotlin.math.ceil((a.until - now) / 86_400_000.0).toInt() else 0
        // Example: an until 36 hours ahead gives ceil(1.5) = 2, so " — 2 days left"; an until that
        // has passed, or is 0, gives no suffix.
        val left = if (daysLeft > 0) " — $daysLeft day${if (daysLeft == 1) "" else "s"} left" else ""
        // Any kind not listed falls through to the else branch, which only separates a failed
        // payment from no subscription.
        return when (a.kind) {
            "owner" -> "Owner — full access"
            "promo" -> "Free with a code until $dateStr$left"
            "comp" -> if (a.until > 0) "Free access until $dateStr$left" else "Free access, no end date"
            "trial" -> "Free trial ends $dateStr$left"
            "trial-ended" -> "Free trial ended $dateStr — you keep watching until subscriptions open"
            "subscription" -> {
                // CANCELED is checked before firstCharge, so a cancelled first-term subscription
                // reads as cancelled.
                val state = when {
                    a.state == "CANCELED" -> "Cancelled — access ends "
                    a.firstCharge -> "Subscribed — first payment "
                    else -> "Renews "
                }
                // Web subscriptions take their closing text from PayChannel; all others get a Play
                // line on a new line.
                state + dateStr + left + (if (a.source == "web") PayChannel.text("paidLine") else "\nPaid through Google Play")
            }
            else -> if (a.payment == "failed")
                "The last payment didn't go through" else "No subscription"
        }
    }

    /** The account screen's version — fuller sentences for the same facts. */
    fun accessText(a: AccessInfo): String = when (a.kind) {
        "owner" -> "Owner — full access"
        "promo" -> "Free with a code until ${java.text.DateFormat.getDateInstance().format(java.util.Date(a.until))}"
        "comp" -> "Free access given by the owner" +
            if (a.until > 0) " until ${java.text.DateFormat.getDateInstance().format(java.util.Date(a.until))}" else ""
        "trial" -> "Free trial — " +
            (if (a.until > 0) "ends ${java.text.DateFormat.getDateInstance().format(java.util.Date(a.until))}" else "30 days") +
            ". After that, subscribe to keep watching."
        "trial-ended" -> "Free trial ended — you keep watching until subscriptions open"
        "subscription" -> {
            // Same CANCELED-then-firstCharge order as accessLine, but the source prefix comes
            // first, there is no days-left count, and the date uses the default style.
            val src = if (a.source == "web") PayChannel.text("subscribedBy") else "Subscribed through Google Play — "
            val s = if (a.state == "CANCELED") "cancelled, ends " else
                if (a.firstCharge) "first payment " else "renews "
            src + s + java.text.DateFormat.getDateInstance().format(java.util.Date(a.until))
        }
        else -> if (a.payment == "failed")
            "The last payment didn't go through" else "No access yet"
    }
}
