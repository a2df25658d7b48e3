package tv.bigtime.app

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.view.View
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import tv.bigtime.app.Harness.later
import tv.bigtime.app.Harness.press
import tv.bigtime.app.Harness.texts
import tv.bigtime.app.Harness.type
import tv.bigtime.app.Harness.until

/** The account jobs on a TV (through MainActivity) and on a phone (AccountView as MainActivity builds it). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AccountTest {
    @Test
    fun emailSignInForgotAndSignUp() {
        val act = AccountKit.tv()
        val root = act.window.decorView
        press(root, "Sign in with email and password")
        type(root, "Email", "viewer@example.com"); type(root, "Password", "not-my-password")
        AccountKit.offline { press(root, "Sign in"); until { "Signing in…" !in texts(root) } }
        assertTrue(texts(root).toString(), "Can't reach the BigTime TV account service. Check the internet connection." in texts(root))
        press(root, "Sign in")
        until { "That email and password don't match an account." in texts(root) }
        press(root, "Forgot password?")
        until { "A link to choose a new password is on its way to viewer@example.com." in texts(root) }
        type(root, "Password", "watch-tv-2024"); press(root, "Sign in")
        until { "Signed in as viewer@example.com." in texts(root) && "Monthly — $6.99 a month" in texts(root) }
        press(root, "Sign out")
        until { "Sign in with email and password" in texts(root) }
        assertFalse(Cloud.signedIn)

        // A new account with a code the service refuses: made anyway, and the paywall says so.
        val email = "new-${System.nanoTime()}@example.com"
        press(root, "Create a new account — 30 days free")
        type(root, "Email", email); type(root, "Password (at least 8 characters)", "my-new-pass")
        type(root, "Promo or invite code (optional)", "ABCD-EFGH-JKLM")
        press(root, "Create account")
        until { texts(root).any { it.startsWith("The code didn't work: That code isn't valid.") } }
        assertTrue("Signed in as $email." in texts(root))
        // Deleting an account is SettingsTest's.
    }

    @Test
    fun tvSignsInByCodeAfterOneExpires() {
        val act = AccountKit.tv()
        val root = act.window.decorView
        press(root, "Sign in with my phone or computer")
        until { AccountKit.code(root) != null }
        val first = AccountKit.code(root)
        try {
            System.setProperty("stubs.clock", "660000")    // eleven minutes on: the code runs out
            later(3000)
            until { AccountKit.code(root).let { it != null && it != first } }
        } finally { System.clearProperty("stubs.clock") }
        assertTrue(texts(root).toString(), "The code expired." in texts(root))
        // Signed in on a computer at the address the TV shows.
        assertTrue(texts(root).any { "go to https://accounts.example/tv and sign in" in it })
        AccountKit.send("/tv", "code=${AccountKit.code(root)}&email=viewer%40example.com&password=watch-tv-2024")
        until { later(3000); "Signed in as viewer@example.com." in texts(root) }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun phoneSignsInTvs() {
        val (root, v) = AccountKit.phone()
        v.welcome()
        val tv = AccountKit.post("/api/device/start", JSONObject().put("device", "Living room TV").put("deviceId", "tv-living"))
        press(root, "Enter the code shown on my TV")
        type(root, "Code on the TV, e.g. BCDF-GHJK", "BCDF")
        press(root, "Sign in my TV")
        assertTrue("The code on the TV has 8 letters, like BCDF-GHJK." in texts(root))
        type(root, "Code on the TV, e.g. BCDF-GHJK", tv.getString("userCode").lowercase())
        type(root, "Email", "family@example.com"); type(root, "Password", "family-room-7")
        press(root, "Sign in my TV")
        until { "Continue on this phone" in texts(root) }
        press(root, "Continue on this phone")
        until { "Signed in as family@example.com." in texts(root) }

        // Signed in here: another TV, with the account's password.
        v.companion(null)
        val tv2 = AccountKit.post("/api/device/start", JSONObject().put("device", "Bedroom TV").put("deviceId", "tv-bedroom"))
        press(root, "📺  Sign in a TV (enter the code on the TV)")
        type(root, "Code on the TV, e.g. BCDF-GHJK", tv2.getString("userCode"))
        type(root, "Password", "family-room-7")
        press(root, "Sign in my TV")
        until { "It continues by itself in a few seconds, signed in as family@example.com." in texts(root) }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun phoneAccountPage() {
        val (root, v) = AccountKit.phone()
        val email = "page-${System.nanoTime()}@example.com"
        Cloud.signup(email, "page-pass-1", "Kim")
        AccountKit.post("/api/login", JSONObject().put("email", email).put("password", "page-pass-1").put("device", "Den TV").put("deviceId", "tv-den"))
        v.companion(null)
        until { "Signed in as $email\nNo subscription" in texts(root) && "2 of 5 device spots used" in texts(root) }
        press(root, "Remove")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { "1 of 5 device spots used\nDen TV removed — it loses access within 5 minutes." in texts(root) }

        press(root, "🎁  Invite a friend — a month free for both")
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val invite = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(invite, invite.startsWith("Your invite code:  ") && invite.endsWith("So far: 0 invited · 0 subscribed · 0 months earned"))

        press(root, "🎟  Redeem a code")
        type(root, "Your code", "abcd efgh jklm")
        press(root, "Redeem")
        until { "That code isn't valid. Check it and try again." in texts(root) }
        press(root, "Back")
        press(root, "Sign out")
        until { "Enter the code shown on my TV" in texts(root) }
        assertFalse(Cloud.signedIn)
    }
}

/** Ways in for the account tests: a TV or a phone, the account service as another device, and no network. */
internal object AccountKit {
    fun tv(): MainActivity {
        Harness.stubs()
        features(tv = true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A phone: the account view in an activity, after the parts MainActivity starts first. */
    fun phone(): Pair<View, AccountView> {
        Harness.stubs()
        features(tv = false)
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        Proxy.init(act); License.init(act)
        Cloud.logout()
        val v = AccountView(act, act) {}
        act.setContentView(v)
        return act.window.decorView to v
    }

    private fun features(tv: Boolean) = shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
        setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
        setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv)
    }

    /** The TV code on screen. */
    fun code(root: View) = texts(root).firstOrNull { Regex("[A-Z0-9]{4}-[A-Z0-9]{4}").matches(it) }

    /** A request to the account service from elsewhere (a browser, another TV). */
    fun send(path: String, body: String): String {
        val c = URL("https://accounts.example$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        return (if (c.responseCode >= 400) c.errorStream else c.inputStream).bufferedReader().use { it.readText() }
    }
    fun post(path: String, body: JSONObject) = JSONObject(send(path, body.toString()))

    /** Runs block with every connection sent to a closed port, as when the service can't be reached. */
    fun offline(block: () -> Unit) {
        val dead = ServerSocket(0).use { it.localPort }
        val was = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(u: URI) = listOf(java.net.Proxy(java.net.Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", dead)))
            override fun connectFailed(u: URI, a: SocketAddress, e: IOException) {}
        })
        try { block() } finally { ProxySelector.setDefault(was) }
    }
}
