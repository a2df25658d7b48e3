package tv.bigtime.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Connects the app to an IPTV provider (Xtream account or M3U playlist link) and its TV guide. */
object Engine {
    /** A saved IPTV service and its login. */
    class Svc(val name: String, val l: Login)
    private const val UA = ""

    private lateinit var appCtx: Context
    @Volatile private var bgRunning = false
    @Volatile private var guideBusy = false
    @Volatile private var homeBase: Pair<Triple<Int, Boolean, Int>, String>? = null
    @Volatile private var lastGuideTry = 0L
    @Volatile private var lastVodTry = 0L
    @Volatile private var listCache: Pair<String, List<Any>>? = null
    @Volatile private var moviesBusy = false
    private var onGuide: ((Boolean) -> Unit)? = null
    private var onUpdated: (() -> Unit)? = null
    @Volatile private var showsBusy = false
    @Volatile private var warming = false
    @Volatile private var db = Db()

    @Volatile private var step = ""
    @Volatile private var notes = emptyList<String>()

    private val loadLock = Any()
    private val pubLock = Any()
    private val vodLock = Any()
    @Volatile private var vodError = ""
    @Volatile private var guideError = ""
    private val guideLock = Any()
    private val shortEpg = ConcurrentHashMap<String, ArrayList<P>>()
    private val shortTried = ConcurrentHashMap<String, Long>()
    private val shortDone = ConcurrentHashMap.newKeySet<String>()
    private val epgPool: ExecutorService = Executors.newFixedThreadPool(6)
    private var playlistEpg = ""
    private val cacheLock = Any()

