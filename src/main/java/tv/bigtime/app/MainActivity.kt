/*
 * Shared patterns for separator runs, 11-character YouTube ids in links or bare, plus MEDIA_KEYS.
 * MainActivity, below, is the app's start: it sets the parts going and hosts every screen.
 */
package tv.bigtime.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

val RX_SEPARATOR_RUN = "[._-]+".toRegex()
val RX_YOUTUBE_LINK_ID = """(?:v=|youtu\.be/|embed/)([\w-]{11})""".toRegex()
val RX_YOUTUBE_ID = "^[\\w-]{11}$".toRegex()
val MEDIA_KEYS = setOf(
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
    KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND,
    KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD, KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD, KeyEvent.KEYCODE_MEDIA_NEXT,
    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD, KeyEvent.KEYCODE_MEDIA_STEP_FORWARD)

/**
 * The app's one screen. It starts the parts, runs the gates in order (account, licence and
 * subscription, IPTV service), then shows the main screens over one player: full screen, or in a
 * corner while a screen is open. Every host callback of the screens lands here.
 */
internal class MainActivity : Activity(), BrowseHost {
    private lateinit var root: FrameLayout
    private lateinit var screens: FrameLayout      // guide, movies, shows, reminders, search: one shows
    private lateinit var tabs: View
    private lateinit var tabRow: LinearLayout
    private lateinit var playerView: PlayerView
    private lateinit var note: TextView            // loading lines over the player
    private lateinit var guide: GuideView
    private lateinit var vodM: VodBrowseView
    private lateinit var vodS: VodBrowseView
    private lateinit var reminders: RemindersView
    private lateinit var search: SearchView
    private lateinit var details: DetailsView
    private lateinit var channels: ChannelListView
    private lateinit var multi: MultiView
    private lateinit var weather: WeatherView
    private lateinit var settings: Browse
    private lateinit var setupView: SetupView
    private lateinit var accountView: AccountView
    private lateinit var numPad: LinearLayout
    private lateinit var numText: TextView
    private lateinit var focus: FocusGuard

