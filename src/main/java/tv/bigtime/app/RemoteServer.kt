/*
 * Runs a small TCP command server for other devices on the local network and also acts as the
 * client that sends commands to such a server. start() binds a socket, advertises it with NSD, and
 * gives each accepted connection its own thread running handle(). handle() and ask() run mirrored
 * Link handshakes: the phone sends its public key and nonce, the TV answers with its own plus a
 * flag saying whether the account key is mixed in. After that, every line in either direction is
 * sealed by the session. The outgoing connection state is shared between calls and guarded by the
 * object's monitor; stop() tears down the server side.
 */
package tv.bigtime.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Accepts remote commands over the local network and sends commands to another device's server.
object RemoteServer {
    /**
     * Preferred port only: if it can't be bound, start() falls back to a free port, and NSD
     * advertises whichever port is actually bound.
     */
    const val PORT = 47321
    const val TYPE = "_bigtimetv._tcp."
    @Volatile private var server: ServerSocket? = null
    private var nsd: NsdManager? = null
    private var reg: NsdManager.RegistrationListener? = null
    /**
     * Cleared at the start of each ask(); set to "update" or "signin" when the handshake is
     * refused on this side.
     */
    @Volatile var lastProblem = ""
    // Connections being served, closed by stop().
    private val clients = java.util.Collections.synchronizedSet(HashSet<Socket>())

    /**
     * Takes the id from Cloud.me, else Cloud.cached(), and caches a non-empty one in prefs;
     * otherwise falls back to the cached value, or "" if reading prefs throws.
     */
    fun key(): String {
        val id = Cloud.me?.obfuscatedId ?: Cloud.cached()?.obfuscatedId
        if (id != null) {                                   // remember the current id, used when
            if (id.isNotEmpty() && Proxy.prefs.getString("remoteKey", "") != id)
                Proxy.prefs.edit().putString("remoteKey", id).apply()   // no account is available
            return id
        }
        return try { Proxy.prefs.getString("remoteKey", "") ?: "" } catch (_: Exception) { "" }
    }

    /**
     * Blocks the connection thread for at most 3 seconds; on timeout it returns null while the
     * posted call still runs later. Called on the main thread itself, it would always wait the
     * full 3 seconds and return null.
     */
    private fun onMain(onCommand: (String) -> String?, cmd: String): String? {
        var out: String? = null
        val done = CountDownLatch(1)
        Bg.main.post {
            try { out = onCommand(cmd) } finally { done.countDown() }
        }
        done.await(3, TimeUnit.SECONDS)
        return out
    }

    // Commands that drive the on-screen keyboard; these are answered with the command's result.
    private fun keyboardCmd(c: String) = c == "field?" || c == "enter" || c.startsWith("type ")

