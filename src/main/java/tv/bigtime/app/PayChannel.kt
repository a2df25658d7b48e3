/*
 * Sells and manages card subscriptions through Stripe's hosted pages. info() reads the account's
 * plans, subscription, card and access from the server, and two screens build on it: the paywall
 * drawn into an AccountView, and the full-screen manage dialog. Either screen starts a payment
 * with pay(), which asks the server for a Stripe URL and shows it through web(). On a paid result,
 * pay() hands the session to check(), which polls the server until the subscription or new card is
 * confirmed. Every outcome reaches the screen through a say callback that shows either progress or
 * an error, and in the paywall afterPay then polls the account until access opens.
 */
package tv.bigtime.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

// Subscribing by card, on the device: the member pays on Stripe's own payment
// page, shown inside a locked-down web view. BigTime TV never sees the card.
object PayChannel {

    const val DIRECT = true

    // Subscription states in which the card on file is still in use.
    private val live = setOf("active", "trialing", "past_due", "unpaid")

    // The on-screen words this channel contributes to other screens.
    fun text(k: String): String = when (k) {
        "subscribeButton" -> "Subscribe"
        "paidLine" -> "\nPaid by card in BigTime TV"
        "settingsLine" -> "Subscription   Manage subscription, below: see it, cancel, resume or change the card"
        "subscribedBy" -> "Subscribed by card — "
        else -> ""
    }

    /**
     * amount is in cents, as money() formats it; key is sent to the server as the checkout plan,
     * and an interval of "year" selects the yearly wording and ordering.
     */
    class Plan(val key: String, val label: String, val amount: Int, val interval: String)
    /**
     * Built only by info(). Strings are empty and numbers 0 when the server leaves them out, and a
     * 0 in subUntil, launchUntil or access.until means there is no date.
     */
    class Info(
        val ready: Boolean,
        val plans: List<Plan>,
        val subStatus: String,
        val subUntil: Long,
        val subCancel: Boolean,
        val subPlan: String,
        val card: String,
        val access: AccessInfo,
        val launchUntil: Long,
        val launchFirst: Int,
        val launchThen: Int,
        val canSubscribe: Boolean,
        val support: String,
    )

    // What this account is offered and what it has, as the server reports it:
    // prices, plans and the launch offer all come from there.
    private fun info(): Info {
        /**
         * A failed request throws out of info(), so Bg.run hands its callback a null Info and the
         * error; a missing plans array just leaves the list empty.
         */
        val root = Cloud.api("/api/stripe/app")
        val plans = ArrayList<Plan>()
        root.optJSONArray("plans")?.let { list ->
            for (i in 0 until list.length()) {
                val p = list.getJSONObject(i)
                plans.add(Plan(p.optString("key"), p.optString("label"),
                    p.optInt("amount"), p.optString("interval")))
            }
        }
        /**
         * sub, card and launch stay null when absent, and every field read from them falls back to
         * empty, false or 0; access becomes an empty object instead, so an AccessInfo is always
         * built.
         */
        val sub = root.optJSONObject("sub")
        val card = root.optJSONObject("card")
        val a = root.optJSONObject("access") ?: JSONObject()
        val launch = root.optJSONObject("launch")
        return Info(
            ready = root.optBoolean("ready"),
            plans = plans,
            subStatus = sub?.optString("status") ?: "",
            subUntil = if (sub == null || sub.isNull("until")) 0 else sub.optLong("until"),
            subCancel = sub?.optBoolean("cancel") == true,
            subPlan = sub?.optString("plan") ?: "",
            card = card?.let { c ->
                val brand = c.optString("brand").let {
                    // Capitalises only the first letter: brand "visa" with last4 "1234" and no exp
                    // gives "Visa •••• 1234", and an empty brand stays empty.
                    if (it.isEmpty()) it else it[0].uppercase() + it.substring(1)
                }
                // The expiry part is added only when exp is non-empty; with no card object, card
                // is the empty string, which both screens test before showing a card line.
                brand + " •••• " + c.optString("last4") +
                    (if (c.optString("exp").isEmpty()) "" else "  (expires " + c.optString("exp") + ")")
            } ?: "",
            access = AccessInfo(
                active = a.optBoolean("active"), kind = a.optString("kind"),
                until = if (a.isNull("until")) 0 else a.optLong("until"),
                state = a.optString("state"), source = a.optString("source"),
                payment = a.optString("payment"), firstCharge = a.optBoolean("firstCharge")),
            launchUntil = launch?.optLong("until") ?: 0,
            launchFirst = launch?.optInt("firstYear") ?: 0,
            launchThen = launch?.optInt("then") ?: 0,
            canSubscribe = root.optBoolean("canSubscribe"),
            support = root.optString("support"),
        )
    }

