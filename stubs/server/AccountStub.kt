// Stand-in for the BigTime TV account service behind Cloud.URL_BASE (https://accounts.example), not the real one:
// accounts, sessions, TV codes, devices, referral and plans, kept in memory and seeded from stubs/data/accounts.
// Access stays inactive: checkout and Play verify answer unpaid, codes are refused, /api/license always refuses.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Keeps every account, session, device, TV code and checkout in memory maps. Only users.json seeds
 * them, so anything created while running is gone after a restart. All requests pass one at a time
 * through a lock on the handler. Each answer is built from those maps and service.json, with
 * nothing stored or sent anywhere else.
 */
class AccountStub : HttpHandler {
    private class Device(val id: String, var name: String, val since: Long, var lastUsed: Long)
    private class Account(val email: String, var hash: String, val salt: String, val name: String, val oid: String, val ref: String) {
        val devices = LinkedHashMap<String, Device>()
        var invited = 0
    }
    private class Session(val email: String, val deviceId: String)
    private class TvCode(val userCode: String, val device: String, val deviceId: String, val until: Long) { var by: String? = null }
    private class Fail(val code: Int, msg: String) : Exception(msg)

    private val cfg = JSONObject(dataFile("accounts/service.json").readText())
    private val accounts = LinkedHashMap<String, Account>()   // lowercased email → account
    private val sessions = HashMap<String, Session>()         // token → session
    private val codes = HashMap<String, TvCode>()              // deviceCode → TV code
    private val checkouts = HashMap<String, String>()          // Stripe-like session id → email
    private val rnd = SecureRandom()

    init {
        val users = JSONArray(dataFile("accounts/users.json").readText())
        for (i in 0 until users.length()) users.getJSONObject(i).let { create(it.getString("email"), it.getString("password"), it.optString("name")) }
    }

    override fun handle(x: HttpExchange) {
        val (code, body) = synchronized(this) {
            try { 200 to route(x, x.path()) } catch (f: Fail) { f.code to JSONObject().put("error", f.message).toString() }
            catch (e: org.json.JSONException) { 400 to JSONObject().put("error", "The request wasn't readable.").toString() }
        }
        x.send(code, body, if (body.startsWith("<")) "text/html" else "application/json")
    }