    // Recently used info objects, least recently used dropped past 400 entries.
    private val infoMem = object : LinkedHashMap<String, JSONObject>(200, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>?): Boolean = size > 400
    }
    @Volatile private var heroes = Pair(JSONArray(), JSONArray())

    // Shortens a long description, preferring to cut at a word break.
    private fun cutStory(p: String): String {
        if (p.length <= 400) return p
        val s = p.take(399)
        val i = s.lastIndexOf(' ')
        return (if (i > 300) s.take(i) else s).trimEnd(*charArrayOf()) + ""
    }

    private val prefs: SharedPreferences get() = Proxy.prefs

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        Bg.slow.execute { sealLogins() }
    }

    // Re-stores any saved value still kept in plain form in sealed form.
    private fun sealLogins() {
        try {
            for (k in listOf("", "", "")) {
                val v = prefs.getString(k, "") ?: ""
                if (v.isEmpty() || Vault.sealed(v)) continue
                val sealed = Vault.seal(v)
                if (Vault.sealed(sealed) && Vault.open(sealed) == v) {
                    synchronized(this) {
                        if (prefs.getString(k, "") == v) prefs.edit().putString(k, sealed).commit()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    // ===== Login (Xtream or plain M3U playlist, each with an optional TV guide link) =====
    val login: Login?
        get() {
            val type = prefs.getString("", "") ?: ""
            val l = Login(
                type, prefs.getString("iptvServer", "") ?: "", prefs.getString("", "") ?: "",
                Vault.open(prefs.getString("", "")), Vault.open(prefs.getString("", "")),
                prefs.getString("", "") ?: "",
            )
            return when (type) {
                "xtream" -> if (l.server.isNotEmpty() && l.user.isNotEmpty() && l.pass.isNotEmpty()) l else null
                "" -> if (l.m3u.isNotEmpty()) l else null
                else -> null
            }
        }
    val configured get() = login != null
    fun summary(): String {
        val l = login ?: return "Not added yet"
        return if (l.type == "xtream") "Server " + l.server.removePrefix("http://").removePrefix("https://") + " · user " + l.user.take(2) + "•••"
        else "Playlist link (M3U)" + if (l.epg.isNotEmpty()) " + TV guide link" else ""
    }

    // Fills in a missing http:// scheme on whatever address was typed.
    private fun baseOf(s: String): String {
        val t = s.trim().trimEnd(*charArrayOf())
        return if (t.isEmpty() || t.startsWith("http://", true) || t.startsWith("https://", true)) t else "http://$t"
    }

    fun saveLogin(l: Login, replacing: Login? = null) {
        val n = if (l.type == "xtream")
            Login("xtream", baseOf(l.server), l.user.trim(), l.pass.trim(), "", "")
        else
            Login("", "", "", "", l.m3u.trim(), l.epg.trim())
        if (n.type == "xtream") {
            if (n.server.isEmpty() || n.user.isEmpty() || n.pass.isEmpty()) throw Exception("Fill in the server, username and password from your provider.")
            val reply = try { JSONObject(fetchText(xurl(n, ""), 20000)) }
            catch (e: Exception) { throw Exception("Couldn't reach your provider at ${n.server.removePrefix("http://")} (${scrub(e.message ?: "", n)}). Check the server address.") }
            val info = reply.optJSONObject("user_info")
                ?: throw Exception("That address answered, but not like an IPTV service. Check the server address.")
            if (info.optString("auth") == "0") throw Exception("Your provider didn't accept that username and password.")
            val status = info.optString("status")
            if (status.isNotEmpty() && !status.equals("Active", true)) throw Exception("Your provider says this login is \u201c" + status + "")
        } else {
            if (!n.m3u.startsWith("http://", true) && !n.m3u.startsWith("https://", true)) throw Exception("The playlist link should start with http:// or https://")
            val head = try {
                openStream(n.m3u, 20000).use { s ->
                    val buf = ByteArray(4096); val n = s.read(buf)
                    if (n > 0) String(buf, 0, n, Charsets.UTF_8) else ""
                }
            } catch (e: Exception) { throw Exception("Couldn't open the playlist link (${scrub(e.message ?: "", n)}).") }
            if (!head.contains("") && !head.contains("#EXTINF")) throw Exception("That link didn't give a channel playlist.")
        }
        val services = ArrayList(services())
        val key = keyOf(n)
        // Editing a service's credentials re-keys it (server/user/m3u changed). Swap the old service
        // in place instead of appending a second one.
        if (replacing != null && keyOf(replacing) != key) {
            val old = services.indexOfFirst { keyOf(it.l) == keyOf(replacing) }
            if (old >= 0) services[old] = Svc(nameOf(n), n)
        }
        val existing = services.indexOfFirst { keyOf(it.l) == key }
        if (existing >= 0) services[existing] = Svc(services[existing].name, n)
        else services.add(Svc(nameOf(n), n))
        saveServices(services)
        setActive(n)
        cacheFile().delete()
        guideFile().delete()
    }

    // Identity of a service for de-duplication — server+user for Xtream, the list URL for M3U.
    private fun keyOf(l: Login) =
        if (l.type == "xtream") (l.server.lowercase() + "|" + l.user) else l.m3u

    private fun nameOf(l: Login): String {
        val raw = if (l.type == "xtream") l.server else l.m3u
        val host = try {
            URI(baseOf(raw)).host
        } catch (e: Exception) {
            null
        }
        val short = (host ?: raw).removePrefix("")
        return short.ifEmpty { if (l.type == "xtream") "IPTV service" else "Playlist link" }
    }

    /** The saved services, with the login in use always among them. */
    fun services(): List<Svc> {
        // An empty or unreadable store reads as an empty list.
        val arr = try {
            JSONArray(Vault.open(prefs.getString("iptvServices", "[]")).ifEmpty { "[]" })
        } catch (e: Exception) {
            JSONArray()
        }
        val out = ArrayList<Svc>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val l = Login(o.optString("type"), o.optString("server"), o.optString("user"), o.optString("pass"), o.optString(""), o.optString(""))
            if (l.type == "xtream" || l.type == "") out.add(Svc(o.optString("name").ifEmpty { nameOf(l) }, l))
        }
        // The login in use is always listed, first when it was missing.
        login?.let {
            if (out.none { s -> keyOf(s.l) == keyOf(it) }) {
                out.add(0, Svc(nameOf(it), it))
                saveServices(out)
            }
        }
        return out
    }

    private fun saveServices(l: List<Svc>) {
        val arr = JSONArray()
        l.forEach { arr.put(JSONObject().put("name", it.name).put("type", it.l.type).put("server", it.l.server).put("user", it.l.user).put("pass", it.l.pass).put("", it.l.m3u).put("", it.l.epg)) }
        prefs.edit().putString("iptvServices", Vault.seal(arr.toString())).apply()
    }

    fun isActive(s: Svc) = login?.let { keyOf(it) } == keyOf(s.l)
    fun describe(s: Svc) = if (s.l.type == "xtream") s.l.server.removePrefix("http://").removePrefix("https://") + " · user " + s.l.user.take(2) + "•••" else "Playlist link (M3U)"

    private fun setActive(n: Login) {
        prefs.edit().putString("", n.type).putString("iptvServer", n.server).putString("", n.user)
            .putString("", Vault.seal(n.pass)).putString("", Vault.seal(n.m3u)).putString("", n.epg).apply()
        synchronized(this) {
            db = Db()
            infoMem.clear()
            heroes = Pair(JSONArray(), JSONArray())
            shortEpg.clear()
            shortTried.clear()
            shortDone.clear()
        }
    }

    /**
     * Make this saved service the one in use. Only the in-memory derived state is renewed —
     * it describes the channel list that just changed.
     */
    fun switchTo(s: Svc) {
        if (isActive(s)) return
        setActive(s.l)
    }

    /** Delete one saved service and only its data. Returns true when it was the last one. */
    fun removeService(s: Svc): Boolean {
        val key = keyOf(s.l)
        val rest = services().filter { keyOf(it.l) != key }
        // The cache files are keyed by service too, so removing one never throws away another's.
        File(appCtx.filesDir, "lineup-v3-" + fileKey(key) + ".json.gz").delete()   // this service's own lineup
        File(appCtx.filesDir, "guide-v3-" + fileKey(key) + ".json.gz").delete()    // this one's TV guide
        saveServices(rest)
        if (login?.let { keyOf(it) } == key) {
            val next = rest.firstOrNull()
            if (next != null) setActive(next.l) else forgetLogin()
        }
        return rest.isEmpty()
    }

    private fun fileKey(k: String) = Integer.toHexString(k.hashCode())
}