    /**
     * Converts cents to dollars with two decimals, always with a dot because of Locale.US: 1999
     * gives "$19.99" and 0 gives "$0.00".
     */
    private fun money(cents: Int) = "$" + String.format(Locale.US, "%.2f", cents / 100.0)
    private fun date(epoch: Long) = tv.bigtime.app.Cloud.dateText(epoch)
    // The offer's last day in Eastern Time: one millisecond before it ends.
    private fun lastDay(epoch: Long) =
        DateFormat.getDateInstance(DateFormat.MEDIUM).apply {
            // The date uses the device's medium style but is pinned to this zone. An offer ending
            // at 00:00 Eastern becomes 23:59:59.999 the evening before, so that earlier day is
            // printed as the last one.
            timeZone = TimeZone.getTimeZone("America/New_York")
        }.format(Date(epoch - 1))

    /**
     * With a launch price, a yearly plan shows it and then the later price, falling back to the
     * plan's own amount when launchThen is 0. Amount 9999, launchFirst 4999 and launchThen 0 gives
     * "Yearly — $49.99 the first year, then $99.99 a year". Any other plan uses its label and
     * interval, as in "Monthly — $9.99 a month".
     */
    private fun planLabel(i: Info, p: Plan): String =
        if (p.interval == "year" && i.launchFirst > 0)
            "Yearly — " + money(i.launchFirst) + " the first year, then " +
                money(if (i.launchThen > 0) i.launchThen else p.amount) + " a year"
        else if (p.interval == "year")
            "Yearly — " + money(p.amount) + " a year"
        else
            "${p.label} — " + money(p.amount) + " a ${p.interval}"

    /**
     * Both screens test this before anything else, so a failed payment is shown even when access
     * still reports active.
     */
    private fun failed(i: Info) = i.access.payment == "failed" ||
        i.subStatus == "past_due" || i.subStatus == "unpaid"

    // Yearly plans are listed before the others.
    private fun yearlyFirst(plans: List<Plan>) =
        plans.sortedBy { if (it.interval == "year") 0 else 1 }

    // --- The paywall.