    private fun route(x: HttpExchange, p: String): String {
        val post = x.requestMethod == "POST"
        val b = if (post && p.startsWith("/api/")) JSONObject(x.bodyText().ifBlank { "{}" }) else JSONObject()
        val site = "https://" + x.httpContext.path.removePrefix("/h/").trimEnd('/')
        if (p == "/tv") return tvPage(x)
        if (p.startsWith("/api/") && !post && p !in setOf("/api/me", "/api/referral", "/api/devices", "/api/stripe/app"))
            throw Fail(405, "That needs a POST.")
        return when (p) {
            "/api/signup" -> signup(b)
            "/api/login" -> {
                val a = check(b.optString("email"), b.optString("password"))
                signIn(a, b.optString("deviceId"), b.optString("device")).toString()
            }
            "/api/password/forgot" -> {
                val a = accounts[b.optString("email").trim().lowercase()]
                // This only reports whether the email belongs to an account. No email is sent from
                // here, even when the message says a link is on its way.
                JSONObject().put("emailed", a != null)
                    .put("message", if (a != null) "A link to choose a new password is on its way to ${a.email}." else "").toString()
            }
            "/api/device/start" -> {
                val dc = hex(16)
                val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ23456789"[rnd.nextInt(28)] }.joinToString("")
                codes[dc] = TvCode(userCode, b.optString("device"), b.optString("deviceId"),
                    now() + cfg.optInt("codeMinutes", 10) * 60_000L)
                JSONObject().put("url", "$site/tv").put("userCode", userCode.chunked(4).joinToString("-"))
                    .put("deviceCode", dc).put("interval", cfg.optInt("pollSeconds", 3)).toString()
            }
            "/api/device/poll" -> {
                val dc = b.optString("deviceCode")
                val c = codes[dc] ?: throw Fail(404, "That sign-in code isn't known.")
                if (c.until < now()) { codes.remove(dc); throw Fail(410, "The code expired.") }
                val by = c.by ?: return JSONObject().put("pending", true).toString()
                codes.remove(dc)
                signIn(accounts[by] ?: throw Fail(410, "The account that approved this code is gone."), c.deviceId, c.device).toString()
            }
            "/api/device/approve" -> JSONObject().put("device", approve(b.optString("code"), auth(x).first.email)).toString()
            "/api/device/login" -> {
                val a = check(b.optString("email"), b.optString("password"))
                approve(b.optString("code"), a.email)
                JSONObject().put("email", a.email).toString()
            }
            "/api/me", "/api/play/verify" -> auth(x).let { payload(it.first) }.toString()
            "/api/redeem" -> { auth(x); throw Fail(400, "That code isn't valid. Check it and try again.") }
            "/api/referral" -> auth(x).first.let {
                JSONObject().put("code", it.ref).put("link", "$site/join/${it.ref}").put("yearCap", cfg.optInt("yearCap", 12))
                    .put("invited", it.invited).put("paid", 0).put("months", 0).toString()
            }
            "/api/devices" -> auth(x).let { devices(it.first, it.second.deviceId) }.toString()
            "/api/devices/remove" -> auth(x).let { (a, s) ->
                val id = b.optString("id")
                a.devices.remove(id) ?: throw Fail(404, "That device isn't on your account.")
                sessions.values.removeAll { it.email == a.email.lowercase() && it.deviceId == id }
                devices(a, s.deviceId).toString()
            }
            "/api/license" -> throw Fail(403, "This service doesn't issue BigTime TV licences.")
            "/api/logout" -> { x.requestHeaders.getFirst("authorization")?.let { sessions.remove(it.removePrefix("Bearer ")) }; "{}" }
            "/api/account/delete" -> auth(x).first.let { a ->
                if (a.hash != sha(a.salt + b.optString("password"))) throw Fail(401, "That password isn't right.")
                accounts.remove(a.email.lowercase()); sessions.values.removeAll { it.email == a.email.lowercase() }
                JSONObject().put("note", "Your account ${a.email} and its devices were deleted.").toString()
            }
            "/api/stripe/app" -> auth(x).first.let { a ->
                JSONObject().put("ready", cfg.optBoolean("ready")).put("canSubscribe", true).put("plans", cfg.getJSONArray("plans"))
                    .put("access", payload(a).getJSONObject("access")).put("support", cfg.optString("support"))
                    .put("launch", cfg.optJSONObject("launch")).toString()
            }
            "/api/stripe/app/checkout", "/api/stripe/app/card" -> auth(x).first.let { a ->
                if (p.endsWith("checkout") && (0 until cfg.getJSONArray("plans").length())
                        .none { cfg.getJSONArray("plans").getJSONObject(it).optString("key") == b.optString("plan") })
                    throw Fail(400, "That plan isn't offered.")
                val s = "cs_test_" + hex(12)
                checkouts[s] = a.email.lowercase()
                // The session id is made up here and nothing is opened with Stripe. The link
                // therefore leads to no real checkout page, and the only later use of the id is
                // the lookup under /api/stripe/app/check.
                JSONObject().put("url", "https://checkout.stripe.com/c/pay/$s").toString()
            }
            "/api/stripe/app/check" -> auth(x).first.let { a ->
                if (checkouts[b.optString("session")] != a.email.lowercase()) throw Fail(404, "That payment session isn't known.")
                payload(a).put("card", false).put("pending", false).toString()   // nothing is ever paid here
            }
            "/api/stripe/app/cancel", "/api/stripe/app/resume" -> { auth(x); throw Fail(409, "There's no subscription to change.") }
            else -> throw Fail(404, "There's nothing at $p.")
        }
    }

    private fun create(email: String, pw: String, name: String): Account {
        val salt = hex(8)
        val ref = (1..12).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("").chunked(4).joinToString("-")
        return Account(email.trim(), sha(salt + pw), salt, name, hex(16), ref).also { accounts[email.trim().lowercase()] = it }
    }

