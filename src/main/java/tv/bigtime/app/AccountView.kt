/*
 * Runs the account flow that sits in front of the player: welcome, email sign-in or signup, TV
 * sign-in by a shown code, approving a TV code from a phone, code redemption, a phone account page
 * with a device list, and a subscription paywall. Every page is rebuilt through page(). It empties
 * the shared column, resets the page flags, stops any code poll and re-adds the shared spinner and
 * status label, so only one page and one poll exist at a time. Requests go through Bg.run, whose
 * callback updates the current page, and every successful sign-in ends in afterSignIn, which
 * either calls unlocked or opens the paywall. Back handling reads the onWelcome, onPaywall,
 * onCompanion and backTo state that each page sets after calling page(), and release() ends
 * billing and stops polling.
 */
package tv.bigtime.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Sign-in, account and subscription pages shown before the player. A TV can
 * sign in by showing a code that a phone or a browser signs in for it.
 */
class AccountView(ctx: Context, private val activity: Activity, private val unlocked: () -> Unit) : FrameLayout(ctx) {

    /**
     * Chooses between the TV and phone variants of the welcome page, the back rules and the
     * initial focus.
     */
    private val isTv = tv.bigtime.app.isTv(ctx)
    /**
     * The single column every page draws into; page() empties it and rebuilds it from the top each
     * time.
     */
    private val col = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(ctx, 40), dp(ctx, 30), dp(ctx, 40), dp(ctx, 30))
    }
    /**
     * One status label is shared by every page: page() re-adds it after clearing, and busy() and
     * fail() write into it, with up to 5 lines.
     */
    private val status = ctx.label(16f, Col.DIM, false, lines = 5).apply { gravity = Gravity.CENTER }
    /**
     * Shared the same way as status; it stays hidden until busy(true) shows it.
     */
    private val spinner = ProgressBar(ctx).apply { visibility = GONE }
    /**
     * Kept across paywall visits, so later visits reuse one connection and its purchase listener;
     * release() ends it and sets it to null.
     */
    private var billing: Billing? = null
    /**
     * Only the poll loop whose code equals this value keeps running; page() and release() set it
     * to null, which stops any loop at its next step.
     */
    private var polling: String? = null          // device code being polled
    /**
     * Set only by redeem(); both back() and the back key call it before applying any other rule.
     */
    private var backTo: (() -> Unit)? = null
    /**
     * These three flags are reset to false by page(), so each page must set its own flag after
     * calling page().
     */
    private var onWelcome = false
    private var onPaywall = false
    private var onCompanion = false

    init {
        setBackgroundColor(Col.BG)
        // A clickable view consumes touches, so taps on empty parts of this page do not reach
        // views behind it.
        isClickable = true
        addView(ScrollView(ctx).apply {
            // Stretches the column to at least the screen height, so short pages still fill the
            // whole screen.
            isFillViewport = true
            addView(col, FrameLayout.LayoutParams(MATCH, WRAP))
        }, FrameLayout.LayoutParams(MATCH, MATCH))
    }

    /** Goes back one page; returns false when this page has nowhere to go back to. */
    fun back(): Boolean {
        // A redeem page returns to whichever page opened it.
        backTo?.let { it(); return true }
        // Returning false on these pages lets the caller handle back itself.
        if (onWelcome || onPaywall || onCompanion) return false
        // TV: back to the welcome. Signed-in phone: back to the account screen.
        if (isTv || !Cloud.signedIn) welcome() else companion(null)
        return true
    }

    // ---- page skeleton ----------------------------------------------------

    /** Common page header; returns the body column for the buttons and fields. */
    private fun page(title: String, sub: String = "", canBack: Boolean = true): LinearLayout {
        // Clearing the poll code stops a running code loop, because poll() checks this value at
        // every step.
        polling = null
        col.removeAllViews()
        onWelcome = false
        onPaywall = false
        onCompanion = false
        backTo = null
        // Also clears focus, so the new page's requestFocus starts from a clean state.
        hideKeyboard()

        col.addView(brandLogo(context), LinearLayout.LayoutParams(WRAP, dp(context, 58)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        col.addView(context.label(22f, Col.TEXT, bold = true, lines = 2).apply {
            text = title
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(context, 14) })
        if (sub.isNotEmpty()) {
            col.addView(context.label(16f, Col.DIM, lines = 4).apply {
                text = sub
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(dp(context, 620), WRAP).apply { topMargin = dp(context, 8) })
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        col.addView(body, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(context, 22) })

        // Status and spinner are the shared fields; they are reset here so a message from the
        // previous page does not carry over.
        status.text = ""
        col.addView(spinner, LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)).apply {
            topMargin = dp(context, 14)
        })
        spinner.visibility = GONE
        col.addView(status, LinearLayout.LayoutParams(dp(context, 620), WRAP).apply { topMargin = dp(context, 10) })

        // Entry-point pages pass canBack = false, because they are themselves the place this
        // button would lead to.
        if (canBack) {
            col.addView(button(context, "←  Use a different way to sign in", false, 16f) { welcome() },
                LinearLayout.LayoutParams(dp(context, 380), dp(context, 50)).apply {
                    topMargin = dp(context, 14)
                    gravity = Gravity.CENTER_HORIZONTAL
                })
        }
        col.addView(context.label(13f, Col.FAINT).apply {
            text = "BigTime TV ${appVersion(context)}   ·   Help: help@mail.example"
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(WRAP, WRAP).apply {
            topMargin = dp(context, 18)
            gravity = Gravity.CENTER_HORIZONTAL
        })
        // Callers fill the body, which sits above the spinner and status, so messages appear below
        // the buttons and fields.
        return body
    }

    /**
     * Adds a fixed 380×52 dp button to the body and returns it, so callers can focus it or hide it
     * later.
     */
    private fun btn(body: LinearLayout, text: String, primary: Boolean = false,
                     click: () -> Unit) = button(context, text, primary, 17f, click).also {
        body.addView(it, LinearLayout.LayoutParams(dp(context, 380), dp(context, 52)).apply {
            bottomMargin = dp(context, 10)
        })
    }

    /**
     * Same fixed size and spacing as btn(), so fields and buttons line up in one column.
     */
    private fun field(body: LinearLayout, hint: String, type: Int) = SetupView.field(context, hint, type).also {
        body.addView(it, LinearLayout.LayoutParams(dp(context, 380), dp(context, 52)).apply {
            bottomMargin = dp(context, 10)
        })
    }

    /**
     * Calling busy(false) with no message hides the spinner and also clears the status text.
     */
    private fun busy(on: Boolean, msg: String = "") {
        spinner.visibility = if (on) VISIBLE else GONE
        status.setTextColor(Col.DIM)
        status.text = msg
    }

    /**
     * Errors always hide the spinner and use the Col.LIVE color instead of the dim color.
     */
    private fun fail(msg: String) {
        spinner.visibility = GONE
        status.setTextColor(Col.LIVE)
        status.text = msg
    }

    // ---- welcome: the way in ----------------------------------------------

    fun welcome(note: String = "") {
        // Welcome is the root page, so it has no back button; onWelcome is set after page()
        // because page() resets it.
        val b = page(
            "Sign in to your BigTime TV account",
            if (isTv) "BigTime TV needs an account. Use the same account on your phone — it becomes your remote."
            else "Sign in here, then use this phone as the remote for BigTime TV on your TV.",
            canBack = false)
        onWelcome = true
        // The primary, first button differs: code sign-in on a TV, email sign-in on a phone. It is
        // focused only on a TV, so D-pad navigation starts there.
        val first = if (isTv) {
            btn(b, "Sign in with my phone or computer", true) { codeSignIn() }
        } else {
            btn(b, "Sign in", true) { emailSignIn(false) }
        }
        if (isTv) {
            btn(b, "Sign in with email and password", false) { emailSignIn(false) }
        } else {
            btn(b, "Enter the code shown on my TV", false) { enterTvCode() }
        }
        btn(b, "Create a new account — 30 days free", false) { emailSignIn(true) }
        btn(b, "Guides: how to install and use BigTime TV", false) { GuidesActivity.open(context) }
        // A note from the caller shows in error color under the buttons.
        if (note.isNotEmpty()) fail(note)
        if (isTv) first.requestFocus()
    }

    private fun emailSignIn(create: Boolean) {
        val b = page(if (create) "Create your BigTime TV account" else "Sign in",
            if (create) "You'll use this email and password to sign in on all your devices." else "")
        // The name and promo fields exist only in create mode; otherwise they are null, and the
        // values read from them below fall back to "".
        val name = if (create) field(b, "Your name (optional)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME) else null
        val email = field(b, "Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = field(b, if (create) "Password (at least 8 characters)" else "Password",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Sent with the signup below.
        val promo = if (create) field(b, "Promo or invite code (optional)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) else null
        // Blocks a second submit while a request is pending; the callback resets it whatever the
        // result.
        var go = false
        val submit = {
            if (!go) {
                go = true
                busy(true, if (create) "Creating your account…" else "Signing in…")
                // The email is trimmed but the password is not, so spaces in a password are kept.
                val e = email.text.toString().trim()
                val pw = password.text.toString()
                val nm = name?.text?.toString()?.trim() ?: ""
                val pc = promo?.text?.toString()?.trim() ?: ""
                // The signupRedeem note is passed only when a promo code was typed; afterSignIn
                // shows it as a toast, or on the paywall.
                Bg.run({ if (create) Cloud.signup(e, pw, nm, pc) else Cloud.login(e, pw) }) { me, err ->
                    go = false
                    if (me == null) fail(err?.message ?: "Couldn't sign in.")
                    else afterSignIn(me, if (create && pc.isNotEmpty()) Cloud.signupRedeem else null)
                }
            }
        }
        // With a promo field, Enter on the password moves on to it instead of submitting.
        if (promo != null) {
            // With a promo field, Enter on the password moves to the promo field, and Enter there
            // submits.
            onEnter(password) { promo.requestFocus() }
            onEnter(promo, submit)
        } else {
            onEnter(password, submit)
        }
        btn(b, if (create) "Create account" else "Sign in", true) { submit() }
        // Needs a typed email before any request is sent; an empty field only shows an error.
        if (!create) btn(b, "Forgot password?", false) {
            val e = email.text.toString().trim()
            if (e.isEmpty()) { fail("Type your email first."); return@btn }
            busy(true)
            // busy(false, …) hides the spinner and shows the reply in the dim color, whether it is
            // the returned message or the error text.
            Bg.run({ Cloud.forgot(e) }) { msg, err -> busy(false, msg ?: err?.message ?: "") }
        }
        btn(b, "Back", false) { welcome() }
        (name ?: email).requestFocus()
    }

    /**
     * Asks for a device code, shows it with the url, then polls until the code is signed in
     * elsewhere.
     */
    private fun codeSignIn(note: String = "") {
        val b = page("Sign in with your phone or computer", "")
        busy(true, "Getting a code…")
        // On failure only a Back button is added, so the page is not left with nothing to focus.
        // A reply that lands after page() replaced this page (its body is no longer in col) is
        // dropped.
        Bg.run({ Cloud.deviceStart() }) { start, err ->
            if (b.parent == null) return@run
            if (start == null) {
                fail(err?.message ?: "Couldn't get a code.")
                btn(b, "Back", false) { welcome() }.requestFocus()
                return@run
            }
            // A note from the last code (it expired) stays under the new one.
            if (note.isEmpty()) busy(false) else fail(note)
            val url = start.getString("url")
            val code = start.getString("userCode")
            val device = start.getString("deviceCode")
            b.addView(context.label(18f, Col.TEXT, lines = 5).apply {
                text = "On your phone, open BigTime TV and choose “Sign in a TV” (or " +
                    "“Enter the code shown on my TV”), then type this code with your email and " +
                    "password there — nothing to type on the TV.\n" +
                    "Or on any computer, go to $url and sign in.\n" +
                    "The code:"
                gravity = Gravity.CENTER
            })
            b.addView(context.label(52f, Col.FOCUS, bold = true).apply {
                text = code
                gravity = Gravity.CENTER
                letterSpacing = 0.12f
            }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(context, 12) })
            b.addView(context.label(14f, Col.FAINT).apply {
                text = "This screen continues by itself once the code is entered."
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(WRAP, WRAP).apply {
                topMargin = dp(context, 10)
                bottomMargin = dp(context, 14)
            })
            btn(b, "Back", false) { welcome() }.requestFocus()
            // Must be set before the first poll() so its check matches; leaving this page through
            // page() clears it.
            polling = device
            // The reply's interval is in seconds and defaults to 3; for example, an interval of 5
            // gives a step every 5000 ms.
            poll(device, start.optInt("interval", 3) * 1000L)
        }
    }

    /**
     * Each step schedules the next only after a non-final answer, so there is at most one pending
     * step for a code.
     */
    private fun poll(deviceCode: String, everyMs: Long) {
        postDelayed({
            // Ends the loop without rescheduling if a newer page has replaced the code or this
            // view is not shown.
            if (polling != deviceCode || !isShown) return@postDelayed
            Bg.run({ Cloud.devicePoll(deviceCode) }) { me, err ->
                if (polling != deviceCode) return@run
                when {
                    me != null -> { polling = null; afterSignIn(me) }
                    // A CloudError with code 410 is treated as an expired code, and a fresh code
                    // is fetched by running codeSignIn again, which says so. Any other error or
                    // empty answer keeps polling at the same interval.
                    err is Cloud.CloudError && err.code == 410 -> {
                        polling = null
                        codeSignIn("The code expired.")
                    }
                    else -> poll(deviceCode, everyMs)
                }
            }
        }, everyMs)
    }

    /**
     * The common exit from every sign-in path. Active access calls unlocked, toasting the note if
     * there is one; otherwise the paywall opens and shows the note as its status.
     */
    private fun afterSignIn(me: Me, note: String? = null) {
        if (me.access.active) {
            note?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
            unlocked()
        } else paywall(me, note ?: "")
    }

    // ---- redeem -------------------------------------------------------------

    /** Types an access code and applies it to the signed-in account; Back
     *  goes to `from`. */
    fun redeem(from: () -> Unit) {
        // Falls back to the cached value, so the header can still show the email; when both are
        // null the "Signed in as" part is left out.
        val me = Cloud.me ?: Cloud.cached()
        val b = page("Redeem a code",
            (me?.let { "Signed in as ${it.email}. " } ?: "") +
                "Type your BigTime TV code — 12 letters and numbers, like ABCD-EFGH-JKLM.",
            canBack = false)
        // Set after page(), which cleared it, so the hardware back key also returns to `from`.
        backTo = from
        val code = field(b, "Your code", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        var go = false
        val submit = {
            if (!go) {
                // The shaped code is checked by counting characters other than dashes:
                // "ABCD-EFGH-JKLM" has 12 and is sent, while an 11-character entry fails before
                // any request.
                val raw = Cloud.codeShape(code.text.toString())
                if (raw.replace("-", "").length != 12) {
                    fail("A code has 12 letters and numbers, like ABCD-EFGH-JKLM.")
                } else {
                    go = true
                    busy(true, "Checking the code…")
                    Bg.run({ Cloud.redeem(raw) }) { got, err ->
                        go = false
                        if (got == null) fail(err?.message ?: "Couldn't check the code.")
                        else {
                            hideKeyboard()
                            code.setText("")
                            val msg = "Code accepted — BigTime TV is yours until " + Cloud.dateText(got.access.until) + "."
                            // After the toast there are three outcomes: a signed-in phone reopens
                            // its account page with the returned value, active access unlocks, and
                            // otherwise the message stays as the status.
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            // A signed-in phone goes back to its account screen.
                            if (!isTv && Cloud.signedIn) companion(got)
                            else if (got.access.active) unlocked()
                            else busy(false, msg)
                        }
                    }
                }
            }
        }
        // Enter and the Redeem button share one submit, so the go guard covers both.
        onEnter(code, submit)
        btn(b, "Redeem", true) { submit() }
        btn(b, "Back", false) { from() }
        code.requestFocus()
    }

    // ---- companion Account (a phone) -----------------------------------------

    fun companion(me: Me?) {
        // The account page of a signed-in phone or tablet; a smallest width of 600 dp or more is
        // called "tablet" (for example 600 → tablet, 411 → phone), and that word appears in the
        // title and the device list.
        val who = if (resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
        val b = page("BigTime TV on your $who",
            "Watch on your TV. This $who is your remote, signs in your TV, and shows your account.",
            canBack = false)
        onCompanion = true
        btn(b, "📱  Remote — number pad, arrows, OK", true) {
            context.startActivity(Intent(context, RemoteActivity::class.java))
        }
        btn(b, "📺  Sign in a TV (enter the code on the TV)", false) { enterTvCode() }
        val state = context.label(16f, Col.TEXT, lines = 3).apply { gravity = Gravity.CENTER }
        b.addView(state, LinearLayout.LayoutParams(dp(context, 380), WRAP).apply {
            topMargin = dp(context, 14)
            bottomMargin = dp(context, 10)
        })
        // A null value means nothing is known yet, so a checking message shows until the refresh
        // below answers.
        fun show(me: Me?) {
            state.text = if (me == null) "Checking your account…"
            else "Signed in as ${me.email}\n${Cloud.accessLine(me.access)}"
        }
        // The first render uses whatever value is at hand; the refresh further down redraws with
        // fresh data.
        show(me ?: Cloud.me ?: Cloud.cached())
        // Opens the paywall with the latest known value, and does nothing if no value is known.
        val subscribe = btn(b, PayChannel.text("subscribeButton"), true) {
            (Cloud.me ?: Cloud.cached())?.let { paywall(it) }
        }
        // Through backTo, Back on the redeem page rebuilds a fresh account page.
        val hasCode = btn(b, "🎟  Redeem a code", false) { redeem { companion(null) } }
        btn(b, "🎁  Invite a friend — a month free for both", false) {
            Bg.run({ Cloud.referral() }) { info, err ->
                AlertDialog.Builder(context).setTitle("Invite a friend")
                    .setMessage(if (info != null) Cloud.inviteText(info, true)
                        else "Couldn't load your invite code: ${err?.message ?: ""}")
                    .setPositiveButton("OK", null).show()
            }
        }
        val manage = btn(b, "Manage my subscription", false) {
            // PayChannel.manage returning true means it handled the tap; otherwise a dialog
            // explains renewal according to access.source.
            if (PayChannel.manage(activity) { companion(null) }) return@btn
            val a = (Cloud.me ?: Cloud.cached())?.access
            if (a != null) AlertDialog.Builder(context)
                .setTitle("Your subscription")
                .setMessage(Cloud.accessLine(a) + "\n\n" +
                    if (a.source == "web")
                        "This subscription wasn't bought through Google Play. To change or cancel it, email help@mail.example."
                    else
                        "It renews by itself on the date above through Google Play. To stop it renewing, open the Google Play Store app → your profile → Payments & subscriptions → Subscriptions → BigTime TV.")
                .setPositiveButton("OK", null).show()
        }
        // Shows only the buttons that fit the account's kind of access.
        fun buttons(me: Me?) {
            // A missing value counts as kind "", which matches none of the named kinds below.
            val kind = me?.access?.kind ?: ""
            // Example: kind "trial" shows Subscribe and Redeem and hides Manage; kind
            // "subscription" with active access shows only Manage.
            val showSub = kind == "trial" || kind == "none" || kind == "trial-ended" ||
                (me != null && !me.access.active)
            subscribe.visibility = if (showSub) VISIBLE else GONE
            // Owners never see Redeem. A "comp" account sees it only when its access has an end
            // date; an until of 0 hides it.
            hasCode.visibility = when {
                kind == "owner" -> GONE
                kind != "comp" -> VISIBLE
                else -> if ((me?.access?.until ?: 0L) == 0L) GONE else VISIBLE
            }
            manage.visibility = if (kind == "subscription") VISIBLE else GONE
        }
        buttons(me ?: Cloud.me ?: Cloud.cached())
        // A failed refresh is ignored, and the first render stays.
        Bg.run({ Cloud.refresh() }) { fresh, _ ->
            if (fresh != null) { show(fresh); buttons(fresh) }
        }
        b.addView(context.label(18f, Col.TEXT, bold = true).apply {
            text = "Your devices"
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(dp(context, 380), WRAP).apply { topMargin = dp(context, 18) })
        val devStatus = context.label(15f, Col.DIM, lines = 2).apply { gravity = Gravity.CENTER; text = "Loading…" }
        b.addView(devStatus, LinearLayout.LayoutParams(dp(context, 380), WRAP).apply {
            topMargin = dp(context, 4)
            bottomMargin = dp(context, 6)
        })
        val devList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        b.addView(devList, LinearLayout.LayoutParams(dp(context, 380), WRAP).apply { bottomMargin = dp(context, 14) })
        // Declared lateinit so the lambda can call itself from the Remove callback to redraw the
        // list.
        lateinit var showDevs: (Cloud.Devices?, String?) -> Unit
        showDevs = { d, err ->
            devList.removeAllViews()
            if (d == null) {
                // With no list, a null error keeps "Loading…", and an error message is shown in
                // the text.
                devStatus.text = err?.let { "Couldn't load your devices: $it" } ?: "Loading…"
            } else {
                // A null limit means no cap. Example: used 2 and limit 3 gives "2 of 3 device
                // spots used". A non-null err adds a second line, which carries the result of a
                // removal.
                devStatus.text = (if (d.limit == null) "${d.used} signed in (no limit on the owner account)"
                    else "${d.used} of ${d.limit} device spots used") + (err?.let { "\n$it" } ?: "")
                d.list.forEach { dev ->
                    val row = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(dp(context, 12), dp(context, 8), dp(context, 8), dp(context, 8))
                        background = rounded(Col.CELL, dpf(context, 10f))
                    }
                    row.addView(context.label(15f, Col.TEXT, lines = 3).apply {
                        text = dev.name + (if (dev.thisDevice) "  — this $who" else "") +
                            "\nLast used ${ago(dev.lastUsed)}"
                    }, LinearLayout.LayoutParams(0, WRAP, 1f))
                    // The current device gets no Remove button.
                    if (!dev.thisDevice) {
                        row.addView(button(context, "Remove", false, 15f) {
                            AlertDialog.Builder(context)
                                .setTitle("Remove ${dev.name}?")
                                .setMessage("It's signed out of BigTime TV and stops playing within 5 minutes, " +
                                    "and its spot is free for another device. It can sign in again with your " +
                                    "email and password.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Remove") { _, _ ->
                                    devStatus.text = "Removing…"
                                    // Redraws with the returned list, or with the old list d when
                                    // none comes back, plus the error or the success note.
                                    Bg.run({ Cloud.removeDevice(dev.id) }) { fresh, err2 ->
                                        showDevs(fresh ?: d, err2?.message
                                            ?: if (fresh != null) "${dev.name} removed — it loses access within 5 minutes." else null)
                                    }
                                }.show()
                        }, LinearLayout.LayoutParams(WRAP, dp(context, 44)))
                    }
                    devList.addView(row, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(context, 6) })
                }
            }
        }
        // On failure an empty string is passed instead of null, so the error text is chosen over
        // "Loading…".
        Bg.run({ Cloud.devices() }) { d, err -> showDevs(d, if (d == null) err?.message ?: "" else null) }
        btn(b, "Sign out", false) {
            // The logout result is ignored; the page always returns to welcome.
            Bg.run({ Cloud.logout() }) { _, _ -> welcome() }
        }
    }

    /**
     * Turns a last-used time into a relative phrase, using whole minutes since then.
     */
    private fun ago(ms: Long): String {
        val mins = (System.currentTimeMillis() - ms) / 60000
        // A zero or negative time means the device has never been used.
        if (ms <= 0) return "not yet"
        if (mins < 60) return "in the last hour"
        // Example: 90 minutes → 90/60 = 1 → "1 hour ago"; 180 minutes → "3 hours ago".
        if (mins < 1440) return "${mins / 60} hour${if (mins / 60 == 1L) "" else "s"} ago"
        // From 1440 to 10079 minutes the age is in days, for example 2880 → "2 days ago".
        if (mins < 10080) return "${mins / 1440} day${if (mins / 1440 == 1L) "" else "s"} ago"
        // Seven days or more shows the date in the device's medium format.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ms))
    }

    // ---- TV sign-in by code ---------------------------------------------------

    /** Types the code shown on the TV and the email and password of the
     *  account the TV should use. */
    private fun enterTvCode() {
        // Read once when the page is built; it chooses the submit path and whether the no-password
        // button appears.
        val signedIn = Cloud.signedIn
        val b = page("Sign in your TV",
            "On the TV, choose “Sign in with my phone or computer” — it shows a code. " +
                "Type that code here, then the email and password of the account the TV should use.")
        val code = field(b, "Code on the TV, e.g. BCDF-GHJK",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        val email = field(b, "Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // Signed in here: prefill this account's email.
        if (signedIn) (Cloud.me ?: Cloud.cached())?.email?.let(email::setText)
        val password = field(b, "Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        var go = false
        // The typed code in upper case with everything but letters and digits removed.
        fun theCode(): String? {
            // Example: "bcdf ghjk" becomes "BCDFGHJK", 8 characters, which is accepted.
            val v = code.text.toString().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")
            if (v.length != 8) {
                fail("The code on the TV has 8 letters, like BCDF-GHJK.")
                code.requestFocus()
                return null
            }
            return v
        }
        // Confirmation page. Done goes to welcome on a TV or when signed out, and to the account
        // page on a signed-in phone.
        fun done(doneEmail: String) {
            val page = page("Your TV is signed in",
                "It continues by itself in a few seconds, signed in as $doneEmail.", canBack = false)
            if (Cloud.signedIn) btn(page, "Done", true) { if (isTv) welcome() else companion(null) }.requestFocus()
            else btn(page, "Done", true) { welcome() }.requestFocus()
        }
        // Checks run in order: pending guard, code, then email and password; each failure focuses
        // the field at fault.
        val submit: () -> Unit = submit@{
            if (go) return@submit
            val c = theCode() ?: return@submit
            val e = email.text.toString().trim()
            val p = password.text.toString()
            if (e.isEmpty() || p.isEmpty()) {
                fail("Type the email and password of the account the TV should use.")
                (if (e.isEmpty()) email else password).requestFocus()
                return@submit
            }
            go = true
            busy(true, "Signing in your TV…")
            // The string from loginTv is shown as the account's email on the confirmation page.
            if (signedIn) {
                // The phone is already signed in; only the TV needs the account.
                Bg.run({ Cloud.loginTv(c, e, p) }) { acct, err ->
                    go = false
                    if (acct == null) fail(err?.message ?: "Couldn't sign in the TV.")
                    else done(acct)
                }
            } else {
                // Not signed in here: sign in with that account, then approve the TV with it.
                Bg.run({
                    // Signs this device in first, so that approve below runs with that account.
                    val me = Cloud.login(e, p)
                    Cloud.approve(c)
                    me
                }) { me, err ->
                    go = false
                    if (me == null) fail(err?.message ?: "Couldn't sign in the TV.")
                    else {
                        // This device is now signed in too; offer to continue here.
                        val done = page("Your TV is signed in",
                            "It continues by itself in a few seconds, signed in as ${me.email}.", canBack = false)
                        // Continuing goes through afterSignIn, so this phone either unlocks or
                        // opens the paywall.
                        btn(done, "Continue on this phone", true) { afterSignIn(me) }.requestFocus()
                    }
                }
            }
        }
        // Chains the fields: code → email → password, and the password field gets the Done action
        // (getOrNull(2) is null), so Enter there submits.
        listOf(code, email, password).forEachIndexed { i, f ->
            val next = listOf(email, password).getOrNull(i)
            f.imeOptions = if (next != null) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
            onEnter(f) { if (next != null) next.requestFocus() else submit() }
        }
        btn(b, "Sign in my TV", true) { submit() }
        // Already signed in on this phone: approve the TV with this account, no password.
        if (signedIn) btn(b, "Use this phone's account (no password)", false) {
            if (go) return@btn
            val c = theCode() ?: return@btn
            go = true
            busy(true, "Signing in your TV…")
            // The block's value is the email shown on the confirmation page; a fixed phrase is
            // used when no account value is known.
            Bg.run({ Cloud.approve(c); (Cloud.me ?: Cloud.cached())?.email ?: "this phone's account" }) { who, err ->
                go = false
                if (who == null) fail(err?.message ?: "Couldn't sign in the TV.")
                else done(who)
            }
        }
        // Uses the same rule as back() for leaving this page.
        btn(b, "Back", false) { if (isTv || !Cloud.signedIn) welcome() else companion(null) }
        code.requestFocus()
    }

    // ---- paywall ------------------------------------------------------------

    internal val host: Activity get() = activity

    /** Page for the other pay flows; it counts as the paywall for the back key. */
    internal fun payPage(title: String, sub: String): LinearLayout {
        // Sets the paywall flag, so the back key passes through and back() returns false, as on
        // the main paywall.
        val b = page(title, sub, canBack = false)
        onPaywall = true
        return b
    }

    /**
     * Wider than btn(), at 580 dp, and centered, for the longer labels on pay pages.
     */
    internal fun payBtn(body: LinearLayout, text: String, primary: Boolean = false,
               click: () -> Unit) = button(context, text, primary, 17f, click).also {
        body.addView(it, LinearLayout.LayoutParams(dp(context, 580), dp(context, 52)).apply {
            bottomMargin = dp(context, 10)
            gravity = Gravity.CENTER_HORIZONTAL
        })
    }

    internal fun payNote(body: LinearLayout, text: String, color: Int = Col.DIM, size: Float = 15f) {
        body.addView(context.label(size, color, lines = 5).apply {
            this.text = text
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(dp(context, 560), WRAP).apply {
            topMargin = dp(context, 6)
            bottomMargin = dp(context, 6)
            gravity = Gravity.CENTER_HORIZONTAL
        })
    }

    /**
     * These wrappers give other pay flows access to the private status, error and unlock calls.
     */
    internal fun payBusy(on: Boolean, msg: String = "") = busy(on, msg)
    internal fun payIdle() { spinner.visibility = GONE }
    internal fun payFail(msg: String) = fail(msg)
    internal fun payUnlocked() = unlocked()
    /**
     * Lets other pay flows check whether a pay page is still showing.
     */
    internal val onPayPage: Boolean get() = onPaywall

    /** Redeem / free-access / sign-out buttons for the other pay flows. */
    internal fun payExtras(b: LinearLayout, me: Me) {
        // Back from redeem returns to a paywall built with the same value captured here.
        btn(b, "🎟  Redeem a code", false) { redeem { paywall(me) } }
        btn(b, "I've been given free access — check again", false) {
            busy(true)
            Bg.run({ Cloud.refresh() }) { fresh, err ->
                when {
                    fresh == null -> fail(err?.message ?: "")
                    fresh.access.active -> unlocked()
                    else -> fail("This account (${fresh.email}) doesn't have free access." +
                        " Ask the person who invited you which email they used.")
                }
            }
        }
        btn(b, "Sign out", false) { Bg.run({ Cloud.logout() }) { _, _ -> welcome() } }
    }

    // ---- subscription -----------------------------------------------------

    fun paywall(me: Me, note: String = "") {
        // A true result means another pay flow drew the page; the Play billing page below is built
        // only when it returns false.
        if (PayChannel.paywall(this, me, note)) return
        val b = page("Subscribe to BigTime TV",
            "Signed in as ${me.email}. Subscribe through Google Play to start watching on your TV.",
            canBack = false)
        onPaywall = true
        busy(true, "Loading subscriptions from Google Play…")
        // The listener refreshes the account after each purchase flow ends: active access unlocks,
        // an error shows, and otherwise the status is cleared.
        val billing = this.billing ?: Billing(context) { err ->
            // After a purchase flow ends, check the account again.
            Bg.run({ Cloud.refresh() }) { fresh, _ ->
                if (fresh?.access?.active == true) unlocked() else if (err != null) fail(err) else busy(false)
            }
        }.also { this.billing = it }
        // Set by whichever runs first, the timeout or the connect callback.
        var connected = false
        // If nothing connected within the delay and the paywall is still showing, shows an error
        // and the other buttons without offers.
        val timeout = Runnable {
            if (!connected && onPaywall) {
                connected = true
                busy(false)
                fail("Google Play isn't answering right now — try again in a minute.")
                rest(b, me, note, null)
            }
        }
        // The wait is 12 000 ms.
        postDelayed(timeout, 12_000)
        billing.connect(me.products, me.noFree) {
            removeCallbacks(timeout)
            // Nothing more once the user has left this page, which page() took out of col.
            if (b.parent == null) return@connect
            // If the timeout already drew the fallback page, that page is cleared and redrawn with
            // the offers.
            if (connected) { b.removeAllViews(); status.text = "" }
            connected = true
            busy(false)
            var first: View? = null
            for (offer in billing.offers) {
                // Only the first offer is primary and kept for focus; an empty label falls back to
                // "price / period  —  title".
                val v = btn(b, offer.label.ifEmpty { "${offer.price} / ${offer.period}  —  ${offer.title}" }, first == null) {
                    busy(true, "Opening Google Play…")
                    billing.buy(activity, offer, me.obfuscatedId)
                }
                if (first == null) first = v
            }
            // The trial note appears only when the trial has an end time.
            if (me.access.kind == "trial" && me.access.until > 0)
                b.addView(context.label(15f, Col.DIM, lines = 3).apply {
                    text = "Your free trial runs until ${Cloud.dateText(me.access.until)}. " +
                        "Subscribing now starts your paid subscription through Google Play today."
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(dp(context, 560), WRAP).apply {
                    topMargin = dp(context, 4)
                    bottomMargin = dp(context, 8)
                })
            // A billing problem shows as an error, but the rest of the page is still added.
            billing.problem?.let { fail(it + "\nQuestions: help@mail.example") }
            rest(b, me, note, first)
        }
    }

    private fun rest(b: LinearLayout, me: Me, note: String, firstBtn: View?) {
        // Returns early when release() has already cleared billing.
        val billing = this.billing ?: return
        btn(b, "🎟  Redeem a code", false) { redeem { paywall(me) } }
        btn(b, "Restore my subscription", false) {
            busy(true, "Checking Google Play…")
            billing.restore()
        }
        btn(b, "I've been given free access — check again", false) {
            busy(true)
            Bg.run({ Cloud.refresh() }) { fresh, err ->
                when {
                    fresh == null -> fail(err?.message ?: "")
                    fresh.access.active -> unlocked()
                    else -> fail("This account (${fresh.email}) doesn't have free access." +
                        " Ask the person who invited you which email they used.")
                }
            }
        }
        btn(b, "Sign out", false) { Bg.run({ Cloud.logout() }) { _, _ -> welcome() } }
        b.addView(context.label(13f, Col.FAINT, lines = 4).apply {
            text = "Subscriptions renew automatically until cancelled in Google Play → Payments & " +
                "subscriptions. BigTime TV plays the IPTV service you already have; it doesn't include channels."
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(dp(context, 560), WRAP).apply { topMargin = dp(context, 10) })
        if (note.isNotEmpty()) fail(note)
        // On a TV, focus goes to the first offer, or else to the body's first child.
        if (isTv) (firstBtn ?: b.getChildAt(0))?.requestFocus()
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard for this view's window.
        imm.hideSoftInputFromWindow(windowToken, 0)
        findFocus()?.clearFocus()
    }

    /**
     * Must be called when this view goes away. A later paywall then creates a new Billing, and any
     * poll loop ends at its next step.
     */
    fun release() {
        billing?.end()
        billing = null
        polling = null
    }

    /** Back goes to `backTo` when set, else to the welcome page; on the welcome
     *  page and on the paywall it is passed on as usual. */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Only the key-down of Back is handled. It passes through on welcome and on pay pages,
        // unlike back(), which also returns false on the account page; here Back on the account
        // page opens welcome.
        if (e.action == KeyEvent.ACTION_DOWN && e.keyCode == KeyEvent.KEYCODE_BACK && !onWelcome) {
            backTo?.let { it(); return true }
            if (onPaywall) return super.dispatchKeyEvent(e)
            welcome()
            return true
        }
        return super.dispatchKeyEvent(e)
    }
}
