/*
 * A setup screen that collects an IPTV login, either as server, username and password or as
 * playlist and guide links, plus an optional ZIP code. start() fills the fields from stored
 * preferences, or leaves them empty, and then calls choose() to show the box that matches the
 * stored type. save() checks the ZIP and copies every field into an Engine.Login. It then runs
 * Engine.saveLogin in the background and calls done() only on success. The working flag and the
 * type string are shared between these steps.
 */
package tv.bigtime.app

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

class SetupView(ctx: Context, private val done: () -> Unit) : FrameLayout(ctx) {

    /**
     * Only start() reads this, and only when no message is passed; it picks which hint appears in
     * the status line.
     */
    var adding = false   // set when adding another service on top of the current one
    /**
     * Read when save() launches the background job, so a change made after start() still takes
     * effect.
     */
    var editing: Engine.Login? = null   // non-null: the login being edited, handed to Engine.saveLogin

    companion object {
        /**
         * The focused state is added first because a StateListDrawable uses the first state set
         * that matches, and the empty array matches every state. The inverse order would never
         * show the thicker focus border.
         */
        fun field(ctx: Context, hint: String, type: Int): EditText = EditText(ctx).apply {
            this.hint = hint
            inputType = type
            setSingleLine()
            setTextColor(Col.TEXT); setHintTextColor(Col.FAINT)
            textSize = 20f
            imeOptions = EditorInfo.IME_ACTION_DONE
            setPadding(ctx.dp(14), 0, ctx.dp(14), 0)
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    rounded(Col.PANEL2, ctx.dpf(8f), ctx.dp(2), Col.FOCUS))
                addState(intArrayOf(),
                    rounded(Col.PANEL2, ctx.dpf(8f), ctx.dp(1), Col.FAINT))
            }
        }

        /**
         * The button is focusable for D-pad navigation. On focus its text switches to
         * Col.FOCUS_TEXT so it stays readable against the focused background from states().
         */
        fun button(ctx: Context, text: String, click: () -> Unit): TextView = ctx.label(18f, Col.TEXT, bold = true).apply {
            this.text = text
            isFocusable = true; isClickable = true; gravity = Gravity.CENTER
            setPadding(ctx.dp(22), 0, ctx.dp(22), 0)
            background = states(Col.PANEL2, Col.FOCUS, ctx.dpf(10f))
            setOnFocusChangeListener { v, hasFocus ->
                (v as TextView).setTextColor(if (hasFocus) Col.FOCUS_TEXT else Col.TEXT)
            }
            setOnClickListener { click() }
        }
    }

    /**
     * Col.LIVE is used for errors and Col.DIM for progress or hints.
     */
    private val status = ctx.label(17f, Col.DIM, lines = 4)
    private val spinner = ProgressBar(context).apply { visibility = GONE }
    private fun showKeyboard(v: View) {
        v.post {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(v, 0)
        }
    }
    /**
     * Uses the window token of the view passed in; save() passes this view.
     */
    private fun hideKeyboard(v: View) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(v.windowToken, 0)
    }

    private val server = field(ctx, "Server address, e.g. http://line.example.com:8080", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    /**
     * The visible-password variation keeps the typed characters shown instead of masked, for both
     * username and password.
     */
    private val user = field(ctx, "Username", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
    private val pass = field(ctx, "Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
    private val m3u = field(ctx, "Playlist link (M3U), starts with http", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    private val epg = field(ctx, "TV guide link (EPG / XMLTV) — optional", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    private val zip = field(ctx, "Your ZIP code for the weather — optional", InputType.TYPE_CLASS_NUMBER)
    init {
        // The filter only limits the length, so save() still checks the ZIP against RX_ZIP.
        zip.filters = arrayOf(InputFilter.LengthFilter(5))
    }

    private val xBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val mBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; visibility = GONE }
    /**
     * Either "xtream" or "m3u". choose() sets it, and save() passes it as the first field of
     * Engine.Login.
     */
    private var type = "xtream"

    private val xBtn = button(ctx, "Server, username and password") { choose("xtream") }
    private val mBtn = button(ctx, "Playlist link (M3U)") { choose("m3u") }

    /**
     * For example, choose("m3u") hides xBox, shows mBox, sets mBtn's text to "● Playlist link
     * (M3U)" and moves focus to the m3u field.
     */
    private fun choose(t: String) {
        type = t
        xBox.visibility = if (t == "xtream") VISIBLE else GONE
        mBox.visibility = if (t == "m3u") VISIBLE else GONE
        xBtn.text = (if (t == "xtream") "● " else "") + "Server, username and password"
        mBtn.text = (if (t == "m3u") "● " else "") + "Playlist link (M3U)"
        (if (t == "xtream") server else m3u).requestFocus()
    }

    /**
     * The ZIP always comes from Weather.zip, even when blank is true. A non-null message is shown
     * in the error colour; otherwise the hint depends on adding and blank. choose() runs last, so
     * focus lands on a field that already holds its text.
     */
    fun start(message: String? = null, blank: Boolean = false) {
        val p = Proxy.prefs
        // When blank is true, every stored login field starts empty; otherwise each stored string
        // is passed through Vault.open.
        fun stored(k: String) = if (blank) "" else Vault.open(p.getString(k, ""))
        server.setText(stored("iptvServer")); user.setText(stored("iptvUser")); pass.setText(stored("iptvPass"))
        m3u.setText(stored("iptvM3u")); epg.setText(stored("iptvEpg")); zip.setText(Weather.zip)
        spinner.visibility = GONE
        status.setTextColor(if (message != null) Col.LIVE else Col.DIM)
        status.text = message ?: if (adding)
            (if (blank) "Add another IPTV service. Back: keep using the one you have." else "Back: keep the login as it is.") else ""
        // Any stored type other than "m3u", including a missing one, falls back to "xtream".
        val cur = p.getString("iptvType", "")
        choose(if (cur == "m3u") "m3u" else "xtream")
    }

    /**
     * True from the launch of the login check until its callback. A second Enter on the ZIP field
     * or a second button press is ignored in between, so two checks never run at once.
     */
    private var working = false
    private fun save() {
        if (working) return
        val z = zip.text.toString().trim()
        // An empty ZIP is allowed. Any other value must match RX_ZIP, or save stops here and no
        // login check runs.
        if (z.isNotEmpty() && !RX_ZIP.matches(z)) {
            status.setTextColor(Col.LIVE); status.text = "A ZIP code is 5 digits — or leave it empty."; return
        }
        // The form is read from the views before Bg.run, so the background job works on this copy
        // only. All fields go in, whatever type is chosen.
        val form = Engine.Login(type, server.text.toString(), user.text.toString(),
            pass.text.toString(), m3u.text.toString(), epg.text.toString())
        working = true
        spinner.visibility = VISIBLE
        status.setTextColor(Col.DIM)
        status.text = "Checking the login with your provider…"
        hideKeyboard(this)
        Bg.run({ Engine.saveLogin(form, editing) }) { _, error ->
            working = false
            spinner.visibility = GONE
            if (error != null) {
                status.setTextColor(Col.LIVE)
                status.text = error.message ?: "That didn't work."
            } else {
                // Weather.zip changes only after the login succeeds, so a failed check leaves the
                // stored ZIP as it was.
                if (z != Weather.zip) Weather.zip = z
                status.text = ""
                done()
            }
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this block has to come after every field
     * and button above, which it adds to the layout.
     */
    init {
        setBackgroundColor(Col.BG)
        // With fillViewport set, the column stretches to the screen height even when its content
        // is shorter.
        val scroll = ScrollView(ctx).apply { isFillViewport = true }
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(ctx.dp(80), ctx.dp(36), ctx.dp(80), ctx.dp(30))
        }
        scroll.addView(col, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        col.addView(brandLogo(ctx), LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ctx.dp(52))
            .also { it.gravity = Gravity.START })
        col.addView(ctx.label(24f, Col.TEXT, bold = true).apply { text = "Add your IPTV service" },
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(10) })
        col.addView(ctx.label(16f, Col.DIM, lines = 3).apply { text = "Type the login your IPTV provider gave you. BigTime TV checks it with your provider and keeps it on this device only. BigTime TV doesn't include channels — it plays the service you already have." },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(6) })

        col.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(xBtn, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ctx.dp(50)).also { it.rightMargin = ctx.dp(12) })
            addView(mBtn, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ctx.dp(50)).also { it.rightMargin = ctx.dp(12) })
            // Opens GuidesActivity on "iptv.html" without leaving the form's state.
            addView(button(ctx, "Guide: adding your service") { GuidesActivity.open(ctx, "iptv.html") },
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ctx.dp(50)))
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(18) })

        // Each field is 620dp by 52dp, with a 10dp gap above it.
        listOf(server, user, pass).forEach {
            xBox.addView(it, LinearLayout.LayoutParams(ctx.dp(620), ctx.dp(52)).also { lp -> lp.topMargin = ctx.dp(10) })
        }
        listOf(m3u, epg).forEach {
            mBox.addView(it, LinearLayout.LayoutParams(ctx.dp(620), ctx.dp(52)).also { lp -> lp.topMargin = ctx.dp(10) })
        }
        col.addView(xBox, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(8) })
        col.addView(mBox, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(8) })

        col.addView(ctx.label(15f, Col.DIM, lines = 2).apply { text = "Weather: type your 5-digit US ZIP code to see your local forecast. You can change it any time in Settings → Weather." },
            LinearLayout.LayoutParams(ctx.dp(620), LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(18) })
        col.addView(zip, LinearLayout.LayoutParams(ctx.dp(260), ctx.dp(52)).also { it.topMargin = ctx.dp(8) })

        col.addView(button(ctx, "Save and start watching") { save() },
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ctx.dp(54)).also { it.topMargin = ctx.dp(16) })
        col.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(spinner, LinearLayout.LayoutParams(ctx.dp(28), ctx.dp(28)).also { it.rightMargin = ctx.dp(12) })
            // Width 0 with weight 1 gives the status text all the width left after the spinner.
            addView(status, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).also { it.topMargin = ctx.dp(14) })

        // Enter moves on to the next field; on the ZIP field it saves
        onEnter(pass) { zip.requestFocus() }
        onEnter(epg) { zip.requestFocus() }
        onEnter(zip) { save() }
        // These fields switch to IME_ACTION_NEXT, while pass, epg and zip keep the IME_ACTION_DONE
        // that field() set.
        listOf(server to user, user to pass, m3u to epg).forEach { (field, next) ->
            field.imeOptions = EditorInfo.IME_ACTION_NEXT
            onEnter(field) { next.requestFocus() }
        }
    }
}
