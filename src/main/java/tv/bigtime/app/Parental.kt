/*
 * Guards adult content and protected actions with a four-digit PIN stored in Proxy.prefs as a
 * salted SHA-256 hash. choose collects the PIN twice and passes it to set, which makes a fresh
 * salt; ask shows a dialog whose answer goes through check. check compares hashes and counts
 * misses toward a one-minute lockout that locked reports. Both dialogs wire their positive button
 * in an on-show listener, so a wrong entry keeps the dialog open. The miss counter and lockout
 * time exist only in memory.
 */
package tv.bigtime.app

import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.security.MessageDigest
import java.security.SecureRandom

/** Parental control: a 4-digit PIN (salted SHA-256), adult categories hidden while it is set
 *  and not yet entered. */
object Parental {
    private const val HASH = "pinHash"
    private const val SALT = "pinSalt"
    /**
     * set clears this on every save or removal; while it is false and a PIN exists, hideAdult
     * returns true.
     */
    @Volatile var unlocked = false

    fun isSet(): Boolean = !Proxy.prefs.getString(HASH, "").isNullOrEmpty()

    /** Adult categories/rows hidden right now. Kids profiles never see them, period. */
    fun hideAdult(): Boolean = Household.isKids() || (isSet() && !unlocked)

    private fun hash(pin: String, salt: String): String {
        // Salt and PIN are joined with a colon before digesting, so the same PIN stores a
        // different hash after each set.
        val bytes = MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Five wrong attempts in a row = a one-minute lockout. */
    private var wrong = 0
    private var lockedUntil = 0L

    fun check(pin: String): Boolean {
        // With no PIN stored, every entry passes and the miss counter is left alone.
        if (!isSet()) return true
        val ok = hash(pin, Proxy.prefs.getString(SALT, "") ?: "") == Proxy.prefs.getString(HASH, "")
        // The fifth consecutive miss starts a 60-second lockout and zeroes the counter, so the
        // next lockout needs five more misses; any success also resets the count.
        if (ok) wrong = 0 else if (++wrong >= 5) { wrong = 0; lockedUntil = System.currentTimeMillis() + 60_000 }
        return ok
    }
    fun set(pin: String?) {
        // Null removes both keys, which turns the PIN off.
        if (pin == null) { Proxy.prefs.edit().remove(HASH).remove(SALT).apply(); unlocked = false; return }
        // Sixteen random bytes, hex-encoded, give a 32-character salt that is new on every save.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        Proxy.prefs.edit().putString(SALT, salt).putString(HASH, hash(pin, salt)).apply(); unlocked = false
    }
    fun locked() = System.currentTimeMillis() < lockedUntil

    private fun box(ctx: Context, hint: String) = EditText(ctx).apply {
        this.hint = hint; inputType = 0x00000012; filters = arrayOf(InputFilter.LengthFilter(4))
        gravity = Gravity.CENTER; textSize = 26f; imeOptions = EditorInfo.IME_ACTION_DONE
        letterSpacing = 0.4f; setSingleLine()
    }

    private fun toast(ctx: Context, t: String) = Toast.makeText(ctx, t, Toast.LENGTH_LONG).show()

    /** Ask for the PIN, then run [ok] on the right answer. [why] says what's being protected. */
    fun ask(ctx: Context, why: String, ok: () -> Unit) {
        // With no PIN, the protected action runs at once and no dialog is shown.
        if (!isSet()) return ok()
        if (locked()) return toast(ctx, "Too many wrong PINs — try again in a minute.")
        val f = box(ctx, "PIN")
        // The OK button is wired once the dialog shows, so a wrong PIN keeps the dialog open.
        val dlg = AlertDialog.Builder(ctx).setTitle("Enter the parental PIN").setMessage(why)
            .setView(pad(ctx, f)).setNegativeButton("Cancel", null).setPositiveButton("OK", null).create()
        fun go() {
            if (check(f.text.toString())) { dlg.dismiss(); ok() }
            else {
                // The box is emptied so the next try starts blank; the message depends on whether
                // this miss started the lockout.
                f.setText(""); f.error = if (locked()) "Too many wrong PINs — wait a minute" else "That PIN isn't right"
                if (locked()) dlg.dismiss() // tripping the lockout closes the dialog
            }
        }
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { go() }
            f.requestFocus()
        }
        onEnter(f) { go() } // Enter on the keypad checks too
        dlg.show()
    }

    /** Two entries to pick one, same screen: Save requires the two boxes to agree. */
    fun choose(ctx: Context, done: () -> Unit) {
        val a = box(ctx, "New 4-digit PIN"); val b = box(ctx, "Same PIN again")
        val col = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.VERTICAL; addView(a); addView(b) }
        val dlg = AlertDialog.Builder(ctx).setTitle("Choose a parental PIN")
            .setMessage("4 digits. Keep it from the children: it unlocks adult categories and lets a kids profile switch to another.")
            .setView(pad(ctx, col)).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create()
        fun go() {
            val x = a.text.toString(); val y = b.text.toString()
            // Only the length is checked. The four-character filter from box caps input, so this
            // rejects short entries before the two boxes are compared.
            when { x.length != 4 -> a.error = "4 digits"
                   x != y -> { b.setText(""); b.error = "The two PINs don't match" }
                   else -> { set(x); dlg.dismiss(); toast(ctx, "Parental PIN saved — adult categories are now hidden until it's entered."); done() } }
        }
        dlg.setOnShowListener { dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { go() }; a.requestFocus() }
        // Enter in the first box moves focus to the second instead of saving.
        onEnter(a) { b.requestFocus() }; onEnter(b) { go() }
        dlg.show()
    }

    private fun pad(ctx: Context, v: View) = android.widget.LinearLayout(ctx).apply {
        orientation = android.widget.LinearLayout.VERTICAL
        // Adds 24 dp side padding and 8 dp top padding; the child fills the width and wraps its
        // height.
        val p = dp(ctx, 24); setPadding(p, dp(ctx, 8), p, 0); addView(v, android.widget.LinearLayout.LayoutParams(-1, -2))
    }
}
