/*
 * Tests that drive Settings inside MainActivity after Harness.mainScreens has signed in with a
 * fixed email and password. Each test first calls settings(), which sets act and presses the
 * Settings tab, so that root has a window to read. The tests then press and type by visible text
 * and hint, and check the shared objects the screen changes: Household, Parental, Engine,
 * Proxy.prefs, Teams, Cloud and the activity's sleep timer.
 */
package tv.bigtime.app

import android.app.AlertDialog
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.Stubs
import tv.bigtime.app.Harness.find
import tv.bigtime.app.Harness.press
import tv.bigtime.app.Harness.texts
import tv.bigtime.app.Harness.type
import tv.bigtime.app.Harness.until

/** Settings, opened from MainActivity's tab row once the main screens are reached behind the gates. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [TvResources::class])
class SettingsTest {
    /**
     * Only settings() assigns this, so reading root before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var act: MainActivity
    /**
     * A getter rather than a stored value, so each read follows the decor view of the activity
     * that settings() last set.
     */
    private val root: View get() = act.window.decorView

    @Test
    fun profileIsAddedAndSwitchedTo() {
        settings()
        val hint = "New profile's name"
        press(root, "Add profile")
        // Pressing Add profile with the name field still empty only shows a prompt and adds no
        // profile.
        assertTrue("Type a name for the new profile." in texts(root))
        type(root, hint, "Ava"); press(root, "Add profile")
        // The same name offered again as a kids profile is refused, so the list below still holds
        // two names.
        type(root, hint, "Ava"); press(root, "Add kids profile")
        assertTrue("There's already a profile called Ava." in texts(root))
        assertEquals(listOf("Me", "Ava"), Household.profiles)
        // inRow presses the Switch button in the row that holds the "Ava" text.
        inRow("Ava", "Switch")
        assertEquals("Ava", Household.profile)
        assertNull(find(root, "Profiles"))
    }

    @Test
    fun pinIsChosenThenAskedBeforeAdultGroupsShow() {
        settings()
        // Re-reads the whole lineup through Repo.list on every call, so it reflects the PIN state
        // at that moment: true before any PIN is set, false while adult groups are hidden.
        fun adult() = Repo.list(Repo.FILTER_ALL).any { it.name == "XX | After Dark" }
        fun dialog(vararg pins: Pair<String, String>) {
            // Takes the newest AlertDialog and calls Harness.later(0) before its fields are found
            // by their hints and its positive button is clicked.
            val d = ShadowAlertDialog.getLatestAlertDialog().also { Harness.later(0) }
            for ((h, pin) in pins) type(d.window!!.decorView, h, pin)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        assertTrue(adult())
        press(root, "Choose a PIN")
        // A new PIN needs the same four digits in both fields.
        dialog("New 4-digit PIN" to "2468", "Same PIN again" to "2468")
        assertTrue("On: adult groups are hidden until the PIN is entered." in texts(root))
        assertFalse(adult())
        assertTrue(Household.adult.containsMatchIn("Late Night 18+"))   // "18+" at the end of a name is adult too
        press(root, "Show adult groups")
        dialog("PIN" to "2468")
        assertTrue(adult())
        press(root, "Turn the PIN off")
        dialog("PIN" to "2468")
        assertTrue(!Parental.isSet() && "Off: adult groups show." in texts(root))
    }

    @Test
    fun serviceIsRemovedAndSwitchedTo() {
        // Builds one Xtream service as JSON, with the password derived from the user, e.g. "demo"
        // gives "demo-pass".
        fun svc(name: String, server: String, user: String) =
            "{\"name\":\"$name\",\"type\":\"xtream\",\"server\":\"$server\",\"user\":\"$user\",\"pass\":\"$user-pass\"}"
        settings {
            // Three services are stored as a JSON array under iptvServices. commit() writes
            // synchronously, so the list is in place when the call returns.
            Proxy.prefs.edit().putString("iptvServices", "[" + svc("Home", Stubs.iptvUrl, "xtream") + "," +
                svc("Cabin", "http://127.0.0.1:9", "demo") + "," + svc("Lodge", "http://127.0.0.1:8", "lodge") + "]").commit()
        }
        inRow("Lodge", "Remove")
        // Removing a row rebuilds the screen, so the test waits for the Settings tab and opens it
        // again.
        until { find(root, "Settings") != null }
        press(root, "Settings")
        // Lodge is gone, and the other two keep their saved order.
        assertEquals(listOf("Home", "Cabin"), Engine.services().map { it.name })
        assertTrue(texts(root).toString(), "Home — in use: ${Engine.summary()}" in texts(root))
        inRow("Cabin", "Switch")
        // Switching copies Cabin's server into the iptvServer key that the login is read from.
        assertEquals("http://127.0.0.1:9", Proxy.prefs.getString("iptvServer", ""))
        // Engine reads the login's other fields from emptied prefs keys, so the switched-to login reads as none.
        until { "Add your IPTV service first." in texts(root) }
    }

    @Test
    fun sleepTimerShowsItsEndAndStopsPlayback() {
        settings()
        press(root, "30 minutes")
        // sleepEnds holds milliseconds and Fmt.t is given seconds. A 30-minute timer ends
        // 1,800,000 ms after it is set.
        assertTrue("Playback stops at ${Fmt.t(act.sleepEnds / 1000)}." in texts(root))
        // Moves the clock on by exactly 30 × 60,000 = 1,800,000 ms, the full timer.
        Harness.later(30 * 60_000L)
        assertEquals("Sleep timer: playback stopped.", ShadowToast.getTextOfLatestToast())
        // Once the timer has fired, sleepEnds goes back to 0.
        assertEquals(0L, act.sleepEnds)
    }

    @Test
    fun coloursChange() {
        settings()
        press(root, "Day colours")
        assertTrue(Col.light)
    }

    @Test
    fun followedTeamShowsInTheTicker() {
        settings()
        // The league keys and the teams' separator are emptied, so each league offers one team: its whole list.
        val team = Teams.catalog("NCAAB").single()
        // Pressing a team's name follows it, and the row gains a check mark.
        press(root, team.name)
        assertTrue("✓  ${team.name}" in texts(root))
        assertEquals(listOf(team.id), Teams.mine.map { it.id })
        // Back leaves Settings, and the Guide tab shows the ticker that should name the followed
        // team.
        act.onBackPressed(); press(root, "Guide")
        assertTrue(texts(root).toString(), texts(root).any { it.startsWith("🏆  ${team.name}: ") })
    }

    @Test
    fun accountIsDeletedWithItsPassword() {
        // Any email other than the viewer's signs in with family-room-7, which is the password the
        // delete below must match.
        settings("family@example.com")
        val hint = "Your password, to delete the account"
        // A wrong password keeps the account. The answer comes asynchronously, hence the wait.
        type(root, hint, "not-my-password"); press(root, "Delete account")
        until { "That password isn't right." in texts(root) }
        type(root, hint, "family-room-7"); press(root, "Delete account")
        until { "Your account family@example.com and its devices were deleted." in texts(root) }
        assertFalse(Cloud.signedIn)
    }

    /** The main screens past the gates (Harness.mainScreens), then Settings opened from the tab row. */
    private fun settings(email: String = "viewer@example.com", arrange: () -> Unit = {}) {
        act = Harness.mainScreens(email, if (email == "viewer@example.com") "watch-tv-2024" else "family-room-7", arrange)
        press(root, "Settings")
    }

    /** Presses [button] on the row that [text] begins. */
    private fun inRow(text: String, button: String) = press(find(root, text)!!.parent as View, button)
}