    fun paywall(v: AccountView, me: Me, note: String): Boolean {
        // b is the container that every later payBtn, payNote and payExtras call adds to; it is
        // filled once info() answers.
        val b = v.payPage("Subscribe to BigTime TV", "Signed in as ${me.email}.")
        v.payBusy(true, "Loading the plans…")
        Bg.run({ info() }) { i, e ->
            if (!v.onPayPage) return@run
            // A null Info means the load failed; the retry button calls paywall() again, which
            // rebuilds the whole page.
            if (i == null) {
                v.payFail("Couldn't load the plans: ${e?.message ?: ""}\nCheck the internet connection and try again.")
                v.payBtn(b, "Try again", true) { paywall(v, me, note) }.requestFocus()
                v.payExtras(b, me)
                return@run
            }
            v.payBusy(false)
            var focus: View? = null
            // Lets pay() report into this page: errors go to payFail, progress to the busy line.
            val say: (String, Boolean) -> Unit = { s, err ->
                if (err) v.payFail(s) else v.payBusy(true, s)
            }

            when {
                // The cases are tried in order: a failed payment, then open access, then not
                // ready, then not allowed, then the plan list.
                failed(i) -> {
                    v.payNote(b, "Your last payment didn't go through, so BigTime TV is paused." +
                        (if (i.card.isEmpty()) "" else "\nCard on file: " + i.card) +
                        "\nUse a new card — the payment is tried again straight away, and BigTime TV opens as soon as it goes through.",
                        Col.TEXT, 16f)
                    // Saving a new card ends through afterPay too, which waits for access to open
                    // after the charge is retried.
                    focus = v.payBtn(b, "💳  Use a new card", true) {
                        pay(v.host, "card", null, say) { afterPay(v, it, 0) }
                    }
                }
                // With access open there is nothing to sell, so payUnlocked runs and returning
                // skips the shared extras below.
                i.access.active -> { v.payUnlocked(); return@run }
                // The not-ready and not-allowed cases add no buttons, so focus stays null and
                // falls back to the container's first child.
                !i.ready -> v.payNote(b,
                    "Subscribing by card isn't open yet." +
                    "\nQuestions: support@streaming.example", Col.TEXT, 16f)
                !i.canSubscribe -> v.payNote(b,
                    "This account can't start a subscription right now." +
                    "\nQuestions: support@streaming.example", Col.TEXT, 16f)
                else -> {
                    // The trial note appears only when the trial has a known end date.
                    if (i.access.kind == "trial" && i.access.until > 0)
                        v.payNote(b, "Your free trial runs until ${date(i.access.until)}. " +
                            "Subscribe now and your card isn't charged until then.", Col.TEXT, 16f)
                    for (p in yearlyFirst(i.plans)) {
                        // Only the first plan, which is the first yearly one when any exists, is
                        // passed true and takes the initial focus.
                        val btn = v.payBtn(b, planLabel(i, p), focus == null) {
                            pay(v.host, "checkout", p.key, say) { afterPay(v, it, 0) }
                        }
                        if (focus == null) focus = btn
                    }
                    // Shown only while the server reports a launch first-year price.
                    if (i.launchFirst > 0)
                        v.payNote(b, "Launch offer, until ${lastDay(i.launchUntil)}: yearly is " +
                            "${money(i.launchFirst)} for the first year, then " +
                            "${money(if (i.launchThen > 0) i.launchThen else i.plans.firstOrNull { it.interval == "year" }?.amount ?: 0)} a year. It's applied by itself — no code to type.")
                    v.payNote(b, "You pay on Stripe's secure page, right here in BigTime TV — BigTime TV never sees your card. " +
                        "It renews by itself until you cancel: Settings → Manage subscription.",
                        Col.FAINT, 13f)
                }
            }
            // payExtras runs for every drawn case except open access; the caller's note is shown
            // as an error unless the failed-payment text is already on screen.
            v.payExtras(b, me)
            if (note.isNotEmpty() && !failed(i)) v.payFail(note)
            (focus ?: b.getChildAt(0))?.requestFocus()
        }
        // Always true: the page is shown even when loading fails, with a retry.
        return true
    }

    // After a payment, poll the account until access opens, giving up after
    // twelve tries.
    private fun afterPay(v: AccountView, m: Me?, tries: Int) {
        // Every poll rechecks the page first, so leaving it stops the loop.
        if (!v.onPayPage) return
        if (m != null && m.access?.active == true) {
            log("unlocked kind=${m.access.kind} source=${m.access.source}")
            v.payBusy(true, "Payment confirmed — opening BigTime TV…")
            v.payUnlocked()
            return
        }
        // m is null when pay() or check() has already reported why through say, so only the spinner
        // is hidden, the message stays, and nothing is polled.
        if (m == null) { v.payIdle(); return }
        // Twelve polls 2.5 s apart give Stripe about 30 seconds.
        if (tries >= 12) {
            v.payFail("Stripe hasn't confirmed a payment yet. If BigTime TV doesn't open in a minute, " +
                "choose Use a new card and try another card.")
            return
        }
        v.payBusy(true, "Waiting for Stripe to confirm the payment…")
        Bg.main.postDelayed({
            // A failed refresh keeps the previous Me, so a network blip uses up a try instead of
            // ending the wait.
            Bg.run({ Cloud.refresh() }) { me, _ -> afterPay(v, me ?: m, tries + 1) }
        }, 2500)
    }

