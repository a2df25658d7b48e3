// Stand-in harness for tests and tries: one loopback HTTP server holding every stand-in (not the real
// services), plus a URL handler that sends the hosts the app names to it. Other hosts go out unchanged.
package stubs

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.Executors

object Stubs {
    // JVM-wide state lives in System properties: Robolectric may load this object in several class loaders.
    private const val PORT = "stubs.port"
    private const val ROUTED = "stubs.routed"

    /** Port of the one stand-in server in this JVM (0 before start). */
    val port: Int get() = System.getProperty(PORT)?.toIntOrNull() ?: 0
    val base: String get() = "http://127.0.0.1:$port"
    /** The IPTV provider's address, as a user types it into the setup screen. */
    val iptvUrl: String get() = "$base/iptv"

    /** The stand-in for each host the app's code names. */
    val hosts: Map<String, HttpHandler> by lazy {
        val img = ImageStub()
        mapOf(
            "accounts.example" to AccountStub(),
            "api.tvmaze.com" to TvMazeStub(),
            "www.wikidata.org" to WikidataStub(),
            "api.weather.gov" to WeatherGovStub(),
            "site.api.espn.com" to EspnStub(),
            "iptv-org.github.io" to IptvOrgStub(),
            "upload.wikimedia.org" to img,
            "static.tvmaze.com" to img,     // where TVmaze's answers keep their images
        )
    }

    /** Every host sent to the stand-in server; one with no stand-in answers 404 there. */
    val routed: Set<String> get() = hosts.keys + setOf("checkout.stripe.com")

    /** Where a URL of a routed host is sent, e.g. https://api.tvmaze.com/x?q → http://127.0.0.1:<port>/h/api.tvmaze.com/x?q */
    fun local(host: String, file: String) = "$base/h/$host$file"

    /** Starts the server and the routing once per JVM; later calls only return. */
    fun start(): Stubs {
        synchronized("stubs.lock".intern()) {
            if (System.getProperty(PORT) == null) {
                // made on a daemon thread so the server's own threads are daemons too
                var err: Throwable? = null
                val t = Thread {
                    try {
                        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
                        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stubs").apply { isDaemon = true } }
                        s.createContext("/iptv/", guard(IptvStub()))
                        for ((h, x) in hosts) s.createContext("/h/$h/", guard(x))
                        s.createContext("/h/", HttpHandler { it.send(404, "no stand-in for " + it.requestURI.path, "text/plain") })
                        s.start()
                        System.setProperty(PORT, s.address.port.toString())
                    } catch (e: Throwable) { err = e }
                }
                t.isDaemon = true; t.start(); t.join()
                err?.let { throw IllegalStateException("stand-in server failed to start", it) }
            }
            if (System.getProperty(ROUTED) == null) route()
        }
        return this
    }

    // Sends the routed hosts to the stand-in server. The JDK's own handlers stay reachable through URLs
    // made before the factory is set: URL(context, spec) keeps the context's handler for the same protocol.
    private fun route() {
        val http = URL("$base/")
        val https = URL("https://127.0.0.1/")
        val names = routed
        val local = "http://127.0.0.1:$port"
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http" && protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection = openConnection(u, null)
                    override fun openConnection(u: URL, p: Proxy?): URLConnection {
                        val host = u.host.lowercase()
                        val to = if (host in names) URL(http, "$local/h/$host/" + u.file.removePrefix("/").replace("|", "%7C"))
                            else URL(if (protocol == "http") http else https, u.toExternalForm())
                        return if (p == null) to.openConnection() else to.openConnection(p)
                    }
                }
            }
            System.setProperty(ROUTED, "1")
        } catch (e: Error) {
            System.setProperty(ROUTED, "failed")
            System.err.println("stubs: URL handler factory already set, app hosts are not routed: $e")
        }
    }

    // A handler that throws still answers, with 500 and the error.
    // Hosts a test lists in the property stubs.busy (comma-separated) answer 429, as a loaded service does.
    private fun guard(h: HttpHandler) = HttpHandler { ex ->
        val busy = System.getProperty("stubs.busy")?.split(',')?.any { ex.requestURI.path.startsWith("/h/$it/") } == true
        try { if (busy) ex.send(429, "Too Many Requests", "text/plain") else h.handle(ex) } catch (e: Throwable) {
            e.printStackTrace()
            try { ex.send(500, "stand-in failed: $e", "text/plain") } catch (e2: Throwable) { ex.close() }
        }
    }
}