    fun start(ctx: Context, onCommand: (String) -> String?) {
        if (server != null) return
        // reuseAddress is set before bind so it takes effect, and a failed bind closes the socket
        // before the fallback to ServerSocket(0); if that also fails, server stays null.
        val srv = try { ServerSocket().apply { reuseAddress = true; try { bind(InetSocketAddress(PORT)) } catch (e: Exception) { close(); throw e } } }
            catch (_: Exception) { try { ServerSocket(0) } catch (_: Exception) { return } }
        server = srv
        // accept() throws once stop() closes srv, which ends this daemon loop; clients are tracked
        // so stop() can close them too.
        Thread {
            while (!srv.isClosed) {
                val s = try { srv.accept() } catch (_: Exception) { break }
                clients.add(s)
                Thread { handle(s, onCommand) }.start()
            }
        }.apply { isDaemon = true; start() }
        // Registration errors are swallowed, so the server keeps working without discovery; nsd
        // and reg are stored only after registerService returns.
        try {
            val info = NsdServiceInfo().apply {
                serviceName = "${Build.MODEL}"; serviceType = TYPE; port = srv.localPort }
            val r = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(i: NsdServiceInfo) {}
                override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) {}
                override fun onServiceUnregistered(i: NsdServiceInfo) {}
                override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
            }
            val mgr = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
            mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, r)
            nsd = mgr; reg = r
        } catch (_: Exception) {}
    }

    private fun handle(s: Socket, onCommand: (String) -> String?) {
        try {
            // An idle client makes readLine throw after 15 s, which ends the connection through
            // the finally block.
            s.soTimeout = 15000
            val r = BufferedReader(InputStreamReader(s.getInputStream()))
            val out = s.getOutputStream()
            val first = r.readLine() ?: return
            val p = first.split(*charArrayOf())
            if (p.size != 3 || p[0] != "") { say(out, ""); return }

            val phoneNonce = Link.dec(p[2])
            if (phoneNonce.size != 16) { say(out, ""); return }

            // The key is captured once, so a later change can be detected per command and the
            // session torn down.
            val key = key()
            val kp = Link.keyPair()
            val tvNonce = Link.nonce()
            val sess = Link.Session(Link.sessionKey(Link.shared(kp, Link.dec(p[1])), key, phoneNonce, tvNonce), Link.TV)

            // The trailing flag tells the client whether to mix its own key into the session key,
            // so both sides derive the same one.
            say(out, "${Link.enc(kp.public.encoded)} ${Link.enc(tvNonce)} ${if (key.isEmpty()) "0" else "1"}")

            while (true) {
                val line = r.readLine() ?: return
                // A line that fails to open gets an unsealed empty reply and closes the
                // connection.
                val cmd = sess.open(line) ?: run { say(out, ""); return }
                // commands are cut to 2000 characters
                val body = cmd.take(2000)
                // the key changed since the handshake: end the session
                if (key() != key) { say(out, sess.seal("")); return }
                // without a key only keyboard commands are accepted
                if (key.isEmpty() && !keyboardCmd(body)) { say(out, sess.seal("")); return }
                // keyboard commands run on the main thread and their result is sent back
                if (keyboardCmd(body)) {
                    // Null if the main thread didn't finish within 3 seconds.
                    val result = onMain(onCommand, body)
                    // after enter, wait a moment and report the field's state
                    val reply = if (body == "enter") { Thread.sleep(450); onMain(onCommand, "field?") } else result
                    // A non-null result is sent with a leading space, e.g. "abc" becomes " abc";
                    // null becomes an empty sealed reply.
                    say(out, sess.seal(reply?.let { " $it" } ?: "")); continue
                }
                // other commands are posted to the main thread and acknowledged at once
                Bg.main.post { onCommand(body) }
                // The acknowledgement goes out before onCommand runs, so it doesn't report the
                // command's outcome.
                say(out, sess.seal(""))
            }
        } catch (_: Exception) {
        } finally { clients.remove(s); try { s.close() } catch (_: Exception) {} }
    }

    /**
     * Each message is one UTF-8 line, flushed at once, to match readLine on the peer.
     */
    private fun say(out: OutputStream, s: String) {
        out.write((s + "\n").toByteArray(Charsets.UTF_8)); out.flush()
    }

    /**
     * Closing the sockets makes accept() and readLine() throw, so the threads exit. The set is
     * locked explicitly because iterating a synchronizedSet requires it.
     */
    fun stop() {
        try { reg?.let { nsd?.unregisterService(it) } } catch (_: Exception) {}
        reg = null
        try { server?.close() } catch (_: Exception) {}
        server = null
        synchronized(clients) { clients.forEach { try { it.close() } catch (_: Exception) {} }; clients.clear() }
    }

    /**
     * True for any reply, including an empty acknowledgement.
     */
    fun send(t: Target, cmd: String): Boolean = ask(t, cmd) != null

    /**
     * A plain class, so the check against the current target in ask() compares identity: a new
     * Target with the same host and port forces a reconnect.
     */
    class Target(val name: String, val host: InetAddress, val port: Int)

    /**
     * Client-side connection state, read and written only inside synchronized(this) blocks.
     */
    @Volatile private var sock: Socket? = null
    @Volatile private var to: Target? = null
    private var reader: BufferedReader? = null
    private var sess: Link.Session? = null

    // The outgoing connection is kept open between commands and dropped on any failure.
    private fun drop() {
        // Clearing sess is enough to make the next ask() reconnect and handshake again.
        try { sock?.close() } catch (_: Exception) {}
        sock = null; reader = null; sess = null
    }

    /**
     * Synchronized so it can't tear down a connection in the middle of an ask().
     */
    @Synchronized fun reset() = drop()

    /**
     * Makes up to two attempts. Any exception drops the connection and retries, so a command whose
     * reply was lost is sent again on a fresh connection.
     */
    fun ask(t: Target, cmd: String): String? {
        synchronized(this) {
            lastProblem = ""
            repeat(2) {
                try {
                    // The connection is reused only for the same Target object with a live socket
                    // and session.
                    if (sock == null || sock!!.isClosed || to != t || sess == null) {
                        drop()
                        val s = Socket().apply { soTimeout = 4000; tcpNoDelay = true }
                        s.connect(InetSocketAddress(t.host, t.port), 3000)
                        sock = s; to = t
                        val r = BufferedReader(InputStreamReader(s.getInputStream()))
                        reader = r

                        val kp = Link.keyPair()
                        val phoneNonce = Link.nonce()
                        s.getOutputStream().write("${Link.enc(kp.public.encoded)} ${Link.enc(phoneNonce)}\n".toByteArray(Charsets.UTF_8))
                        s.getOutputStream().flush()

                        // A closed stream throws here, which leads to the retry.
                        val resp = r.readLine() ?: throw IOException("no answer")
                        val q = resp.split(*charArrayOf())
                        // an answer in another format means the other side needs an update
                        if (q.size != 4 || q[0] != "") { drop(); lastProblem = "update"; return null }

                        // the other side asks for the account key when it has one
                        val keyed = q[3] == "1"
                        val key = key()
                        // Refused without a retry, because the server expects a key this device
                        // doesn't have.
                        if (keyed && key.isEmpty()) { drop(); lastProblem = "signin"; return null }

                        // Same argument order as the server (phone nonce, then TV nonce), with the
                        // key included only when the server said so.
                        sess = Link.Session(Link.sessionKey(Link.shared(kp, Link.dec(q[1])),
                            if (keyed) key else "", phoneNonce, Link.dec(q[2])), Link.PHONE)
                    }
                    val session = sess!!
                    sock!!.getOutputStream().write((session.seal(cmd) + "\n").toByteArray(Charsets.UTF_8))
                    sock!!.getOutputStream().flush()
                    // Reads time out after 4 s, which counts as a failed attempt.
                    val line = reader!!.readLine() ?: throw IOException("closed")
                    // A blank line, or one that fails to open, counts as an empty reply.
                    val resp = if (line == "") "" else session.open(line) ?: ""
                    // any other reply means the session is out of step: reconnect and retry
                    if (resp == "" || resp.startsWith("")) return resp
                    drop()
                } catch (_: Exception) { drop() }
            }
            // Reached only after both attempts failed.
            return null
        }
    }
}