    // --- Paying, start to finish.

    // "checkout" starts a subscription for the given plan; "card" saves a new
    // card. Both open Stripe's page and end when Stripe confirms.
    private fun pay(act: Activity, what: String, plan: String?,
                    say: (String, Boolean) -> Unit, done: (Me?) -> Unit) {
        // Both kinds go through the same steps: ask the server for a page URL, show it, then
        // confirm or report.
        say(if (what == "card") "Opening Stripe's secure card page…" else "Opening Stripe's secure payment page…", false)
        Bg.run({
            // plan is sent only when given, which is for a checkout.
            Cloud.api("/api/stripe/app/$what", JSONObject().apply {
                if (plan != null) put("plan", plan)
            })
        }) { r, e ->
            if (r == null) {
                // The page couldn't be requested: the error is shown and done gets null, so
                // callers stop here.
                say(e?.message ?: "Couldn't open Stripe's page.", true)
                done(null); return@run
            }
            log("open what=$what plan=${plan ?: "-"}")
            // web() checks the URL itself and reports every way the page can end as a Result.
            web(act, r.optString("url")) { res ->
                when (res) {
                    is Result.Paid -> {
                        say(if (what == "card") "Saving your new card with Stripe…" else "Confirming your payment with Stripe…", false)
                        // Confirmation starts at try 0; check() calls done itself.
                        check(res.session, what, 0, say, done)
                    }
                    else -> Bg.run({ Cloud.refresh() }) { m, _ ->
                        // A checkout may have gone through even though the page was left.
                        if (what == "checkout" && m != null && m.access?.active == true) {
                            // A checkout completed before the page was left counts as success. A
                            // card change gets no such check and always ends with the error or the
                            // nothing-changed note.
                            done(m); return@run
                        }
                        say(if (res is Result.Error) res.msg
                            else if (what == "card") "No new card was saved — nothing changed."
                            else "You left the payment page — nothing was charged.",
                            res is Result.Error)
                        done(null)
                    }
                }
            }
        }
    }

    // Asks the server what the checkout session became, retrying every 2.5 s
    // up to twenty times. A 4xx answer is final.
    private fun check(session: String, what: String, tries: Int,
                      say: (String, Boolean) -> Unit, done: (Me?) -> Unit) {
        // Each try asks the server for the session's outcome and, when the answer is not final,
        // schedules the next try 2.5 s later.
        Bg.run({
            Cloud.api("/api/stripe/app/check", JSONObject().put("session", session))
        }) { r, e ->
            if (r == null) {
                // A 4xx error ends the check for this session; network failures, 5xx answers and
                // other exceptions are retried.
                if (e is Cloud.CloudError && e.code in 400..499) {
                    say(e.message ?: "", true)
                    done(null); return@run
                }
                // Twenty retries 2.5 s apart is about 50 seconds before giving up.
                if (tries < 20) {
                    Bg.main.postDelayed({ check(session, what, tries + 1, say, done) }, 2500)
                    return@run
                }
                say("Couldn't reach BigTime TV to confirm: ${e?.message ?: ""}. " +
                    "If you paid, it opens by itself within a minute.", true)
                done(null); return@run
            }
            // A body that doesn't parse leaves m null; for a card, the server's card flag still
            // decides success.
            val m = try { Cloud.fromJson(r) } catch (e: Exception) { null }
            val ok = if (what == "card") r.optBoolean("card")
                     else m?.access?.active == true
            log("check what=$what pending=${r.optBoolean("pending")} " +
                "ok=$ok kind=${m?.access?.kind}")
            if (ok) {
                // If the retried charge has already opened access, the message says so; otherwise
                // it notes that the retry is underway.
                if (what == "card") say(if (m?.access?.active == true) "New card saved."
                    else "New card saved — Stripe is trying the payment again…", false)
                done(m); return@run
            }
            if (tries < 20) {
                Bg.main.postDelayed({ check(session, what, tries + 1, say, done) }, 2500)
                return@run
            }
            say("Stripe hasn't confirmed it yet — it can take a minute. It opens by itself once Stripe confirms.", true)
            // Gives up with whatever m the last answer held, so the paywall's afterPay keeps
            // polling the account from there.
            done(m)
        }
    }

