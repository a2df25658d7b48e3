/*
 * Tests the panels behind the tab row's Weather and Help on AccountKit.tv()'s activity. The
 * forecast test saves a ZIP through SetupView and then opens Weather. The error test sets
 * Weather.zip directly for each case. The help test follows each started intent into a built
 * GuidesActivity and checks which asset URL its WebView loads and which links its client lets
 * through.
 */
package tv.bigtime.app

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Stubs
import tv.bigtime.app.Harness.press
import tv.bigtime.app.Harness.texts
import tv.bigtime.app.Harness.type
import tv.bigtime.app.Harness.until

/** What the tab row's Weather and Help open (the forecast for the saved ZIP, the bundled guides), and day labels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class WeatherTest {
    /**
     * Collects every view of type T under v. It is reified so that filterIsInstance can check the
     * type at run time.
     */
    private inline fun <reified T : View> all(v: View) = Harness.views(v).filterIsInstance<T>()

    @Test
    fun zipTypedAtSetupGivesTheForecast() {
        val act = AccountKit.tv()
        val root = act.window.decorView
        var saved = false
        val setup = SetupView(act) { saved = true }
        act.addContentView(setup, FrameLayout.LayoutParams(-1, -1))
        setup.start()
        type(setup, "Server address, e.g. http://line.example.com:8080", Stubs.iptvUrl)
        type(setup, "Username", "demo"); type(setup, "Password", "demo1234")
        type(setup, "Your ZIP code for the weather — optional", "10001")
        press(setup, "Save and start watching")
        // Waits for SetupView's callback, which fires only after the login and ZIP are accepted.
        until { saved }
        setup.visibility = View.GONE

        act.openWeather()
        // The header begins with the place found for ZIP 10001 and ends with an update time, hence
        // the prefix match.
        until { texts(root).any { it.startsWith("Weather · New York, NY · updated ") } }
        val panel = all<WeatherView>(root).single()
        assertTrue(texts(panel).containsAll(listOf("7-day outlook", "Source: US National Weather Service", "Close")))
        // The scroll row's single child holds one cell per day, so the test expects seven.
        assertEquals(7, (all<HorizontalScrollView>(panel).single().getChildAt(0) as ViewGroup).childCount)
        press(panel, "Close")
        assertFalse(panel.isShown)
    }

    @Test
    fun weatherSaysWhyThereIsNoForecast() {
        val act = AccountKit.tv()
        val root = act.window.decorView
        // Each ZIP is paired with the message it should produce: empty asks for a ZIP, 99999 is
        // unknown, and 90210 reaches the weather service, which answers 404.
        for ((zip, said) in listOf("" to "Add your ZIP code in Settings → Weather.",
                "99999" to "99999 isn't a US ZIP code we know.",
                "90210" to "Weather isn't available right now (the weather service answered 404).")) {
            Weather.zip = zip
            act.openWeather()
            until { said in texts(root) }
        }
        // Weather.zip is still 90210 from the loop's last pair, which is what the settings should
        // then display.
        press(root, "Set my ZIP code")      // the panel closes and the settings show the ZIP
        assertTrue("Set my ZIP code" !in texts(root) && "90210" in texts(root))
    }

    @Test
    fun helpOpensOnlyTheBundledGuides() {
        val act = AccountKit.tv()
        val root = act.window.decorView
        fun opened(): WebView {
            // Builds GuidesActivity from the next intent the activity started. Each call takes one
            // intent, so it must follow exactly one press or open.
            val g = Robolectric.buildActivity(GuidesActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
            return all<WebView>(g.window.decorView).single()
        }
        press(root, "Guides: how to install and use BigTime TV")
        val web = opened()
        assertEquals("file:///android_asset/guides/index.html", shadowOf(web).lastLoadedUrl)
        act.addService(true)
        press(root, "Guide: adding your service")
        assertEquals("file:///android_asset/guides/iptv.html", shadowOf(opened()).lastLoadedUrl)
        // Opens and closes each bundled page, so the test fails if either asset is missing.
        for (page in listOf("index.html", "iptv.html")) act.assets.open("guides/$page").close()
        // Even a path that climbs with ../ is loaded from the guides folder, keeping only its last
        // name, bigtime.xml.
        GuidesActivity.open(act, "../../shared_prefs/bigtime.xml")
        assertEquals("file:///android_asset/guides/bigtime.xml", shadowOf(opened()).lastLoadedUrl)

        // Links: the guides and the web load in the view; other files and schemes are blocked.
        fun blocked(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            // The request differs only by URL. It always claims a main-frame GET made by a
            // gesture, with no headers.
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // A true result means the WebView client blocked the load. The guide page and the https
        // page load, while the file outside the guides and the market link are blocked.
        assertEquals(listOf(false, false, true, true), listOf("file:///android_asset/guides/iptv.html",
            "https://example.com/", "file:///data/data/tv.bigtime.app/shared_prefs/bigtime.xml", "market://details?id=x").map { blocked(it) })
    }
}
