/*
 * Checks the card paywall, the manage dialog and the licence gate by driving MainActivity as a
 * user would, then reading the texts on screen. Each test starts from signedIn, which leaves the
 * plan list showing. Pressing a plan opens the checkout page in a dialog's WebView, and stripe
 * reads the latest dialog, so it only works after such a press. The page is then left with Back,
 * or a return to the paid URL is fired by hand. licenceRefused stores malformed or foreign tokens
 * in prefs and expects License.valid to reject each one.
 */
package tv.bigtime.app

import android.app.Dialog
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.bigtime.app.Harness.later
import tv.bigtime.app.Harness.press
import tv.bigtime.app.Harness.texts
import tv.bigtime.app.Harness.type
import tv.bigtime.app.Harness.until

/** The card paywall, the manage dialog and the licence gate, against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PayTest {
    private val yearly = "Yearly — $49.99 the first year, then $59.99 a year"

    /**
     * Signs in through the email form and waits for the yearly plan text, which shows the paywall
     * is up; returns the activity and its decor view so texts can be searched.
     */
    private fun signedIn(): Pair<MainActivity, View> {
        val act = AccountKit.tv()
        val root = act.window.decorView
        press(root, "Sign in with email and password")
        type(root, "Email", "viewer@example.com"); type(root, "Password", "watch-tv-2024")
        press(root, "Sign in")
        until { yearly in texts(root) }
        return act to root
    }

    /** Stripe's page, in its dialog. */
    private fun stripe(): Pair<Dialog, WebView> {
        val d = ShadowDialog.getLatestDialog()
        // Depth-first search that returns the first WebView under the dialog; the !! below fails
        // the test if the dialog has none.
        fun web(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        return d to web(d.window!!.decorView)!!
    }

    private fun leave(d: Dialog) {
        // Back is sent as a down then an up, because an Android dialog acts on Back when the key
        // is released after a tracked press.
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) d.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun paywallPlansAndAnUnpaidCheckout() {
        val (_, root) = signedIn()
        assertTrue("Monthly — $6.99 a month" in texts(root))
        assertTrue(texts(root).toString(), "Launch offer, until Dec 31, 2029: yearly is $49.99 for the first year, " +
            "then $59.99 a year. It's applied by itself — no code to type." in texts(root))

        press(root, yearly)
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        leave(stripe().first)
        until { "You left the payment page — nothing was charged." in texts(root) }
        // Runs the delayed steps that are due, then checks again, so a message that was cleared
        // later would fail the test.
        later(100)
        assertTrue(texts(root).toString(), "You left the payment page — nothing was charged." in texts(root))

        // Paid on Stripe's page, but the service never sees the money.
        press(root, yearly)
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val (_, wv) = stripe()
        val url = shadowOf(wv).lastLoadedUrl
        assertTrue(url, url.startsWith("https://checkout.stripe.com/"))
        // Calls the page client directly as if checkout had redirected back, passing the checkout
        // URL's last path segment as s.
        shadowOf(wv).webViewClient.onPageStarted(wv, "${Cloud.URL_BASE}/app/paid?s=" + url.substringAfterLast('/'), null)
        // Each pass moves the main clock on by 2.5 s so the app's delayed re-checks run; the wait
        // gives up after 90 s of real time.
        until(90) { later(2500); texts(root).any { it.startsWith("Stripe hasn't confirmed a payment yet.") } }
    }

    @Test
    fun manageDialog() {
        val (act, root) = signedIn()
        act.manageSubscription()
        val d = ShadowDialog.getLatestDialog()
        val shown = { texts(d.window!!.decorView) }
        until { "Close" in shown() }
        assertTrue(shown().toString(), shown().containsAll(listOf("Your subscription", "No subscription", yearly, "Monthly — $6.99 a month")))
        press(d.window!!.decorView, "Monthly — $6.99 a month")
        // The plan press opens checkout as a new dialog over the manage one, so the wait ends once
        // the latest dialog is a different object.
        until { ShadowDialog.getLatestDialog() !== d }
        leave(stripe().first)
        until { "You left the payment page — nothing was charged." in shown() }
        // Closing goes back through the gates: the stand-in issues no licence.
        press(d.window!!.decorView, "Close")
        // The refusal text appears on the activity's root, not in the dialog.
        until { "This service doesn't issue BigTime TV licences." in texts(root) }
    }

    @Test
    fun licenceRefused() {
        signedIn()
        // A restart signed in: the licence is asked for and refused.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { "This service doesn't issue BigTime TV licences." in texts(act.window.decorView) }
        assertFalse(License.valid())
        // Stored tokens that aren't the service's, for this device or another, don't open the gate.
        val b64 = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        val body = { dev: String -> b64("{\"v\":1,\"dev\":\"$dev\",\"kind\":\"paid\",\"iat\":0,\"exp\":86400000}") }
        // This device's id as the token body would carry it: the SHA-256 of "dev:" plus the device
        // id, hex-encoded and cut to 32 characters (the first 16 bytes).
        val mine = java.security.MessageDigest.getInstance("SHA-256").digest("dev:${Proxy.deviceId}".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
        // Four shapes: no dot, an empty body, a body for this device with a wrong signature, and a
        // body for another device.
        for (tok in listOf("no-dot", "." + b64("sig"), body(mine) + "." + b64("not a signature"), body("0".repeat(32)) + "." + b64("sig"))) {
            // licWall and licBoot are rewritten with each token, so every pass differs only in the
            // token.
            Proxy.prefs.edit().putString("lic", tok).putLong("licWall", System.currentTimeMillis()).putInt("licBoot", -1).commit()
            // The token is the assertion message, so a failure names the token that got through.
            assertEquals(tok, false, License.valid())
        }
    }
}
