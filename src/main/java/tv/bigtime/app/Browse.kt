/*
 * Settings, the Browse screen that BrowseHost serves: one scrolling column of sections (account,
 * IPTV services, profiles, parental PIN, sleep timer, colours, my teams). open() rebuilds the
 * column from what the parts hold now, so each change shows at once; focus stays on the button
 * that was pressed. Each button hands its work to the member that does it: the host's callbacks,
 * Household, Parental or Teams. The owner supplies close (Back calls it too) and changed, which
 * refreshes the guide and VOD as a profile change does.
 */
package tv.bigtime.app

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.text.Regex

/** Matches any character that isn't an uppercase A–Z letter. */
private val NON_UPPERCASE = Regex("[^A-Z]")

internal class Browse(
    ctx: Context,
    private val host: BrowseHost,
    private val close: () -> Unit,
    private val changed: () -> Unit,
) : FrameLayout(ctx) {

    private val col = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 48), dp(ctx, 24), dp(ctx, 48), dp(ctx, 32))
    }

    init {
        setBackgroundColor(Col.BG)
        isClickable = true
        addView(ScrollView(ctx).apply { addView(col) }, LayoutParams(-1, -1))
    }

    fun open() {
        val was = (findFocus() as? TextView)?.text?.toString()
        visibility = VISIBLE
        col.removeAllViews()
        account(); services(); profiles(); pin(); sleep(); colours(); teams()
        // The pressed button keeps the focus when it is still there; else the first one takes it.
        val buttons = all(col).filter { it.isFocusable }
        (buttons.firstOrNull { it.text.toString() == was } ?: buttons.firstOrNull())?.requestFocus()
    }

    private fun account() {
        head("Account")
        val me = Cloud.me
        if (me != null) { line("Signed in as ${me.email}", Col.TEXT); line(Cloud.accessText(me.access)) }
        line(PayChannel.text("settingsLine"))
        buttons("Manage subscription" to { host.manageSubscription() }, "Sign out" to { close(); host.signOut() })
        val pw = field("Your password, to delete the account", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val error = line("")
        buttons("Delete account" to { host.deleteAccount(pw.text.toString()) { e -> error.text = e; if (e.isEmpty()) close() } })
    }

    private fun services() {
        head("IPTV services")
        for (s in Engine.services()) {
            val on = Engine.isActive(s)
            row(if (on) "${s.name} — in use: ${Engine.summary()}" else s.name,
                if (on) null else "Switch" to { close(); host.switchService(s) },
                "Remove" to { close(); host.removeService(s) })
        }
        buttons("Add another service" to { close(); host.addService(false) },
            "Change this login or my ZIP code" to { close(); host.addService(true) },
            "Forget this login" to { close(); host.forgetServer() })
    }

    private fun profiles() {
        head("Profiles")
        val all = Household.profiles; val active = Household.profile
        for (n in all) {
            row(n + (if (n == active) " — watching now" else "") + (if (Household.isKids(n)) " · kids" else ""),
                if (n == active) null else "Switch" to { close(); host.switchProfile(n) },
                if (n == all.first()) null else "Remove" to { host.removeProfile(n); open() })
        }
        val name = field("New profile's name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        val why = line("")
        fun add(kids: Boolean) {
            val n = name.text.toString().trim()
            if (Household.addProfile(n, kids)) open()
            else why.text = if (n.isEmpty()) "Type a name for the new profile." else "There's already a profile called $n."
        }
        buttons("Add profile" to { add(false) }, "Add kids profile" to { add(true) })
    }

    private fun pin() {
        head("Parental PIN")
        val done = { changed(); open() }
        if (!Parental.isSet()) {
            line("Off: adult groups show.")
            buttons("Choose a PIN" to { Parental.choose(context, done) })
            return
        }
        line(if (Parental.unlocked) "On: adult groups show until the app closes." else "On: adult groups are hidden until the PIN is entered.")
        buttons("Change the PIN" to { Parental.ask(context, "Change the parental PIN.") { Parental.choose(context, done) } },
            "Turn the PIN off" to { Parental.ask(context, "Turn the parental PIN off.") { Parental.set(null); done() } },
            if (Parental.unlocked) null else "Show adult groups" to
                { Parental.ask(context, "Show adult groups.") { Parental.unlocked = true; done() } })
    }

    private fun sleep() {
        head("Sleep timer")
        line(if (host.sleepEnds > 0) "Playback stops at ${Fmt.t(host.sleepEnds / 1000)}." else "Off.")
        buttons(*listOf("Off" to 0, "30 minutes" to 30, "1 hour" to 60, "90 minutes" to 90, "2 hours" to 120)
            .map { (t, m) -> t to { host.setSleep(m); open() } }.toTypedArray())
    }

    private fun colours() {
        head("Colours")
        buttons((if (Col.light) "Night colours" else "Day colours") to { host.restyle() })
    }

    private fun teams() {
        head("My teams")
        line(if (Teams.noSports) "No sports: the guide's ticker shows no scores." else "The guide's ticker shows the scores and games of the teams you follow.")
        buttons((if (Teams.noSports) "Show sports" else "No sports at all") to { Teams.noSports = !Teams.noSports; open() })
        if (Teams.noSports) return
        val mine = Teams.mine
        for (l in Teams.leagues.keys) {
            line(Teams.label(l), Col.TEXT)
            for (t in Teams.catalog(l)) {
                val on = mine.any { it.id == t.id }
                buttons((if (on) "✓  " else "") + t.name to
                    { Teams.mine = if (on) mine.filter { it.id != t.id } else mine + t; open() })
            }
        }
    }

    private fun head(t: String) = col.addView(label(context, 22f, Col.TEXT, bold = true).apply { text = t },
        LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(context, 22); bottomMargin = dp(context, 6) })

    private fun line(t: String, color: Int = Col.DIM) = label(context, 16f, color, maxLines = 3).apply { text = t }
        .also { col.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 4) }) }

    private fun field(hint: String, type: Int) = SetupView.field(context, hint, type)
        .also { col.addView(it, LinearLayout.LayoutParams(dp(context, 460), dp(context, 48)).apply { topMargin = dp(context, 10) }) }

    /** A text with buttons after it on one row, across the screen. */
    private fun row(t: String, vararg b: Pair<String, () -> Unit>?) = buttons(*b).apply {
        addView(label(context, 18f, Col.TEXT).apply { text = t }, 0, LinearLayout.LayoutParams(0, dp(context, 44), 1f))
        layoutParams.width = -1
    }

    /** One row of buttons; a null button is left out. */
    private fun buttons(vararg b: Pair<String, () -> Unit>?) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        for ((text, f) in b.filterNotNull())
            addView(button(context, text, sizeSp = 15f, click = f), LinearLayout.LayoutParams(-2, dp(context, 40)).apply { rightMargin = dp(context, 8) })
        col.addView(this, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(context, 8) })
    }

    private fun all(v: android.view.View): List<TextView> = when (v) {
        is EditText -> emptyList()
        is TextView -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
        else -> emptyList()
    }
}