    private fun signup(b: JSONObject): String {
        val email = b.optString("email").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "Type a whole email address, like name@example.com.")
        if (b.optString("password").length < 8) throw Fail(400, "Choose a password of at least 8 characters.")
        if (email.lowercase() in accounts) throw Fail(409, "There's already an account with that email. Sign in instead.")
        val a = create(email, b.optString("password"), b.optString("name").trim())
        val out = signIn(a, b.optString("deviceId"), b.optString("device"))
        val code = b.optString("code").uppercase().filter { it.isLetterOrDigit() }
        if (code.isNotEmpty()) {
            // an invite is counted for its owner, but no code gives free time here
            val owner = accounts.values.firstOrNull { it !== a && it.ref.replace("-", "") == code }
            owner?.let { it.invited++ }
            out.put("redeem", JSONObject().put("invite", false).put("ok", false)
                .put("error", if (owner != null) "Invites don't give free time right now." else "That code isn't valid."))
        }
        return out.toString()
    }

    // The account for an email and password, or the error the sign-in page shows.
    private fun check(email: String, pw: String): Account {
        val a = accounts[email.trim().lowercase()]
        if (a == null || a.hash != sha(a.salt + pw)) throw Fail(401, "That email and password don't match an account.")
        return a
    }

    // A new session on this device: the account payload plus its token.
    private fun signIn(a: Account, deviceId: String, label: String): JSONObject {
        val id = deviceId.ifEmpty { "unknown" }
        val now = System.currentTimeMillis()
        val d = a.devices[id]
        if (d == null && a.devices.size >= cfg.optInt("deviceLimit", 5))
            throw Fail(403, "This account is already on ${a.devices.size} devices. Remove one under Your devices, then try again.")
        (d ?: Device(id, label, now, now).also { a.devices[id] = it }).apply { name = label.ifEmpty { name }; lastUsed = now }
        val token = hex(24)
        sessions[token] = Session(a.email.lowercase(), id)
        return payload(a).put("token", token)
    }

    private fun auth(x: HttpExchange): Pair<Account, Session> {
        val s = sessions[x.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ") ?: ""]
        val a = s?.let { accounts[it.email] } ?: throw Fail(401, "You're signed out. Sign in again.")
        a.devices[s.deviceId]?.lastUsed = System.currentTimeMillis()
        return a to s
    }

    private fun approve(raw: String, email: String): String {
        val code = raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
        val c = codes.values.firstOrNull { it.userCode == code } ?: throw Fail(404, "That code isn't right. Check the code on your TV.")
        if (c.until < now()) throw Fail(410, "That code has expired. Your TV shows a new one.")
        c.by = email.lowercase()
        return c.device
    }

    private fun payload(a: Account) = JSONObject()
        .put("user", JSONObject().put("email", a.email).put("name", a.name).put("owner", false))
        .put("access", JSONObject().put("active", false).put("kind", "none").put("until", JSONObject.NULL)
            .put("state", "").put("source", "").put("payment", "").put("firstCharge", false))
        .put("obfuscatedAccountId", a.oid).put("products", cfg.optJSONArray("products") ?: JSONArray())
        .put("support", cfg.optString("support")).put("noFree", false)

    private fun devices(a: Account, mine: String) = JSONObject()
        .put("devices", JSONArray(a.devices.values.map {
            JSONObject().put("id", it.id).put("name", it.name).put("since", it.since).put("lastUsed", it.lastUsed).put("thisDevice", it.id == mine)
        }))
        .put("used", a.devices.size).put("limit", cfg.optInt("deviceLimit", 5)).put("extra", 0)

    // The page the TV's code screen names: approve a TV code with email and password.
    private fun tvPage(x: HttpExchange): String {
        var note = ""
        if (x.requestMethod == "POST") {
            val f = formDecode(x.bodyText())
            note = try {
                val a = check(f["email"] ?: "", f["password"] ?: "")
                "Your TV (${approve(f["code"] ?: "", a.email).ifEmpty { "TV" }}) is signing in as ${a.email}."
            } catch (e: Fail) { e.message ?: "" }
        }
        return "<!doctype html><title>Sign in a TV</title><h1>Sign in a TV</h1><p>${note.replace("<", "&lt;")}</p>" +
            "<form method=post><input name=code placeholder=\"Code on the TV\">" +
            "<input name=email type=email placeholder=Email><input name=password type=password placeholder=Password>" +
            "<button>Sign in my TV</button></form>"
    }

    // The clock TV codes run on; a test moves it on (to expire a code) through the JVM-wide property stubs.clock, in ms.
    private fun now() = System.currentTimeMillis() + (System.getProperty("stubs.clock")?.toLongOrNull() ?: 0L)

    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
