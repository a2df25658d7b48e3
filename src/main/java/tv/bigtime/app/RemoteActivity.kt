/*
 * The phone-side remote, opened from the phone's account page. It finds BigTime TVs on the local
 * network through NSD, remembers the chosen one under "remoteTv", and sends it commands through
 * RemoteServer's client half on one worker thread: "key N" for a key code, and the keyboard
 * commands "type …", "enter" and "field?" for the TV's text fields. A failed command is explained
 * from RemoteServer.lastProblem.
 */
package tv.bigtime.app

import android.app.Activity
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import java.net.InetAddress
import java.util.concurrent.Executors

class RemoteActivity : Activity() {
    private var target: RemoteServer.Target? = null
    private val found = LinkedHashMap<String, RemoteServer.Target>()
    // Commands go out in order, off the main thread.
    private val out = Executors.newSingleThreadExecutor()
    private var nsd: NsdManager? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    // NSD resolves one service at a time.
    private val pending = ArrayDeque<NsdServiceInfo>()
    private var resolving = false
    private lateinit var status: android.widget.TextView
    private lateinit var tvs: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The process may start straight into this screen.
        Proxy.init(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(20), dp(20), dp(20)); setBackgroundColor(Col.BG)
        }
        status = label(16f, Col.DIM, lines = 4).apply { gravity = Gravity.CENTER }
        tvs = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(status, LinearLayout.LayoutParams(-1, -2))
        col.addView(tvs, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        fun row(vararg keys: Pair<String, Int>) = col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            for ((t, k) in keys) addView(button(t, false, 20f) { send("key $k") },
                LinearLayout.LayoutParams(dp(96), dp(56)).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) })
        }, LinearLayout.LayoutParams(-1, -2))
        row("1" to KeyEvent.KEYCODE_1, "2" to KeyEvent.KEYCODE_2, "3" to KeyEvent.KEYCODE_3)
        row("4" to KeyEvent.KEYCODE_4, "5" to KeyEvent.KEYCODE_5, "6" to KeyEvent.KEYCODE_6)
        row("7" to KeyEvent.KEYCODE_7, "8" to KeyEvent.KEYCODE_8, "9" to KeyEvent.KEYCODE_9)
        row("CH+" to KeyEvent.KEYCODE_CHANNEL_UP, "0" to KeyEvent.KEYCODE_0, "CH−" to KeyEvent.KEYCODE_CHANNEL_DOWN)
        row("▲" to KeyEvent.KEYCODE_DPAD_UP)
        row("◀" to KeyEvent.KEYCODE_DPAD_LEFT, "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "▶" to KeyEvent.KEYCODE_DPAD_RIGHT)
        row("▼" to KeyEvent.KEYCODE_DPAD_DOWN)
        row("Back" to KeyEvent.KEYCODE_BACK, "⏯" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // Typing into the field that has focus on the TV.
        val text = SetupView.field(this, "Type on the TV", InputType.TYPE_CLASS_TEXT)
        col.addView(text, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(12) })
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            addView(button("Send text", false, 16f) { send("type " + text.text) }, LinearLayout.LayoutParams(-2, dp(48)))
            addView(button("Enter", false, 16f) { send("enter") }, LinearLayout.LayoutParams(-2, dp(48)).apply { leftMargin = dp(10) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        text.onEnter { send("type " + text.text) }
        setContentView(ScrollView(this).apply { setBackgroundColor(Col.BG); addView(col) })

        // The TV chosen last time is tried at once; discovery finds the rest.
        Proxy.prefs.getString("remoteTv", "")?.split("|")?.takeIf { it.size == 3 }?.let { (name, host, port) ->
            runCatching { RemoteServer.Target(name, InetAddress.getByName(host), port.toInt()) }.getOrNull()?.let { choose(it, false) }
        }
        if (target == null) status.text = "Looking for your TV… It must be on and on the same Wi-Fi as this phone."
        discover()
    }

    private fun discover() {
        val mgr = getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        if (discovery != null) return
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, code: Int) { runOnUiThread { discovery = null } }
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onServiceFound(info: NsdServiceInfo) { runOnUiThread { pending.addLast(info); resolveNext() } }
        }
        try { mgr.discoverServices(RemoteServer.TYPE, NsdManager.PROTOCOL_DNS_SD, l); nsd = mgr; discovery = l } catch (_: Exception) {}
    }

    @Suppress("DEPRECATION")
    private fun resolveNext() {
        val mgr = nsd ?: return
        if (resolving) return
        val info = pending.removeFirstOrNull() ?: return
        resolving = true
        mgr.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(i: NsdServiceInfo, code: Int) { runOnUiThread { resolving = false; resolveNext() } }
            override fun onServiceResolved(i: NsdServiceInfo) {
                runOnUiThread {
                    resolving = false
                    i.host?.let { h -> add(RemoteServer.Target(i.serviceName, h, i.port)) }
                    resolveNext()
                }
            }
        })
    }

    /** One button per TV found. */
    private fun add(t: RemoteServer.Target) {
        if (found.put(t.name, t) != null) return
        tvs.addView(button("📺  " + t.name, false, 16f) { choose(t, true) },
            LinearLayout.LayoutParams(-1, dp(48)).apply { bottomMargin = dp(6) })
        if (target == null) status.text = "Choose your TV."
    }

    private fun choose(t: RemoteServer.Target, save: Boolean) {
        target = t
        if (save) Proxy.prefs.edit().putString("remoteTv", "${t.name}|${t.host.hostAddress}|${t.port}").apply()
        status.text = "Connecting to ${t.name}…"
        send("field?")
    }

    /** Sends [cmd] to the chosen TV; a reply shows as the status, a failure in words. */
    private fun send(cmd: String) {
        val t = target ?: run { status.text = "Choose your TV first."; return }
        out.execute {
            val reply = RemoteServer.ask(t, cmd)
            val problem = RemoteServer.lastProblem
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                status.text = when {
                    reply != null -> t.name + (if (reply.isNotBlank()) ":  " + reply.trim() else "")
                    problem == "update" -> "${t.name} answered in a way this phone doesn't understand. Update BigTime TV on both the TV and this phone."
                    problem == "signin" -> "${t.name} is signed in to a BigTime TV account. Sign in on this phone with the same account."
                    else -> "Can't reach ${t.name}. Is it on, and on the same Wi-Fi? Looking again…"
                }
                // Unreachable: look for it again.
                if (reply == null && problem != "update" && problem != "signin") { stopDiscovery(); discover() }
            }
        }
    }

    private fun stopDiscovery() {
        try { discovery?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Exception) {}
        discovery = null
    }

    override fun onDestroy() {
        stopDiscovery()
        out.execute { RemoteServer.reset() }
        out.shutdown()
        super.onDestroy()
    }
}