    // --- Manage subscription: see it, cancel or resume it, change the card.
    fun manage(act: Activity, changed: () -> Unit): Boolean {
        // Returns false without showing anything when no one is signed in; otherwise it returns
        // true once the dialog is up.
        if (!Cloud.signedIn) return false
        // A full-screen dialog with one scrolling column: heading, status body, buttons, message
        // note and a fixed footer.
        val d = Dialog(act, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        val b = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(act.dp(40), act.dp(36), act.dp(40), act.dp(30))
        }
        d.setContentView(ScrollView(act).apply {
            setBackgroundColor(Col.BG); isFillViewport = true; addView(b, FrameLayout.LayoutParams(-1, -2))
        })

        val head = act.label(24f, Col.TEXT, true).apply {
            text = "Your subscription"
            gravity = Gravity.CENTER
        }
        b.addView(head, LinearLayout.LayoutParams(-2, -2))
        val body = act.label(17f, Col.TEXT, lines = 8).apply { gravity = Gravity.CENTER }
        b.addView(body, LinearLayout.LayoutParams(act.dp(640), -2).apply { topMargin = act.dp(16) })
        val btns = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        b.addView(btns, LinearLayout.LayoutParams(-2, -2).apply { topMargin = act.dp(20) })
        val note = act.label(15f, Col.DIM, lines = 5).apply { gravity = Gravity.CENTER }
        b.addView(note, LinearLayout.LayoutParams(act.dp(640), -2).apply { topMargin = act.dp(10) })
        b.addView(act.label(13f, Col.FAINT, lines = 3).apply {
            gravity = Gravity.CENTER
            text = "Payments are made on Stripe's secure page inside BigTime TV — BigTime TV never sees your card." +
                "\nQuestions: support@streaming.example"
        }, LinearLayout.LayoutParams(act.dp(640), -2).apply { topMargin = act.dp(14) })

        // Has the same shape as the paywall's say, so pay() reports into this dialog's note line.
        val say: (String, Boolean) -> Unit = { s, err ->
            note.setTextColor(if (err) Col.LIVE else Col.DIM); note.text = s
        }

        // Reloads the subscription and redraws the dialog.
        lateinit var load: () -> Unit

        // Every button gets the same fixed size and spacing and is added to into as it is made.
        fun btn(into: LinearLayout, s: String, f: () -> Unit): TextView =
            act.button(s, false, 17f, f).also {
                into.addView(it, LinearLayout.LayoutParams(act.dp(580), act.dp(52)).apply { bottomMargin = act.dp(10) })
            }

        // "cancel" or "resume" the subscription on the server.
        fun change(what: String) {
            say(if (what == "cancel") "Cancelling…" else "Resuming…", false)
            Bg.run({
                // Both endpoints answer with the account, which is parsed into Me; a network or
                // parse failure reaches the callback as a null m.
                Cloud.fromJson(Cloud.api("/api/stripe/app/$what", JSONObject()))
            }) { m, e ->
                if (m == null) {
                    say(e?.message ?: "That didn't work — try again.", true)
                    return@run
                }
                log("$what done state=${m.access.state}")
                // The cancel message takes its end date from the fresh answer, not from the
                // dialog's earlier Info.
                say(if (what == "cancel")
                        "Cancelled — you won't be charged again. You keep watching until ${date(m.access.until)}."
                    else "Resumed — it renews as before.", false)
                // Reloading redraws the buttons, so Cancel is replaced by Resume, or the other way
                // round.
                load()
            }
        }

        fun render(i: Info) {
            // Only the buttons are cleared. body is overwritten, and note keeps the last message
            // across reloads.
            btns.removeAllViews()
            val a = i.access
            val lines = ArrayList<String>()
            // Matching is by substring: a subPlan holding "year" shows "Yearly". An empty result
            // turns the first line into " subscription, paid by card", which trim() reduces to
            // "subscription, paid by card".
            val plan = if (i.subPlan.contains("year")) "Yearly"
                else if (i.subPlan.contains("month")) "Monthly" else ""
            // The first status line is chosen in order: failed payment, card subscription, any
            // other subscription (Google Play), then whatever Cloud.accessLine says.
            if (failed(i)) lines.add("Your last payment didn't go through — BigTime TV is paused until a new card pays it.")
            else if (a.kind == "subscription" && a.source == "web") {
                lines.add("$plan subscription, paid by card".trim())
                lines.add(
                    if (a.state == "CANCELED")
                        "Cancelled — you keep watching until ${date(a.until)}. " +
                        "You won't be charged again."
                    else if (a.firstCharge)
                        "Free until ${date(a.until)} — your first payment is that day."
                    else "Active — renews ${date(a.until)}."
                )
            }
            else if (a.kind == "subscription")
                lines.add("Subscribed through Google Play — renews ${date(a.until)}. " +
                    "Change or cancel it in Google Play on the device it was bought on.")
            else lines.add(Cloud.accessLine(a))
            // The card is listed only while the subscription is in a live state.
            if (i.card.isNotEmpty() && i.subStatus in live) lines.add("Card: " + i.card)
            body.text = lines.joinToString("\n")

            var focus: TextView? = null
            // Cancel, resume and the card apply only to a card subscription.
            if (i.subStatus in live && a.source == "web" || failed(i)) {
                if (!failed(i)) {
                    // subCancel means cancellation is already scheduled, so the only choice
                    // offered is resuming.
                    focus = if (i.subCancel)
                        btn(btns, "Resume my subscription") { change("resume") }
                    else btn(btns, "Cancel my subscription") {
                        // Cancelling asks first; "Keep it" has no listener and just closes the
                        // alert.
                        AlertDialog.Builder(act)
                            .setTitle("Cancel your subscription?")
                            .setMessage("You keep watching until ${date(a.until)}, and you won't be " +
                                "charged again. You can resume it any time before then.")
                            .setNegativeButton("Keep it", null)
                            .setPositiveButton("Cancel subscription") { _, _ -> change("cancel") }
                            .show()
                    }
                }
                val card = btn(btns, if (failed(i)) "💳  Use a new card" else "💳  Change my card") {
                    // The dialog reloads only after a card was saved; on failure the message stays
                    // in note.
                    pay(act, "card", null, say) { m -> if (m != null) load() }
                }
                if (focus == null) focus = card
            }

            // New plans are offered whenever the server allows subscribing, next to any buttons
            // above.
            if (i.ready && i.canSubscribe) for (p in yearlyFirst(i.plans)) {
                val b2 = btn(btns, planLabel(i, p)) {
                    pay(act, "checkout", p.key, say) { m ->
                        if (m?.access?.active == true) say("Subscribed — thank you!", false)
                        // Reloads whether or not the checkout went through, so the dialog shows
                        // the server's current state.
                        load()
                    }
                }
                if (focus == null) focus = b2
            }
            if (i.ready && i.canSubscribe && i.launchFirst > 0) btns.addView(act.label(14f, Col.DIM, lines = 3).apply {
                gravity = Gravity.CENTER
                text = "Launch offer, until ${lastDay(i.launchUntil)}: yearly is " +
                    "${money(i.launchFirst)} for the first year — applied by itself."
            }, LinearLayout.LayoutParams(act.dp(560), -2).apply { bottomMargin = act.dp(10) })
            // Close is always added last, and it takes focus when no other button claimed it.
            val close = btn(btns, "Close") { d.dismiss() }
            (focus ?: close).requestFocus()
        }

        // render and change call load before this assignment, which is why it is a lateinit
        // declared ahead of them; it is set before the first call below.
        load = {
            body.text = "Loading…"
            Bg.run({ info() }) { i, e ->
                if (!d.isShowing) return@run
                if (i == null) {
                    body.text = "Couldn't load your subscription: ${e?.message ?: ""}"
                    btns.removeAllViews()
                    btn(btns, "Try again") { load() }.requestFocus()
                    btn(btns, "Close") { d.dismiss() }
                } else render(i)
            }
        }

        // changed runs however the dialog closes, so the caller can refresh after any change made
        // here.
        d.setOnDismissListener { changed() }
        // show() comes first so the isShowing check in load lets the first answer through; a reply
        // that arrives after dismissal is dropped.
        d.show(); load()
        return true
    }

