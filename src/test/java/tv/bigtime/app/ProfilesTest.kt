/*
 * Checks per-profile lists and the parental PIN by calling Household and Parental directly and
 * switching profiles through MainActivity. The first test checks that each profile keeps its own
 * lists and that removing the active profile falls back to the first one. The second test chooses
 * a PIN, is asked for it when leaving a kids profile, and is locked out after five misses. Each
 * dialog is the latest alert dialog, taken after its posted setup has run.
 */
package tv.bigtime.app

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import tv.bigtime.app.Harness.type

/** Profiles (Household) and the parental PIN, through MainActivity's profile callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class ProfilesTest {
    @Test
    fun eachProfileKeepsItsListAndRemovingTheActiveOneGoesBackToTheFirst() {
        val act = AccountKit.tv()
        Household.ensureFirst("Sam")
        Household.setList("m", "sam-1", true)
        assertTrue(Household.addProfile("Ava", kids = false))
        act.switchProfile("Ava")
        assertEquals(emptyList<String>(), Household.list("m"))
        // setList adds the id to the active profile's "m" list; after the switch, Ava's list
        // starts empty.
        Household.setList("m", "ava-1", true)

        // Removing the active profile makes Sam active again, and Ava's lists go with her.
        act.removeProfile("Ava")
        assertEquals(listOf("Sam"), Household.profiles)
        assertTrue("sam-1" in Household.list("m") && "ava-1" !in Household.list("m"))
        Household.setList("m", "sam-2", true)
        val stored = Proxy.prefs.getString("household", "")!!
        // Sam's lists are stored under "household", and Ava leaves no "household:Ava" key behind.
        assertTrue(stored, "sam-1" in stored && "sam-2" in stored && "ava-1" !in stored)
        assertFalse(Proxy.prefs.contains("household:Ava"))
    }

    @Test
    fun pinIsChosenThenAskedToLeaveAKidsProfileAndLocksAfterFiveMisses() {
        val act = AccountKit.tv()
        Household.ensureFirst("Sam")
        Household.addProfile("Kid", kids = true)
        // Harness.later(0) runs the tasks already posted to the main looper, which wire the
        // dialog's buttons.
        fun dialog() = ShadowAlertDialog.getLatestAlertDialog().also { Harness.later(0) }   // its buttons are wired once shown
        fun box(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { box(g.getChildAt(it)) } }
        // Fills each field found by its hint, then presses OK; a rejected entry leaves the dialog
        // open.
        fun enter(d: AlertDialog, vararg pins: Pair<String, String>) {
            for ((hint, pin) in pins) type(d.window!!.decorView, hint, pin)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }

        Parental.choose(act) {}
        val choose = dialog()
        enter(choose, "New 4-digit PIN" to "1234", "Same PIN again" to "4321")
        assertTrue(choose.isShowing)
        enter(choose, "New 4-digit PIN" to "1234", "Same PIN again" to "1234")
        assertFalse(choose.isShowing)
        // Choosing a PIN also turns on hiding of adult content.
        assertTrue(Parental.isSet() && Parental.hideAdult())

        act.switchProfile("Kid")             // into a kids profile: no PIN asked
        assertEquals("Kid", Household.profile)
        act.switchProfile("Sam")
        val ask = dialog()
        enter(ask, "PIN" to "0000")
        assertEquals("Kid", Household.profile)
        // A wrong PIN keeps the kids profile and puts the error on the dialog's first text field.
        assertEquals("That PIN isn't right", box(ask.window!!.decorView)?.error)
        enter(ask, "PIN" to "1234")
        assertEquals("Sam", Household.profile)

        // Going back into Kid and out again opens a new PIN dialog.
        act.switchProfile("Kid"); act.switchProfile("Sam")
        val locked = dialog()
        // After five misses the dialog closes and Kid stays active; the next try only shows the
        // lockout toast and opens no new dialog.
        repeat(5) { enter(locked, "PIN" to "9999") }
        assertFalse(locked.isShowing)
        assertEquals("Kid", Household.profile)
        act.switchProfile("Sam")
        assertEquals("Too many wrong PINs — try again in a minute.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog() === locked)
    }
}
