/*
 * Tests SetupView on a bare Activity, with its completion callback counting successful saves.
 * Before each test, Harness.stubs runs before Proxy and Weather are initialised, and the view is
 * started only after it is the content view. save() types fields by their hints, presses Save and
 * waits out the login check, returning the last text shown. Field values persist between save()
 * calls within one test.
 */
package tv.bigtime.app

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Stubs

/** Adding an IPTV service in SetupView: each login is checked with the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SetupTest {
    /**
     * The field hints, used to find each field by its visible hint text.
     */
    private val server = "Server address, e.g. http://line.example.com:8080"
    private val playlist = "Playlist link (M3U), starts with http"
    private val zip = "Your ZIP code for the weather — optional"
    private lateinit var setup: SetupView
    /**
     * Counts calls of SetupView's completion callback. It stays 0 as long as every save is
     * refused.
     */
    private var done = 0

    @Before fun open() {
        Harness.stubs()
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        Proxy.init(act); Weather.init(act)
        setup = SetupView(act) { done++ }
        act.setContentView(setup)
        setup.start()
    }

    // Types the fields, presses Save and gives the status line once the check is over.
    private fun save(vararg fields: Pair<String, String>): String {
        // Only the fields given are typed, and the others keep what earlier calls typed.
        for ((h, t) in fields) Harness.type(setup, h, t)
        Harness.press(setup, "Save and start watching")
        // Waits until the checking message is gone, which marks the end of the login check.
        Harness.until { "Checking the login with your provider…" !in Harness.texts(setup) }
        // The last text is the status line, which is empty after a successful save.
        return Harness.texts(setup).last()
    }

    @Test fun xtreamLoginIsCheckedAndSaved() {
        assertEquals("", save(server to Stubs.iptvUrl, "Username" to "demo", "Password" to "demo1234", zip to "10001"))
        assertEquals(1, done)
        assertEquals("10001", Weather.zip)
        // Exactly one saved service is expected, holding the four typed login values.
        val l = Engine.services().single().l
        assertEquals(listOf("xtream", Stubs.iptvUrl, "demo", "demo1234"), listOf(l.type, l.server, l.user, l.pass))
    }

    @Test fun wrongXtreamLoginOrZipSaysWhy() {
        assertEquals("Fill in the server, username and password from your provider.", save(server to Stubs.iptvUrl, "Username" to "demo"))
        // The username from the previous call is kept, so this call only adds the wrong password.
        assertEquals("Your provider didn't accept that username and password.", save("Password" to "wrong"))
        assertTrue(save("Username" to "lapsed", "Password" to "lapsed1234").startsWith("Your provider says this login is \u201cExpired"))
        // a bad ZIP stops before the (good) login is checked
        assertEquals("A ZIP code is 5 digits — or leave it empty.", save("Username" to "demo", "Password" to "demo1234", zip to "123"))
        assertEquals(0, done)
    }

    @Test fun playlistLinkIsChecked() {
        // Switches the form to playlist mode, which shows the playlist field.
        Harness.press(setup, "Playlist link (M3U)")
        assertEquals("The playlist link should start with http:// or https://", save(playlist to "iptv.example/get.php"))
        // With a wrong password in the link, the server answers 401 and the status line quotes
        // that code.
        assertEquals("Couldn't open the playlist link (HTTP 401).", save(playlist to "${Stubs.iptvUrl}/get.php?username=demo&password=wrong"))
        assertEquals(0, done)
        assertEquals("", save(playlist to "${Stubs.iptvUrl}/get.php?username=demo&password=demo1234"))
        assertEquals(1, done)
    }
}