    private var player: ExoPlayer? = null
    private var chan: Channel? = null              // the live channel playing
    private var item: PlayItem? = null             // the movie, episode or recording playing
    private var filter = Repo.FILTER_ALL           // the guide filter the channel was picked under
    private var tab = 0
    private var retries = 0
    private var watchAt = 0L                       // when live watch time was last counted
    private var loaded = false                     // the main screens have been reached
    private var gated = false                      // a gate raised the account page: Back can't close it
    private var detailsFrom: View? = null
    private val digits = StringBuilder()
    private var ticks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The parts, in the order they need: prefs (and Engine) first, then the rest.
        Proxy.init(this)
        Fmt.init(this); License.init(this); Images.init(this); LogoDb.init(this); Weather.init(this)
        Repo.restoreMe()
        build()
        setContentView(root)
        focus = FocusGuard(this, root)
        focus.layers = layers()
        // Both run on worker threads.
        Engine.onUpdated = {
            try { Repo.loadChannels() } catch (_: Exception) {}
            Bg.main.post { lineupChanged() }
        }
        Engine.onGuide = { ok ->
            Repo.guideUpdated()
            Bg.main.post { guide.guideRefreshed(ok); channels.refresh() }
        }
        // Before the gates: a phone may type into the TV's sign-in fields.
        if (isTv()) RemoteServer.start(this, ::remote)
        gate()
        Bg.main.postDelayed(tick, 30_000)
    }

    private fun build() {
        root = FrameLayout(this).apply { setBackgroundColor(Col.BG) }
        guide = GuideView(this, this)
        vodM = VodBrowseView(this, "m", this)
        vodS = VodBrowseView(this, "s", this)
        reminders = RemindersView(this, this)
        search = SearchView(this, this)
        screens = FrameLayout(this)
        for (v in listOf(guide, vodM, vodS, reminders, search)) {
            v.visibility = View.GONE; screens.addView(v, FrameLayout.LayoutParams(-1, -1))
        }
        tabRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        listOf<Pair<String, () -> Unit>>(
            "Guide" to { showTab(0) }, "Movies" to { showTab(1) }, "Shows" to { showTab(2) },
            "Recordings & reminders" to { showTab(3) }, "Search" to { showTab(4) }, "Multi-view" to { openMulti() },
            "Weather" to { openWeather() }, "Account" to { openAccount() }, "Settings" to { settings.open() },
            "Help" to { GuidesActivity.open(this) },
        ).forEach { (t, f) -> tabRow.addView(button(t, false, 15f, f), LinearLayout.LayoutParams(-2, dp(40)).apply { rightMargin = dp(8) }) }
        tabs = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(tabRow) }
        vodM.upFromHero = { tabRow.getChildAt(1).requestFocus() }
        vodS.upFromHero = { tabRow.getChildAt(2).requestFocus() }

        playerView = PlayerView(this).apply { useController = false; setBackgroundColor(Color.BLACK) }
        // OK (or a tap) on the player alone opens the channel list; on the corner player, full screen.
        playerView.setOnClickListener { if (screens.isShown) fullScreen() else if (chan != null) openList() }
        playerView.setOnTouchListener { v, e ->
            if (!playerView.useController && e.action == MotionEvent.ACTION_UP) v.performClick()
            !playerView.useController
        }
        note = label(18f, Col.DIM, lines = 3).apply { gravity = Gravity.CENTER }
        channels = ChannelListView(this, { playLive(it) }, { channels.visibility = View.GONE },
            { channels.visibility = View.GONE; showTab(0) })
        details = DetailsView(this, this) { closeDetails() }
        multi = MultiView(this, { id -> closeMulti(); tune(id) }, { closeMulti() })
        weather = WeatherView(this, { weather.visibility = View.GONE }, { weather.visibility = View.GONE; addService(true) })
        settings = Browse(this, this, { settings.visibility = View.GONE }, { profileChanged() })
        setupView = SetupView(this) { setupDone() }
        accountView = AccountView(this, this) { gate() }

        // On-screen number pad, also the overlay for digits typed on the remote.
        numText = label(36f, Col.TEXT, bold = true).apply { gravity = Gravity.CENTER }
        numPad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; isClickable = true
            setPadding(dp(20), dp(16), dp(20), dp(16)); background = rounded(Col.PANEL, dpf(16f))
        }
        numPad.addView(numText, LinearLayout.LayoutParams(dp(240), dp(60)))
        for (r in listOf("123", "456", "789", "⌫0▶")) numPad.addView(LinearLayout(this).apply {
            for (c in r) addView(button(c.toString(), false, 22f) { padKey(c) },
                LinearLayout.LayoutParams(dp(72), dp(52)).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) })
        })

        root.addView(screens, FrameLayout.LayoutParams(-1, -1).apply { topMargin = dp(56) })
        root.addView(tabs, FrameLayout.LayoutParams(-1, dp(56), Gravity.TOP))
        root.addView(playerView, FrameLayout.LayoutParams(-1, -1))
        root.addView(note, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        root.addView(channels, FrameLayout.LayoutParams(dp(460), -1, Gravity.START))
        root.addView(numPad, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        for (v in listOf(details, multi, weather, settings, setupView, accountView)) root.addView(v, FrameLayout.LayoutParams(-1, -1))
        for (v in listOf(screens, tabs, note, channels, numPad, details, multi, weather, settings, setupView, accountView)) v.visibility = View.GONE
    }

    /** FocusGuard's layers, top-most first. */
    private fun layers() = listOf(
        FocusGuard.Layer("account", accountView),
        FocusGuard.Layer("setup", setupView),
        FocusGuard.Layer("settings", settings),
        FocusGuard.Layer("weather", weather),
        FocusGuard.Layer("multi", multi),
        FocusGuard.Layer("details", details, start = { details.focusTop() }),
        FocusGuard.Layer("numpad", numPad),
        FocusGuard.Layer("channels", channels),
        FocusGuard.Layer("menu", guide.menuView()),
        FocusGuard.Layer("tab", screens, extras = { listOf(tabs) }, start = { startTab() }),
        FocusGuard.Layer("player", playerView),
    )

    // ---- gates ---------------------------------------------------------------

    /** Account first, then licence and subscription, then the IPTV service. */
    private fun gate() {
        if (!Cloud.signedIn) { locked { it.welcome() }; return }
        say("Checking your BigTime TV account…")
        licence { setup() }
    }

    /** Renews the licence, which also brings the account's access; [ok] runs when both hold. */
    private fun licence(ok: () -> Unit) {
        Bg.run({ License.renew(this) }) { me, err ->
            say("")
            val cached = Cloud.me ?: Cloud.cached()
            when {
                me != null && me.access.active -> { Household.ensureFirst(me.name); ok() }
                me != null -> locked { it.paywall(me) }
                err is Cloud.CloudError && err.code == 401 ->
                    Bg.run({ Cloud.logout() }) { _, _ -> locked { it.welcome(err.message ?: "") } }
                // Offline: go on while the stored licence still holds.
                (err !is Cloud.CloudError || err.code == -1) && License.valid() && cached?.access?.active == true -> ok()
                else -> locked { it.welcome(err?.message ?: "") }
            }
        }
    }

    /** The account page over everything, with playback stopped. */
    private fun locked(page: (AccountView) -> Unit) {
        stopPlayback()
        gated = true
        accountView.visibility = View.VISIBLE
        page(accountView)
    }

    /** The IPTV service: SetupView while none is saved or when [message] asks for it. */
    private fun setup(message: String? = null, edit: Boolean = false) {
        if (accountView.visibility == View.VISIBLE) { accountView.visibility = View.GONE; accountView.release() }
        if (Engine.configured && message == null) { load(); return }
        stopPlayback()
        setupView.adding = edit && Engine.configured
        setupView.editing = if (edit) Engine.login else null
        setupView.visibility = View.VISIBLE
        setupView.start(message)
    }

    private fun setupDone() {
        setupView.visibility = View.GONE
        serviceChanged()
    }

    private fun serviceChanged() {
        stopPlayback()
        Repo.serviceChanged()
        vodM.stale(); vodS.stale()
        load()
    }

    /** Channels, now/next and "me"; 412 and 401 send the viewer back to SetupView. */
    private fun load() {
        say("Loading your channels…")
        Bg.run({ Repo.loadChannels(); try { Repo.loadNowNext(); Repo.loadMe() } catch (_: Exception) {} }) { _, err ->
            say("")
            when {
                err == null -> showMain()
                (err as? ProxyError)?.code == 412 -> setup(err.message)
                else -> setup(err.message ?: "Couldn't load your channels.", edit = true)
            }
        }
    }

    /** The main screens: the last channel plays, or the guide shows. */
    private fun showMain() {
        loaded = true
        setupView.visibility = View.GONE
        val last = Repo.byId[Repo.lastChannel]
        guide.open(chan ?: last, guide.filter, focus = false)
        if (player == null && last != null) playLive(last) else showTab(tab)
    }

    private fun lineupChanged() {
        if (guide.isShown) guide.refreshOnNow() else guide.open(chan, guide.filter, focus = false)
        channels.refresh()
        vodM.stale(); vodS.stale()
    }

    private fun say(text: String) {
        note.text = text
        note.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    // ---- screens -------------------------------------------------------------

    /** The main screens on tab [i], with the player in the corner. */
    private fun showTab(i: Int) {
        screens.visibility = View.VISIBLE; tabs.visibility = View.VISIBLE
        for (n in 0 until screens.childCount) screens.getChildAt(n).visibility = if (n == i) View.VISIBLE else View.GONE
        tabChanged(i)
    }

    private fun startTab() {
        when (tab) {
            0 -> guide.focusCurrent(chan)
            1 -> vodM.focusFirst()
            2 -> vodS.focusFirst()
            3 -> reminders.focusFirst()
            else -> search.focusField()
        }
    }

    /** The player alone on screen. */
    private fun fullScreen() {
        screens.visibility = View.GONE; tabs.visibility = View.GONE; details.visibility = View.GONE
        layoutPlayer()
        if (!channels.isShown && !numPad.isShown) playerView.requestFocus()
    }

    /** Full screen, or a corner picture while a screen is open; the screens leave it room. */
    private fun layoutPlayer() {
        val corner = screens.visibility == View.VISIBLE
        val w = if (corner && player != null) resources.displayMetrics.widthPixels * 3 / 10 else 0
        playerView.visibility = if (corner && w == 0) View.GONE else View.VISIBLE
        playerView.isFocusable = !corner
        playerView.useController = !corner && item != null
        playerView.layoutParams = if (w > 0) FrameLayout.LayoutParams(w, w * 9 / 16, Gravity.TOP or Gravity.END)
            .apply { topMargin = dp(64); rightMargin = dp(16) } else FrameLayout.LayoutParams(-1, -1)
        val space = if (w > 0) w + dp(24) else 0
        guide.pipSpace(space); reminders.pipSpace(space)
        vodM.pipSpace(space, if (w > 0) dp(64) + w * 9 / 16 else 0)
        vodS.pipSpace(space, if (w > 0) dp(64) + w * 9 / 16 else 0)
    }

    private fun openList() {
        channels.visibility = View.VISIBLE
        channels.open(guide.chipName(filter), Repo.list(filter), chan)
    }

    private fun openAccount() {
        if (isTv()) manageSubscription()
        else { gated = false; accountView.visibility = View.VISIBLE; accountView.companion(null) }
    }

    private fun closeDetails() {
        details.visibility = View.GONE
        detailsFrom?.requestFocus(); detailsFrom = null
    }

    private fun closeMulti() {
        multi.closeAll()
        multi.visibility = View.GONE
    }

    // ---- playback ------------------------------------------------------------

    /** A live channel in the one player. */
    private fun playLive(ch: Channel) {
        // As MultiView does: no licence, no stream.
        if (!License.valid()) { licence { if (License.valid()) playLive(ch) }; return }
        stopPlayback()
        val p = newPlayer(true)
        p.setMediaSource(Players.liveSource(ch.id)); p.prepare(); p.playWhenReady = true
        chan = ch; watchAt = SystemClock.elapsedRealtime()
        Repo.lastChannel = ch.id; Repo.watched(ch.id)
        fullScreen()
    }

    private fun newPlayer(live: Boolean): ExoPlayer {
        retries = 0
        val p = Players.create(this, live)
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { failed(error) }
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) retries = 0
                if (state == Player.STATE_ENDED && item != null) ended()
            }
        })
        player = p; playerView.player = p
        return p
    }

    /** Retry a few times, repair the login in SetupView, or send the account to the gate. */
    private fun failed(e: PlaybackException) {
        val why = Players.explain(e, chan?.name ?: item?.name ?: "This")
        val p = player
        when {
            why.account.isNotEmpty() -> { toast(why.text); stopPlayback(); gate() }
            why.repair -> setup(why.text, edit = true)
            why.retry && retries < 3 -> {
                retries++
                Bg.main.postDelayed({ if (player === p && p != null) { p.prepare(); p.playWhenReady = true } }, retries * 1000L)
            }
            else -> toast(why.text)
        }
    }

    /** A finished movie or episode is marked done, and the next episode plays. */
    private fun ended() {
        val done = item ?: return
        saveNow(done = true); refreshMe()
        item = null
        val next = done.next?.invoke()
        if (next != null) play(next) else { stopPlayback(); showTab(tab) }
    }

    /** Progress of a movie or episode; recordings keep none. */
    private fun saveNow(done: Boolean = false) {
        val playing = item ?: return
        val p = player ?: return
        if (playing.kind == "r") return
        val dur = if (p.duration > 0) p.duration / 1000 else playing.dur
        val pos = if (done) dur else p.currentPosition / 1000
        if (pos > 0) Repo.saveProgress(playing, pos, dur, done)
    }

    /** Reload "me" once the progress post has landed, so resume points and marks follow. */
    private fun refreshMe() {
        Bg.main.postDelayed({ Bg.run({ Repo.loadMe() }) { _, _ -> Repo.notifyMe() } }, 1500)
    }

    /** Live watch time, for the most-watched picks. */
    private fun countWatch() {
        val c = chan ?: return
        val now = SystemClock.elapsedRealtime()
        if (player?.isPlaying == true) Household.addWatch(c.id, (now - watchAt) / 1000)
        watchAt = now
    }

    private fun stopPlayback() {
        if (item != null) { saveNow(); refreshMe() }
        countWatch()
        player?.release()
        player = null; playerView.player = null
        chan = null; item = null
        layoutPlayer()
    }

    /** Next or previous channel in the list it was picked from. */
    private fun step(d: Int) {
        val cur = chan ?: return
        val l = Repo.list(filter)
        if (l.isEmpty()) return
        val i = l.indexOfFirst { it.id == cur.id }
        playLive(l[Math.floorMod(i + d, l.size)])
    }

    private fun media(k: Int) {
        val p = player ?: return
        when (k) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> p.playWhenReady = !p.playWhenReady
            KeyEvent.KEYCODE_MEDIA_PLAY -> p.play()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> p.pause()
            KeyEvent.KEYCODE_MEDIA_STOP -> { stopPlayback(); showTab(tab) }
            KeyEvent.KEYCODE_MEDIA_NEXT -> if (item != null) item?.next?.invoke()?.let { play(it) } else step(1)
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> if (item != null) p.seekTo(0) else step(-1)
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD, KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD -> p.seekBack()
            else -> p.seekForward()
        }
    }

    // ---- number entry --------------------------------------------------------

    fun openNumPad() {
        digits.clear(); numText.text = ""
        numPad.visibility = View.VISIBLE
        ((numPad.getChildAt(1) as ViewGroup).getChildAt(0)).requestFocus()
    }

    private fun padKey(c: Char) {
        when (c) {
            '⌫' -> { if (digits.isNotEmpty()) digits.setLength(digits.length - 1); numText.text = digits }
            '▶' -> { Bg.main.removeCallbacks(jump); jump.run() }
            else -> typeDigit(c - '0')
        }
    }

    /** Up to five digits; 2 s after the last one the channel with that number plays. */
    private fun typeDigit(d: Int) {
        if (digits.length >= 5) digits.clear()
        digits.append(d)
        numText.text = digits; numPad.visibility = View.VISIBLE
        Bg.main.removeCallbacks(jump); Bg.main.postDelayed(jump, 2000)
    }

    private val jump = Runnable {
        val n = digits.toString().toIntOrNull()
        digits.clear(); numPad.visibility = View.GONE
        val ch = n?.let { Repo.byNum[it] }
        if (ch != null) playLive(ch) else if (n != null) toast("There's no channel $n.")
    }

    // ---- keys ----------------------------------------------------------------

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN) focus.pressed()
        // Media keys reach the player wherever the focus is.
        if (e.keyCode in MEDIA_KEYS && !multi.isShown) {
            if (e.action == KeyEvent.ACTION_DOWN) media(e.keyCode)
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The player alone on screen, or the number pad, takes digits and channel up/down.
        val alone = playerView.isShown && !screens.isShown && !channels.isShown && !details.isShown &&
            !multi.isShown && !weather.isShown && !setupView.isShown && !accountView.isShown
        when {
            keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && (alone || numPad.isShown) -> typeDigit(keyCode - KeyEvent.KEYCODE_0)
            keyCode in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 && (alone || numPad.isShown) ->
                typeDigit(keyCode - KeyEvent.KEYCODE_NUMPAD_0)
            keyCode == KeyEvent.KEYCODE_CHANNEL_UP && alone -> step(1)
            keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN && alone -> step(-1)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        if (!back()) super.onBackPressed()
    }

    /** Back, top-most first; false leaves the app. */
    private fun back(): Boolean {
        when {
            accountView.isShown -> {
                if (!Cloud.signedIn || !loaded || gated) return false
                accountView.visibility = View.GONE; accountView.release()
            }
            setupView.isShown -> { if (!setupView.adding) return false; showMain() }
            settings.isShown -> settings.visibility = View.GONE
            weather.isShown -> weather.visibility = View.GONE
            multi.isShown -> closeMulti()
            details.isShown -> closeDetails()
            numPad.isShown -> { digits.clear(); numPad.visibility = View.GONE }
            channels.isShown -> channels.visibility = View.GONE
            !screens.isShown -> showTab(0)
            guide.isShown && guide.menuOpen() -> guide.closeMenu()
            tab == 1 && vodM.libraryOpen() -> vodM.closeLibrary()
            tab == 2 && vodS.libraryOpen() -> vodS.closeLibrary()
            guide.isShown && guide.deep() -> guide.backToTop()
            tab != 0 -> showTab(0)
            player != null -> closeGuide()
            else -> return false
        }
        return true
    }

    /** Phone remote: keyboard commands answer with the focused field; "key N" presses key code N. */
    private fun remote(cmd: String): String? {
        val f = currentFocus as? EditText
        when {
            cmd == "enter" -> f?.onEditorAction(EditorInfo.IME_ACTION_DONE)
            cmd.startsWith("type ") -> f?.let { it.setText(cmd.removePrefix("type ")); it.setSelection(it.length()) }
            cmd.startsWith("key ") -> {
                val k = cmd.removePrefix("key ").trim().toIntOrNull() ?: return null
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k))
                return null
            }
            cmd != "field?" -> return null
        }
        // A password shows as dots.
        return f?.let { "${it.hint ?: ""}: " + if (it.transformationMethod is PasswordTransformationMethod) "•".repeat(it.length()) else it.text }
    }

    // ---- timers and lifecycle --------------------------------------------------

    /** Every 30 s: the guide follows now, scores and games refresh when due, progress is kept. */
    private val tick = object : Runnable {
        override fun run() {
            if (++ticks % 2 == 0) guide.tick()
            countWatch(); saveNow()
            if (Games.due()) Bg.run({ Games.refresh() }) { changed, _ -> if (changed == true) { guide.gamesChanged(); channels.refresh() } }
            if (Scores.due()) Bg.run({ Scores.refresh() }) { changed, _ -> if (changed == true) guide.refreshTicker() }
            Bg.main.postDelayed(this, 30_000)
        }
    }

    override var sleepEnds = 0L
        private set
    private val sleep = Runnable { sleepEnds = 0; stopPlayback(); toast("Sleep timer: playback stopped.") }

    override fun onResume() {
        super.onResume()
        Fmt.init(this)   // the 12/24 h setting may have changed
        player?.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        saveNow(); countWatch()
        player?.playWhenReady = false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        details.relayout(); vodM.relayout(); vodS.relayout()
        layoutPlayer()
    }

    override fun onDestroy() {
        Bg.main.removeCallbacks(tick); Bg.main.removeCallbacks(sleep); Bg.main.removeCallbacks(jump)
        RemoteServer.stop()
        stopPlayback()
        multi.closeAll()
        accountView.release()
        Engine.onUpdated = null; Engine.onGuide = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val said = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (requestCode == VOICE && resultCode == RESULT_OK && said != null) { showTab(4); search.search(said, spoken = true) }
    }

    // ---- host callbacks ------------------------------------------------------

    override fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }

    override fun closeGuide() { if (player != null) fullScreen() }

    override fun pick(ch: Channel, filter: Int) {
        this.filter = filter
        playLive(ch)
    }

    override fun tune(chId: String) {
        val ch = Repo.byId[chId]
        if (ch != null) playLive(ch) else toast("That channel isn't in your lineup.")
    }

    override fun openDetails(kind: String, id: String) {
        detailsFrom = currentFocus
        details.visibility = View.VISIBLE
        details.open(kind, id)
    }

    override fun play(item: PlayItem) {
        if (!License.valid()) { licence { if (License.valid()) play(item) }; return }
        stopPlayback()
        val p = newPlayer(false)
        p.setMediaSource(Players.vodSource(item.kind, item.id)); p.prepare()
        if (item.start > 0) p.seekTo(item.start * 1000)
        p.playWhenReady = true
        this.item = item
        fullScreen()
    }

    /** Opens the YouTube id found in a trailer link, or a bare id. */
    override fun trailer(url: String) {
        val id = RX_YOUTUBE_LINK_ID.find(url)?.groupValues?.get(1) ?: url.trim().takeIf { RX_YOUTUBE_ID.matches(it) }
        if (id == null) { toast("This trailer can't be opened here."); return }
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$id"))) }
        catch (_: Exception) { toast("No app on this device can play the trailer.") }
    }

    override fun startVoice() {
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        try { startActivityForResult(i, VOICE) } catch (_: Exception) { toast("Voice search isn't available on this device.") }
    }

    override fun manageSubscription() {
        // Signed out, the account page shows instead.
        if (!PayChannel.manage(this) { gate() }) locked { it.welcome() }
    }

    override fun setSleep(minutes: Int) {
        Bg.main.removeCallbacks(sleep)
        sleepEnds = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0L
        if (minutes > 0) Bg.main.postDelayed(sleep, minutes * 60_000L)
    }

    override fun openWeather() {
        weather.open()
        weather.requestFocus()
    }

    override fun openMulti() {
        // The plan's stream limit counts every stream, the main player's too.
        stopPlayback()
        multi.visibility = View.VISIBLE
        multi.open()
    }

    override fun addService(edit: Boolean) {
        setupView.adding = true
        setupView.editing = if (edit) Engine.login else null
        setupView.visibility = View.VISIBLE
        setupView.start(blank = !edit)
    }

    override fun switchService(s: Engine.Svc) {
        Engine.switchTo(s)
        serviceChanged()
    }

    override fun removeService(s: Engine.Svc) {
        if (Engine.removeService(s)) forgetServer() else serviceChanged()
    }

    override fun forgetServer() {
        Engine.forgetLogin()
        stopPlayback(); Repo.serviceChanged()
        setup()
    }

    override fun removeProfile(name: String) {
        Household.removeProfile(name)
        profileChanged()
    }

    override fun switchProfile(name: String) {
        val go = { Household.switchTo(name); profileChanged() }
        // The parental PIN lets a kids profile switch to another.
        if (Household.isKids() && name != Household.profile) Parental.ask(this, "Switch from the kids profile.", go) else go()
    }

    private fun profileChanged() {
        Bg.run({ Repo.loadMe() }) { _, _ ->
            Repo.notifyMe(); vodM.stale(); vodS.stale()
            guide.open(chan, guide.filter, focus = false)
        }
    }

    override fun deleteAccount(password: String, done: (error: String) -> Unit) {
        Bg.run({ Cloud.deleteAccount(password) }) { note, err ->
            done(err?.message ?: "")
            if (err == null) locked { it.welcome(note ?: "") }
        }
    }

    override fun signOut() {
        stopPlayback()
        Bg.run({ Cloud.logout() }) { _, _ -> locked { it.welcome() } }
    }

    /** Flips the day theme and rebuilds every screen in its colours. */
    override fun restyle() {
        Col.light = !Col.light
        recreate()
    }

    override fun tabChanged(tab: Int) {
        this.tab = tab
        when (tab) {
            0 -> { guide.refreshOnNow(); guide.focusCurrent(chan) }
            1 -> { vodM.open(); vodM.focusFirst(); vodS.prefetch() }
            2 -> { vodS.open(); vodS.focusFirst(); vodM.prefetch() }
            3 -> { reminders.refresh(); reminders.focusFirst() }
            else -> search.focusField()
        }
        layoutPlayer()
    }

    private companion object {
        const val VOICE = 7
    }
}