    // How Stripe's payment page ended.
    sealed class Result {
        /**
         * session is the Stripe checkout session id read from the result link; it always starts
         * with "cs_".
         */
        class Paid(val session: String) : Result()
        /**
         * Leaving the page, by the back link or the Back key, without a result.
         */
        object Back : Result()
        /**
         * Any failure to show or finish the page; msg is shown to the user as is.
         */
        class Error(val msg: String) : Result()
    }

    private fun web(act: Activity, url: String, done: (Result) -> Unit) {
        // Only ever Stripe's checkout page.
        if (!url.startsWith("https://checkout.stripe.com/")) {
            // Any other URL ends at once with an error, before a dialog or web view is made.
            done(Result.Error("That wasn't Stripe's payment page, so it wasn't opened.")); return
        }

        // Creating a WebView throws when the system web view is missing or disabled.
        val wv = try { WebView(act) } catch (_: Throwable) {
            done(Result.Error("This TV can't show Stripe's payment page (its web view is missing or switched off).")); return
        }
        val d = Dialog(act, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        // Set by the first finish() call, so later calls do nothing.
        var over = false
        // Ends the page once: closes the dialog, wipes what the page left
        // behind and reports the result.
        fun finish(r: Result) {
            // Several paths can end the page, such as shouldOverrideUrlLoading and onPageStarted
            // both seeing a result link, or an error that follows Back, and only the first counts.
            if (over) return
            over = true
            log("result " + when (r) {
                is Result.Paid -> "paid"
                is Result.Back -> "back"
                is Result.Error -> "error ${r.msg}"
            })
            // Failures while tearing down are ignored, so done is still called.
            try { d.dismiss() } catch (_: Exception) {}
            try {
                wv.stopLoading(); wv.clearHistory(); wv.clearFormData()
                wv.clearCache(true)
                // CookieManager and WebStorage are app-wide, so this clears cookies and web
                // storage for every web view in the app, not only this one.
                CookieManager.getInstance().removeAllCookies(null)
                WebStorage.getInstance().deleteAllData()
                (wv.parent as? FrameLayout)?.removeView(wv)
                wv.destroy()
            } catch (_: Exception) {}
            // The caller hears the result only after the dialog is gone and the page data is
            // wiped.
            done(r)
        }

        // The layout stacks a 44dp notice bar on top, the web view below it, and a centred spinner
        // over both.
        val wrap = FrameLayout(act).apply {
            setBackgroundColor(Color.WHITE)
            val bar = act.label(15f, Col.TEXT, lines = 1).apply {
                text = "🔒  Secure payment by Stripe — BigTime TV never sees your card." +
                    "      Back: leave without paying"
                setBackgroundColor(Col.BG)
                setPadding(act.dp(24), 0, act.dp(24), 0)
            }
            addView(bar, FrameLayout.LayoutParams(-1, act.dp(44)))
            addView(wv, FrameLayout.LayoutParams(-1, -1).also { it.topMargin = act.dp(44) })
            val spin = ProgressBar(act)
            addView(spin, FrameLayout.LayoutParams(act.dp(48), act.dp(48),
                Gravity.CENTER))
            val s = wv.settings
            // Scripts and DOM storage are on for the page to run; pop-up windows, file and content
            // URLs, mixed content and geolocation are all off.
            s.javaScriptEnabled = true
            s.domStorageEnabled = true
            s.javaScriptCanOpenWindowsAutomatically = false
            s.setSupportMultipleWindows(false)
            s.allowFileAccess = false
            s.allowContentAccess = false
            s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            s.setGeolocationEnabled(false)
            // Safe Browsing and the autofill setting below need API 26 or later.
            if (Build.VERSION.SDK_INT >= 26)
                s.safeBrowsingEnabled = true
            if (Build.VERSION.SDK_INT >= 26)
                // Keeps autofill services from being offered the page's fields, card inputs
                // included.
                wv.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            // The page needs D-pad focus to take keys.
            wv.isFocusable = true
            wv.isFocusableInTouchMode = true
            wv.webChromeClient = WebChromeClient()
            wv.webViewClient = object : WebViewClient() {
                // Decides one URL: our result links end the page, and anything
                // that isn't https or about is refused.
                fun `catch`(u: String): Boolean {
                    // The return link carries the session in parameter s, and only a value
                    // starting with "cs_" counts as paid. Returning true stops the web view from
                    // loading any of the links decided here.
                    if (u.startsWith("${Cloud.URL_BASE}/app/paid")) {
                        val s = Uri.parse(u).getQueryParameter("s") ?: ""
                        finish(if (s.startsWith("cs_")) Result.Paid(s)
                            else Result.Error("Stripe didn't say which payment it was."))
                        return true
                    }
                    if (u.startsWith("${Cloud.URL_BASE}/app/back")) {
                        finish(Result.Back)
                        return true
                    }
                    // http, intent and every other non-https scheme are blocked, while about pages
                    // such as about:blank may still load.
                    val scheme = Uri.parse(u).scheme ?: ""
                    if (scheme != "https" && scheme != "about") {
                        log("refused a link that would leave BigTime TV ($scheme)")
                        return true
                    }
                    return false
                }

                override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest) =
                    `catch`(req.url.toString())
                // A result URL that reaches a page start without passing shouldOverrideUrlLoading
                // is stopped here and decided by the same rule.
                override fun onPageStarted(v: WebView, u: String, icon: Bitmap?) {
                    // Our own result pages are never shown, only read.
                    if (u.startsWith("${Cloud.URL_BASE}/app/")) {
                        v.stopLoading(); `catch`(u); return
                    }
                    // The spinner shows from each page start until onPageFinished hides it.
                    spin.visibility = View.VISIBLE
                }
                override fun onPageFinished(v: WebView, u: String) {
                    spin.visibility = View.GONE
                    val host = Uri.parse(u).host
                    log("page ${host ?: u}")
                    // Takes focus back after each load so the D-pad keeps reaching the page.
                    if (!v.hasFocus()) v.requestFocus()
                }
                override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                    // Errors in images, scripts or frames are ignored; only a failed main page
                    // ends the payment.
                    if (!req.isForMainFrame) return
                    finish(Result.Error(
                        "Stripe's payment page didn't load (${err.description}). Check the internet connection and try again — nothing was charged."))
                }
                // Never proceed past a TLS problem on the payment page.
                override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) {
                    // cancel() refuses the connection, and the page is then closed with an error.
                    h.cancel()
                    finish(Result.Error("The payment page's secure connection didn't check out, so it was closed — nothing was charged."))
                }
            }
        }

        // A non-cancelable dialog can't be closed by Back on its own, so every exit goes through
        // finish() and its cleanup.
        d.setContentView(wrap); d.setCancelable(false)
        // Back steps through the page's history, then leaves without paying.
        d.setOnKeyListener { _, code, event ->
            if (code == KeyEvent.KEYCODE_BACK) {
                // Both key events are consumed but only the release acts, so one press steps back
                // once.
                if (event.action == KeyEvent.ACTION_UP)
                    if (wv.canGoBack()) wv.goBack() else finish(Result.Back)
                true
            } else false
        }
        d.window?.also { w ->
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // FLAG_SECURE keeps the page out of screenshots and off non-secure displays; the
            // resize mode keeps fields visible above an on-screen keyboard.
            w.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // The dialog is shown and focus is given to the page before the URL starts loading.
        d.show()
        wv.requestFocus()
        wv.loadUrl(url)
    }

    // Diagnostic lines; this build writes them nowhere.
    private fun log(s: String) {}
}
