/*
 * Runs a grid of live-channel tiles, each with its own player, and sends sound only from the
 * selected tile. open() clamps the remembered tile count to the plan's stream limit and calls
 * setLayout(), which releases every player, rebuilds the tiles, and restarts the channels saved in
 * prefs. place() then sizes the tiles once the grid has been measured, and setActive() moves the
 * highlight and the volume. The picker callback and the tile handlers both go through start(),
 * which saves the new channel and creates or reuses that tile's player. The tiles, layout and
 * active fields are shared state that only setLayout() rebuilds.
 */
package tv.bigtime.app

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

// MULTI-VIEW: watch/listen to several channels at once in a grid of 2 to 9 tiles.
// Each tile plays on its own ExoPlayer so different channels stream at once; only the
// ACTIVE tile has audio. Layouts bigger than the plan's max-streams are refused.
// Layouts + chosen channels are remembered.
class MultiView(
    ctx: Context,
    private val fullScreen: (channelId: String) -> Unit, // open this channel full screen
    private val close: () -> Unit,                       // leave multi-view
) : FrameLayout(ctx) {
    /** One screen of the grid. */
    private class Tile(
        val box: FrameLayout,
        val pv: PlayerView,
        val label: TextView,            // channel name/number + now-playing (top-left)
        val msg: TextView,              // centered status / error text
        var player: ExoPlayer? = null,
        var ch: String? = null,         // channel id, null = empty (press OK to choose)
        var retries: Int = 0,
    )

    /**
     * Index i in this list is tile i, both on screen and in the saved "mv" channel list, so its
     * order must match the order of grid children.
     */
    private val tiles = ArrayList<Tile>()
    private val grid = FrameLayout(ctx)              // re-laid-out by place()
    private val note = ctx.label(14f, Col.DIM, maxLines = 2)
    private val bar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * Always between 2 and 9: open() clamps it, and pickLayout() only accepts keys 2..9 and bar
     * buttons 2..9.
     */
    private var layout = 2                            // active number of tiles
    private val layoutBtns = ArrayList<TextView>()

    // Channel picker for a tile.
    private val picker = ChannelPicker(ctx) { i, id ->
        start(i, id)
        // The request is posted, so focus moves after the picker's own handling of the choice has
        // finished.
        post { tiles.getOrNull(i)?.box?.requestFocus() }   // chosen → back to that tile
    }

    init {
        setBackgroundColor(Col.BG)
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(24), ctx.dp(12), ctx.dp(24), ctx.dp(16))
        }

        // Toolbar: title, exit, full-screen, layout picker (2-9).
        bar.addView(
            ctx.label(20f, Col.TEXT, true).apply { text = "Multi-view" },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = ctx.dp(16) },
        )
        bar.addView(
            ctx.button("✕ Exit") { close() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ctx.dp(44)).apply { rightMargin = ctx.dp(8) },
        )
        bar.addView(
            ctx.button("⤢ Full screen") {
                // Does nothing when the active tile is empty.
                tiles.getOrNull(active)?.ch?.let { fullScreen(it) }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ctx.dp(44)).apply { rightMargin = ctx.dp(16) },
        )
        bar.addView(
            ctx.label(16f, Col.DIM).apply { text = "Screens" },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = ctx.dp(8) },
        )
        // One compact button per layout, labelled by its screen count — makes it obvious which
        // is active (marked) and which your plan can't do (greyed). Up a row on a remote.
        for (n in 2..9) {
            // layoutBtns[k] is the button for k + 2 screens; setLayout() relies on that offset for
            // both focus and marking.
            val b = ctx.button(n.toString()) { pickLayout(n) }.apply {
                // The button needs a real id so a first-row tile can point nextFocusUpId at it.
                id = View.generateViewId()
                layoutBtns.add(this); contentDescription = "$n screens"; setPadding(0, 0, 0, 0)
            }
            bar.addView(b, LinearLayout.LayoutParams(ctx.dp(50), ctx.dp(44)).apply { rightMargin = ctx.dp(4) })
        }
        // Horizontally scrollable so all 8 buttons stay reachable on a narrow (phone) screen.
        val scroller = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(bar) }
        col.addView(scroller, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ctx.dp(52)))

        col.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = ctx.dp(10) })
        col.addView(note, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ctx.dp(8) })
        addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(picker, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))   // channel picker overlays the whole view (hidden until needed)
        picker.visibility = View.GONE

        // Re-fit the 16:9 tiles whenever the grid gets its real size.
        grid.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
            if (r - l != orr - ol || b - t != ob - ot) post { place() }
        }
    }

    // Empty runnable; dropped from the message queue on every visibility change.
    private val auditTick = object : Runnable {
        override fun run() {}
    }

    fun open() {
        val max = Repo.maxStreams
        // Remembered layout, but within what the plan allows (a smaller allowance shrinks it).
        val wanted = Proxy.prefs.getInt("mvLayout", 2).coerceIn(2, 9)
        // Shrinks only when the limit is 2 or more and below the saved size. For example, limit 4
        // and saved 6 gives 4, while a limit of 0 or 1 keeps the saved size.
        layout = if (max in 2 until wanted) max else wanted
        // A limit of 0 or less means unknown, so no cap sentence is shown.
        val cap = if (max > 0) "Your IPTV plan allows $max stream${if (max > 1) "s" else ""} at once (every TV in the house counts). " else ""
        note.text = cap + if (context.isTv())
            "OK on a screen: choose its channel  ·  Hold OK: that screen full screen  ·  2 to 9 on the number pad (or ▲ Up): how many screens  ·  Back: leave multi-view"
        else
            "Tap: sound · Hold: choose channel"
        setLayout(layout)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        removeCallbacks(auditTick)
    }

    /** Release every player (free the connection(s) when leaving). */
    fun closeAll() { for (t in tiles) { t.player?.release(); t.player = null }; tiles.clear(); grid.removeAllViews() }

    // ── persistence ────────────────────────────────────────────────────────
    private fun saved(): List<String> = (Proxy.prefs.getString("mv", "") ?: "").split(",")
    private fun save() {
        Proxy.prefs.edit()
            .putString("mv", tiles.joinToString(",") { it.ch ?: "" })
            .putInt("mvLayout", layout)
            .apply()
    }

    // ── layout ─────────────────────────────────────────────────────────────

    /** Explicit pick (bar or number keys): refuse sizes your plan can't run and say why. */
    private fun pickLayout(n: Int) {
        val max = Repo.maxStreams
        // Refuses any size above a positive limit. With a limit of 3, pressing 4 only sets the
        // note and leaves the current grid playing.
        if (max in 1 until n) {
            note.text = "Your IPTV provider allows $max stream${if (max > 1) "s" else ""} at once — $n screens need $n. A plan with more connections unlocks bigger layouts."
            return
        }
        setLayout(n)
    }

    private fun setLayout(n: Int) {
        // Read before the tiles are rebuilt, so entry i restores tile i. When the grid shrinks,
        // the extra entries are lost because save() writes only the current tiles. An empty pref
        // splits to a single empty entry, which is treated as an empty tile.
        val saved = saved()
        // tear down existing players
        closeAll()
        layout = n
        // Keeps the active index inside the new tile count, so tiles[active] below is valid.
        if (active >= n) active = 0

        for (i in 0 until n) {
            val cell = FrameLayout(context).apply {
                isFocusable = true
                isClickable = true
                background = rounded(0xFF000000.toInt(), context.dpf(10f), context.dp(3), 0)
            }
            val pv = PlayerView(context).apply { useController = false; setShutterBackgroundColor(Color.BLACK); resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT; isFocusable = false }
            val label = context.label(14f, Col.TEXT, bold = true).apply { setPadding(context.dp(10), context.dp(4), context.dp(10), context.dp(4)); background = rounded(0xC0000000.toInt(), context.dpf(8f)) }
            val msg = context.label(15f, Col.TEXT, maxLines = 4).apply { gravity = Gravity.CENTER; setPadding(context.dp(16), 0, context.dp(16), 0) }
            cell.addView(pv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            cell.addView(msg, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            cell.addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = context.dp(8); topMargin = context.dp(8) })
            val tile = Tile(cell, pv, label, msg)
            tiles.add(tile)
            cell.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) setActive(i) }
            // Up from the first row reaches the selected layout button (not a stray default).
            if (i < firstRow(n)) cell.nextFocusUpId = layoutBtns[n - 2].id
            cell.setOnClickListener {
                // TV: OK opens the channel picker for this screen; phone: just sets active (audio).
                if (context.isTv()) pick(i) else setActive(i)
            }
            cell.setOnLongClickListener {
                // Returns true, so a long press never also fires the click.
                if (context.isTv()) tile.ch?.let { fullScreen(it) } else pick(i)   // TV: full-screen this channel (leave multi-view) · phone: choose channel
                true
            }
            grid.addView(cell)
            // Restore the saved channel (re-open the same divided screens). `saved` was read at
            // entry, so it's unaffected by the save() calls made by start().
            val prev = saved.getOrNull(i)
            // A saved id that is no longer in the channel list leaves the tile empty and is not
            // restarted.
            if (!prev.isNullOrEmpty() && Repo.byId.containsKey(prev)) {
                start(i, prev)
            } else {
                msg.text = if (context.isTv()) "Press OK to choose a channel" else "Hold to choose a channel"
                label.visibility = View.GONE
            }
        }
        // Tiles are placed before setActive(), so the highlighted tile has its final size and
        // position.
        place()
        setActive(active)
        // Saves once more so empty tiles and the layout count are stored even when no channel
        // started.
        save()
        // Reflect the current layout in the bar + grey out what the plan can't run.
        val max = Repo.maxStreams
        layoutBtns.forEachIndexed { i, b ->
            val n = i + 2
            // Shows a dot before the current count, for example "●4".
            b.text = (if (n == layout) "●" else "") + n          // mark the active count
            // Uses the same rule as pickLayout(), so the greyed buttons are exactly the ones it
            // refuses.
            b.alpha = if (max in 1 until n) 0.45f else 1f
        }
        if (context.isTv()) tiles[active].box.requestFocus()
    }

    /** How many tiles per row for a given layout (centred). */
    private fun rowsOf(n: Int): List<Int> = when (n) {
        // Sizes 2, 3 and 4 fall to the default single row, but place() lays those sizes out by
        // hand.
        5 -> listOf(3, 2); 6 -> listOf(3, 3); 7 -> listOf(4, 3); 8 -> listOf(4, 4); 9 -> listOf(3, 3, 3); else -> listOf(n)
    }
    /**
     * Sizes 2 to 4 have two tiles in their top row in place(), so their value is fixed rather than
     * taken from rowsOf().
     */
    private fun firstRow(n: Int) = when (n) { 2, 3, 4 -> 2; else -> rowsOf(n)[0] }

    private fun place() {
        fun put(i: Int, x: Int, y: Int, w: Int, h: Int) { tiles.getOrNull(i)?.box?.layoutParams = FrameLayout.LayoutParams(w, h).apply { leftMargin = x; topMargin = y } }
        val w = grid.width; val h = grid.height
        // Before the first measure the size is zero. The layout-change listener calls place()
        // again once a real size arrives.
        if (w == 0 || h == 0) return
        val g = context.dp(10)
        when (layout) {
            // Two 16:9 tiles side by side, centred vertically. With w=1000 and g=10, tw=495 and
            // th=278.
            2 -> { val tw = (w - g) / 2; val th = minOf(h, tw * 9 / 16); val y = (h - th) / 2; put(0, 0, y, tw, th); put(1, tw + g, y, tw, th) }
            4 -> { val tw = (w - g) / 2; val th = (h - g) / 2; put(0, 0, 0, tw, th); put(1, tw + g, 0, tw, th); put(2, 0, th + g, tw, th); put(3, tw + g, th + g, tw, th) }
            // One large tile takes two thirds of the width at full height. Two tiles stacked on
            // the right split the height.
            3 -> { val left = (w - g) * 2 / 3; val rw = w - left - g; val tw = w - left - g; val rh = (h - g) / 2; put(0, 0, 0, left, h); put(1, left + g, 0, rw, rh); put(2, left + g, rh + g, tw, rh) }
            else -> {
                val rows = rowsOf(layout)
                val cols = rows.maxOrNull() ?: 1
                // Takes the widest row's share of the width, or the height share converted to
                // 16:9, whichever is smaller. For layout 6 with w=1900, h=900 and g=10: min(626,
                // 445*16/9=791) gives tw=626 and th=352.
                val tw = minOf((w - (cols - 1) * g) / cols, ((h - (rows.size - 1) * g) / rows.size) * 16 / 9)
                val th = tw * 9 / 16
                // Centres the whole block vertically. In the example above, y=(900-714)/2=93.
                var y = (h - (rows.size * th + (rows.size - 1) * g)) / 2
                var tile = 0
                for (n in rows) {
                    // Each row is centred on its own, so a shorter row such as the 2 in 5 sits in
                    // the middle.
                    var x = (w - (n * tw + (n - 1) * g)) / 2
                    repeat(n) { put(tile++, x, y, tw, th); x += tw + g }
                    y += th + g
                }
            }
        }
        // Changing layoutParams alone does not re-lay out the children, so the grid is asked
        // explicitly.
        grid.requestLayout()
    }

    // ── focus / annotation ─────────────────────────────────────────────────
    private var active = 0
    private fun setActive(i: Int) {
        active = i
        tiles.forEachIndexed { j, t ->
            t.player?.let { p ->
                // A tile with a channel keeps playing (unmute as it gains focus); an empty tile stays empty/silent.
                if (t.ch != null && !p.playWhenReady) p.playWhenReady = true
                // Only the active tile is heard, and every other player is muted.
                p.volume = if (j == i) 1f else 0f
            }
            t.box.background = rounded(0xFF000000.toInt(), context.dpf(10f), context.dp(3), if (j == i) Col.FOCUS else 0)
            label(j)
        }
    }
    private fun label(i: Int) {
        // Returns early for an empty tile or an id that is not in the channel list, leaving the
        // label as it was.
        val t = tiles[i]; val ch = Repo.byId[t.ch ?: return] ?: run { return }
        val prog = Repo.onAt(ch.id, Fmt.nowSec()).first
        t.label.visibility = View.VISIBLE
        // The speaker mark shows which tile currently has sound.
        val audio = if (i == active) "🔊  " else ""
        t.label.text = "$audio${ch.num}  ${ch.name}${if (prog != null) "  ·  ${prog.title}" else ""}"
    }

    // ── playback ───────────────────────────────────────────────────────────
    private fun start(i: Int, chId: String) {
        // When this check fails, the tile keeps its previous channel and player unchanged.
        if (!License.valid()) return
        val t = tiles.getOrNull(i) ?: return
        // Clears the error count and the message, and saves before playback starts, so a failing
        // channel is still remembered.
        t.ch = chId; t.retries = 0; t.msg.text = ""; save()

        var p = t.player
        if (p == null) {
            // Passes audioFocus = false, since several players run at once and volume alone
            // decides which one is heard.
            val created = Players.create(context, audioFocus = false)
                .also { t.player = it; t.pv.player = it }
            p = created
            // Cap decoded resolution by how many tiles share the screen.
            val cap = when { layout <= 2 -> 1280 to 720; layout <= 4 -> 960 to 540; else -> 640 to 360 }
            created.trackSelectionParameters = created.trackSelectionParameters.buildUpon()
                .setMaxVideoSize(cap.first, cap.second).build()
            created.addListener(object : Player.Listener {
                // Reaching READY clears the error text and the retry count, so later failures get
                // three fresh retries.
                override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) { t.msg.text = ""; t.retries = 0 } }
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    // Sets play back on as soon as something pauses it, but only while this player
                    // still belongs to the tile, has a channel, and the view is shown. It checks
                    // again inside the posted block, because closeAll() may have released the
                    // player in between.
                    if (!playWhenReady && t.player === created && t.ch != null && isShown) post { if (t.player === created && isShown) created.playWhenReady = true }
                }
                override fun onPlayerError(e: PlaybackException) {
                    val name = Repo.byId[t.ch ?: ""]?.name ?: "This channel"
                    val v = Players.explain(e, name)
                    // The post-increment lets retries 0, 1 and 2 through, with waits of 1 s, 2 s
                    // and 3 s. On the fourth error the text is shown.
                    if (v.retry && t.retries++ < 3) {  // retryable error → back off, then reload the channel
                        // Reads t.ch when the delay ends, so it reloads whatever channel the tile
                        // holds by then, while this player still belongs to the tile.
                        postDelayed({ val c = t.ch; if (c != null && t.player === created) { created.setMediaSource(Players.liveSource(c, i + 1)); created.prepare(); created.playWhenReady = true } }, t.retries * 1000L)
                    } else t.msg.text = v.text
                }
            })
        }
        // A reused player just switches source. The listener added at creation still applies,
        // since it reads t.ch each time.
        p.setMediaSource(Players.liveSource(chId, i + 1)); p.prepare(); p.playWhenReady = true
        // Volume is set here too, because setActive() only runs on focus changes.
        p.volume = if (i == active) 1f else 0f
        label(i)
    }

    /**
     * Passes the current channel, or null for an empty tile.
     */
    private fun pick(i: Int) { picker.open(i, tiles.getOrNull(i)?.ch) }
    /** Give focus back to a tile. */
    fun refocus(i: Int) { post { tiles.getOrNull(i)?.box?.requestFocus() } }

    // Number keys 2..9 switch the layout count; Back leaves. With nothing focused, a key press
    // re-focuses the active tile.
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // While the picker is open, every key is passed down to it unchanged.
        if (picker.visibility == View.VISIBLE) return super.dispatchKeyEvent(e)   // Back/OK belong to the picker while it's open
        // Acts on key-down only, so a single Back press leaves exactly once.
        if (e.action == KeyEvent.ACTION_DOWN && e.keyCode == KeyEvent.KEYCODE_BACK) { close(); return true }
        // Key codes 0 to 9 are consecutive, so subtracting KEYCODE_0 gives the digit. Key-up
        // events and held-key repeats are consumed but do nothing.
        if (e.keyCode in KeyEvent.KEYCODE_2..KeyEvent.KEYCODE_9) { if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) pickLayout(e.keyCode - KeyEvent.KEYCODE_0); return true }
        // When nothing has focus, the first key press only restores focus and is not passed on.
        if (findFocus() == null && e.action == KeyEvent.ACTION_DOWN) { tiles.getOrNull(active)?.box?.requestFocus(); return true }
        return super.dispatchKeyEvent(e)
    }
}
