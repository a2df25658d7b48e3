/*
 * Builds the program guide screen as one FrameLayout: a header showing the selected channel and
 * program, a strip of On Now cards, a row of buttons and group chips, an optional scoreboard
 * ticker, a time ruler, and a RecyclerView grid with one channel cell and one program row per
 * channel, plus floating overlays for typed digits, a scroll hint and a modal menu. The filter
 * value decides which channels fill list, and setFilter is the one place that changes it and
 * rebinds the grid. Remote-control navigation is done by hand: key listeners on chips, stars and
 * cards, plus rowKey and page, scroll first and then retry focus through focusItem until the
 * target row is laid out. Program data arrives lazily: requestEpg fetches, in the background, data
 * for visible channels missing from Repo.epg and rebinds rows as results land. The grid stays
 * empty until open() resets the timeline, rebuilds the chips and picks a filter.
 */
package tv.bigtime.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/*
 * Tells American channel groups by their raw names, in any letter case: "USA | Sports",
 * "US: News", "Entertainment USA".
 */
internal val RX_US_GROUP = Regex("^(usa?|united states|us en|usa en)\\b|\\b(usa?|united states)$|\\b(usa|us)\\b", RegexOption.IGNORE_CASE)

/**
 * The program guide: detail header, On Now strip, group chips, time ruler
 * and the channel grid.
 */
class GuideView(ctx: Context, private val host: GuideHost) : FrameLayout(ctx) {
    private val isTv = ctx.isTv()
    /**
     * Width of the channel column. Each row's cell takes CELL_W minus 4dp plus a 4dp right margin,
     * and the ruler's left spacer is exactly CELL_W wide, so the ruler and the program rows start
     * at the same x.
     */
    private val CELL_W = ctx.dp(if (isTv) 280 else 290)
    /**
     * Fixed height of every grid row. The paging math in rowKey, the scroll offsets in focusRow,
     * starMove and moveRowTo all assume every row is this tall.
     */
    private val ROW_H = ctx.dp(if (isTv) 56 else 64)

    /**
     * The same instance is passed to the ruler and to every GuideRowView, so a change to its
     * fields made here (winStart, focusTime) is seen by all of them on their next invalidate.
     */
    val st = GuideState()

    /** Current group filter: -1 all, -2 favorites, -3 recent, -4 sports, -5 news, >=0 a group. */
    var filter = Repo.FILTER_ALL
        private set
    /** Channels in the current filter. */
    var list: List<Channel> = emptyList()
        private set

    // detail panel ──────────────────────────────────────
    private val hLogo = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val hActions = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }
    private val hChan = ctx.label(15f, Col.DIM)
    private val hTitle = ctx.label(26f, Col.TEXT, bold = true)
    private val hMeta = ctx.label(15f, Col.FOCUS)
    /**
     * The description is allowed to grow to its full height inside descBox; scrollDesc later
     * scrolls that box to reveal the lines below the first two.
     */
    private val hDesc = ctx.label(15f, Col.DIM, max = 2).apply {
        // full text, scrolled inside a two-line box
        gravity = Gravity.TOP
        maxLines = Int.MAX_VALUE
        ellipsize = null
    }
    /** Scrolling window for hDesc. */
    private val descBox = ScrollView(ctx).apply {
        isFocusable = false; isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
    }
    /**
     * The running scroll animation, or null between cycles. Its identity is what lets a finished
     * cycle tell whether a newer description has replaced it.
     */
    private var descAnim: ValueAnimator? = null
    private val descCycle = Runnable { scrollDesc() }

    /**
     * Early return on identical text matters because selected() is called again on every refresh;
     * without it the scroll would restart from the top each time the same program is shown again.
     */
    private fun setDesc(t: String) {
        if (hDesc.text.toString() == t) return
        hDesc.text = t
        // Everything from the previous description is torn down in this order: animator, pending
        // cycle, running fade. The alpha is forced back to 1 in case the fade was cut off midway.
        descAnim?.cancel(); descAnim = null
        removeCallbacks(descCycle)
        hDesc.animate().cancel(); hDesc.alpha = 1f
        descBox.scrollTo(0, 0)
        // An empty description schedules nothing, so no scroll cycle runs for channels without
        // program text.
        if (t.isNotEmpty()) postDelayed(descCycle, 3000)
    }

    /**
     * One scroll cycle: scroll linearly to the bottom, pause 3.5 s, fade out, jump back to the
     * top, fade in, then wait 3 s and start again through descCycle. A second call while a cycle
     * runs is ignored.
     */
    private fun scrollDesc() {
        if (descAnim?.isRunning == true) return
        // The overflow in pixels. When the text fits the two-line box (within 2 px), there is
        // nothing to scroll and no further cycle is scheduled.
        val max = hDesc.height - descBox.height
        if (max <= 2) return
        // While the view is hidden, the check is retried every 3 s instead of animating
        // off-screen.
        if (!isShown) { postDelayed(descCycle, 3000); return }
        val lineH = maxOf(1, hDesc.lineHeight)
        val next = ValueAnimator.ofInt(0, max).apply {
            // Roughly 2.2 s per line of overflow, with at least 1.5 s. Example: 120 px overflow at
            // a 40 px line height gives 120 × 2200 / 40 = 6600 ms; 20 px of overflow gives 1100
            // ms, raised to 1500 ms.
            duration = maxOf(1500L, max * 2200L / lineH)
            interpolator = LinearInterpolator()
            addUpdateListener { descBox.scrollTo(0, it.animatedValue as Int) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(x: Animator) {
                    postDelayed({
                        // ValueAnimator.cancel() also fires onAnimationEnd, so after setDesc
                        // cancels this animator the delayed block still runs; the identity check
                        // makes it a no-op unless this animator is still the current one.
                        if (descAnim === this@apply) {
                            hDesc.animate().alpha(0f).setDuration(250).withEndAction {
                                descBox.scrollTo(0, 0)
                                hDesc.animate().alpha(1f).setDuration(250).start()
                                descAnim = null
                                postDelayed(descCycle, 3000)
                            }.start()
                        }
                    }, 3500)
                }
            })
        }
        // Stored before start() so the end listener's identity check sees the right instance.
        descAnim = next
        next.start()
    }

    val chips = RecyclerView(ctx)

    /** Leave room on the right of the header row for the corner PiP. */
    fun pipSpace(px: Int) = headerRow.setPadding(0, 0, px, 0)

    // On Now strip
    private val onNow = RecyclerView(ctx)
    private var picks: List<Picks.Card> = emptyList()
    private val onNowAdapter = OnNowAdapter()

    /**
     * Hidden until refreshTicker finds text. isSelected must stay true for a marquee TextView to
     * scroll.
     */
    private val ticker = ctx.label(15f, Col.TEXT, bold = true).apply {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
        isSelected = true
        setPadding(ctx.dp(12), ctx.dp(4), ctx.dp(12), ctx.dp(4))
        background = rounded(Col.PANEL2, ctx.dpf(6f))
        visibility = View.GONE
    }

    /** Scoreboard ticker line; hidden while there is nothing to show. */
    fun refreshTicker() {
        // Teams.tickerText() decides the content; an empty string hides the line entirely.
        val t = Teams.tickerText()
        ticker.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
        // The text is reassigned only when it differs, so periodic refreshes don't reset the
        // marquee position. isSelected is set again afterwards so scrolling continues after focus
        // changes.
        if (ticker.text.toString() != "🏆  $t") ticker.text = "🏆  $t"
        ticker.isSelected = true
    }

    private val rows = RecyclerView(ctx)
    private val ruler = RulerView(ctx, st)
    private val empty = ctx.label(18f, Col.DIM, max = 3).apply {
        gravity = Gravity.CENTER; visibility = View.GONE
    }

    // adapters ─────────────────────────────────────────
    private val rowsAdapter = RowsAdapter()   // channel cell + program row

    /* The group chips: fixed filters first, then the groups. Each chip
     * shows its channel count. */
    private val chipsAdapter = ChipsAdapter()
    private val chipItems = ArrayList<Int>()

    /**
     * Digits typed so far for a channel-number jump; typeDigit appends, and jump reads then clears
     * it.
     */
    private val digits = StringBuilder()
    private val hint = ctx.label(14f, Color.WHITE, bold = true).apply {
        text = "⤒  Back = back to the top & groups   ·   hold ▲▼ to go fast   ·   CH +/− = a page"
        setPadding(ctx.dp(14), ctx.dp(6), ctx.dp(14), ctx.dp(6))
        background = rounded(0xE6101010.toInt(), ctx.dpf(8f))
        visibility = View.GONE
    }
    /**
     * Once set, topHint never shows the hint again for the life of this view.
     */
    private var hintDone = false
    private val hideHint = Runnable {
        hint.animate().alpha(0f).setDuration(250).withEndAction {
            hint.visibility = View.GONE; hint.alpha = 1f
        }.start()
    }
    /**
     * Shows the digits being typed, floating at the top right of the guide; hidden again when jump
     * runs.
     */
    private val digitView = ctx.label(40f, Col.FOCUS, bold = true).apply {
        visibility = View.GONE; setPadding(ctx.dp(18), ctx.dp(6), ctx.dp(18), ctx.dp(6))
        background = rounded(0xE6000000.toInt(), ctx.dpf(10f))
    }

    /** Filters behind the three fixed chips after the buttons. */
    private var fixedGroups: List<Int> = listOf(Repo.FILTER_FAVS, Repo.FILTER_ALL, Repo.FILTER_SPORTS)
    private val fixedChips = ArrayList<TextView>()

    /**
     * Assigned in the init block below. updateFixed checks groupsBtn with isInitialized before
     * touching it; the other three are used only after construction.
     */
    private lateinit var groupsBtn: TextView
    private lateinit var numBtn: TextView
    private lateinit var refreshBtn: TextView
    private lateinit var headerRow: LinearLayout

    /**
     * Property initializers and this block run in source order, so fields declared further down
     * (menu, applyChip, epgSoon, lastRow, pendingChip and others) do not exist yet here. Code in
     * this block may only reference them inside listeners that run later, never call them
     * directly.
     */
    init {
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(32), ctx.dp(8), ctx.dp(32), ctx.dp(8))
        }
        addView(root, LayoutParams(-1, -1))

        headerRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(hLogo, LinearLayout.LayoutParams(ctx.dp(104), ctx.dp(66)).apply {
                rightMargin = ctx.dp(18); topMargin = ctx.dp(4)
            })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(hChan)
                addView(hTitle, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(3) })
                addView(hMeta, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(5) })
                descBox.addView(hDesc, FrameLayout.LayoutParams(-1, -2))
                // The scroll box is sized to two lines of hDesc plus 2dp, so the header keeps a
                // fixed height however long the description is.
                addView(descBox, LinearLayout.LayoutParams(-1, (hDesc.lineHeight * 2 + ctx.dp(2))).apply {
                    topMargin = ctx.dp(5)
                })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Pointer users get watch / reminder / favorite as buttons.
            if (!isTv) addView(hActions, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = ctx.dp(12) })
        }
        // The header row has a fixed height, so changing the content of hChan, hTitle or hMeta
        // never pushes the grid down.
        root.addView(headerRow, LinearLayout.LayoutParams(-1, ctx.dp(if (isTv) 116 else 128)))

        // ON NOW strip
        onNow.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        onNow.adapter = onNowAdapter
        onNow.itemAnimator = null
        onNow.clipToPadding = false
        root.addView(ctx.label(13f, Col.FOCUS, bold = true).apply { text = "ON NOW" },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = ctx.dp(2) })
        root.addView(onNow, LinearLayout.LayoutParams(-1, ctx.dp(if (isTv) 74 else 80)).apply { topMargin = ctx.dp(4) })

        chips.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        chips.adapter = chipsAdapter
        chips.itemAnimator = null
        chips.clipToPadding = false
        // buttons and fixed group chips — “All groups” opens the group menu
        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(fixedButton(ctx, "☰  All groups ▾") { groupsMenu() }.also {
                it.contentDescription = "All groups"; it.ellipsize = TextUtils.TruncateAt.END
                groupsBtn = it
            }, LinearLayout.LayoutParams(ctx.dp(230), ctx.dp(36)).apply { rightMargin = ctx.dp(10) })
            addView(fixedButton(ctx, "🔢  Channel #") { (context as? MainActivity)?.openNumPad() }.also {
                it.contentDescription = "Channel number"
                numBtn = it
            }, LinearLayout.LayoutParams(-2, ctx.dp(36)).apply { rightMargin = ctx.dp(10) })
            addView(fixedButton(ctx, "⟳  Refresh guide") { refreshGuide() }.also {
                it.contentDescription = "Refresh guide"
                refreshBtn = it
            }, LinearLayout.LayoutParams(-2, ctx.dp(36)).apply { rightMargin = ctx.dp(10) })
            // Three chips whose filter values come from fixedGroups by slot index; updateFixed
            // replaces that list and relabels them, so a slot's meaning can change after
            // construction.
            repeat(3) { slot ->
                val chip = ctx.label(15f, Col.TEXT).apply {
                    isFocusable = true; isClickable = true
                    gravity = Gravity.CENTER
                    setPadding(ctx.dp(14), 0, ctx.dp(14), 0)
                    ellipsize = TextUtils.TruncateAt.END
                    background = states(Col.PANEL2, Col.FOCUS, ctx.dpf(20f), Col.SEL_ROW)
                    onFocusChangeListener = View.OnFocusChangeListener { v, f ->
                        (v as TextView).setTextColor(if (f) Col.FOCUS_TEXT else Col.TEXT)
                    }
                    // Clicking the chip that is already the filter opens the group menu instead of
                    // reapplying it. Otherwise the filter switches and, on TV only, focus moves to
                    // the first row.
                    setOnClickListener {
                        removeCallbacks(applyChip)
                        val value = fixedGroups[slot]
                        if (value != filter) setFilter(value, isTv)
                        else groupsMenu()
                    }
                    // On key-up the listener returns true only for RIGHT on the last slot, so
                    // neither half of that key press can move focus out of the row to the right.
                    // Key-down moves are done by hand: LEFT from slot 0 goes to the refresh
                    // button, RIGHT stops at the last slot, UP goes to the first On Now card when
                    // there are picks, DOWN returns to the grid.
                    setOnKeyListener { _, k, e ->
                        if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener k == KeyEvent.KEYCODE_DPAD_RIGHT && slot == fixedGroups.size - 1
                        when (k) {
                            KeyEvent.KEYCODE_DPAD_LEFT -> {
                                (if (slot == 0) refreshBtn else fixedChips[slot - 1]).requestFocus(); true
                            }
                            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                if (slot < fixedGroups.size - 1) fixedChips[slot + 1].requestFocus(); true
                            }
                            KeyEvent.KEYCODE_DPAD_UP -> {
                                if (picks.isNotEmpty()) { onNow.getChildAt(0)?.requestFocus(); true }
                                else false
                            }
                            KeyEvent.KEYCODE_DPAD_DOWN -> {
                                removeCallbacks(applyChip); backToRows(); true
                            }
                            else -> false
                        }
                    }
                }
                fixedChips.add(chip)
                // Equal weights split the remaining width among the three chips; only the first
                // two get a right margin, so the last sits flush with the row's end.
                addView(chip, LinearLayout.LayoutParams(0, ctx.dp(36), 1f).apply {
                    if (slot < 2) rightMargin = ctx.dp(10)
                })
            }
        }, LinearLayout.LayoutParams(-1, ctx.dp(44)).apply { topMargin = ctx.dp(4) })

        root.addView(ticker, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(2) })

        // time ruler (channel-column width spacer on the left)
        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // A spacer as wide as the channel column, so the ruler spans only the program area.
            addView(View(ctx), LinearLayout.LayoutParams(CELL_W, 1))
            addView(ruler, LinearLayout.LayoutParams(0, -1, 1f))
        }, LinearLayout.LayoutParams(-1, ctx.dp(28)).apply { topMargin = ctx.dp(2) })

        val stack = FrameLayout(ctx)
        rows.layoutManager = object : LinearLayoutManager(ctx) {}
        rows.adapter = rowsAdapter
        rows.itemAnimator = null
        rows.setItemViewCacheSize(12)
        // fetch EPG for the rows shortly after they attach
        rows.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // Each newly attached row restarts a 150 ms timer, so a burst of attachments during a
            // scroll or rebind produces a single requestEpg call.
            override fun onChildViewAttachedToWindow(v: View) {
                removeCallbacks(epgSoon); postDelayed(epgSoon, 150)
            }
            override fun onChildViewDetachedFromWindow(v: View) {}
        })
        rows.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, s: Int) {
                // A second trigger: when scrolling settles, the rows now on screen get their data
                // requested even if no new child attached.
                if (s == RecyclerView.SCROLL_STATE_IDLE) requestEpg()
            }
        })
        stack.addView(rows, LayoutParams(-1, -1))
        stack.addView(empty, LayoutParams(-1, -1))
        root.addView(stack, LinearLayout.LayoutParams(-1, 0, 1f))
        // the typed channel number and the scroll hint float over the guide
        addView(digitView, LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply {
            topMargin = ctx.dp(100); rightMargin = ctx.dp(40)
        })
        addView(hint, LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = ctx.dp(14)
        })
        // the channel data changed elsewhere — reflect it on the visible guide (while it is attached)
        listenWhileAttached(Repo.meListeners) {
            if (isShown) { buildChipsKeep(); refreshVisible(); refreshOnNow() }
        }
        // This is an assignment, so it replaces any handler previously stored in Teams.onChanged
        // rather than adding to it.
        Teams.onChanged = { if (isShown) refreshOnNow() }
    }

    /** Reload the On Now strip and the ticker. */
    fun refreshOnNow() {
        // Picks.onNow() supplies the cards; the whole strip is rebound because the card list is
        // replaced wholesale.
        picks = Picks.onNow()
        onNowAdapter.notifyDataSetChanged()
        refreshTicker()
    }

    /**
     * Reloads which filters the three fixed chips stand for, then relabels them with name, channel
     * count and a ▾ on the current filter. Slots beyond the number of chips are ignored through
     * getOrNull.
     */
    private fun updateFixed() {
        fixedGroups = GroupSlots.filters()
        fixedGroups.forEachIndexed { i, filter ->
            fixedChips.getOrNull(i)?.let {
                val n = chipName(filter)
                // Favorites are counted from Repo.favs directly; every other filter is counted
                // from the channel list that Repo.list returns for it.
                val count = (if (filter == Repo.FILTER_FAVS) Repo.favs else Repo.list(filter)).size
                it.text = "$n  $count" + if (filter == this.filter) "  ▾" else ""
                it.isSelected = filter == this.filter
            }
        }
        // All groups shows the current filter when it isn't one of the fixed chips
        if (::groupsBtn.isInitialized) {
            // When the current filter is not one of the fixed chips, the All groups button takes
            // its name and selected state, so the active filter is always marked somewhere in the
            // row.
            val contains = fixedGroups.contains(filter)
            groupsBtn.text = if (!contains) "☰  ${chipName(filter)}  ▾" else "☰  All groups ▾"
            groupsBtn.isSelected = !contains
        }
    }

    /** Set when the user asked for a refresh, so the result gets a toast. */
    private var refreshAsked = false

    /** Clear the cached EPG and refresh the guide in the background. */
    fun refreshGuide() {
        // Only one refresh runs at a time: while Engine.guideBusy is true the user just gets a
        // toast and nothing is cleared.
        if (Engine.guideBusy) {
            Toast.makeText(context, "The guide is already updating…", Toast.LENGTH_SHORT).show()
            return
        }
        refreshAsked = true
        refreshBtn.text = "⟳  Updating guide…"
        // Emptying the shared EPG cache under its lock makes every row look unloaded, so later
        // requestEpg calls fetch again after the refresh.
        synchronized(Repo.epg) { Repo.epg.clear() }
        // The completion callback here is empty; the result reaches the UI through guideRefreshed,
        // which must be called for the button label to be restored.
        Bg.run({ Engine.refreshGuide() }, { _, _ -> })
    }

    /** The guide refresh finished: restore the button and report the result. */
    fun guideRefreshed(ok: Boolean) {
        // Runs for every refresh, asked for or not; the toast appears only when refreshGuide set
        // refreshAsked, and the flag is cleared so the next automatic refresh stays silent.
        refreshBtn.text = "⟳  Refresh guide"
        refreshVisible()
        if (refreshAsked) {
            refreshAsked = false
            Toast.makeText(context, if (ok) "Guide updated" else "Couldn't update the guide: ${Engine.guideError}",
                if (ok) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
        }
    }

    /** A fixed button in the chip row (groups, channel number, refresh). */
    private fun fixedButton(ctx: Context, text: String, action: () -> Unit): TextView =
        ctx.label(15f, Col.TEXT, bold = true).apply {
            // Shared styling and key handling for the three buttons; the action runs on click
            // only.
            this.text = text; isFocusable = true; isClickable = true
            setPadding(ctx.dp(16), 0, ctx.dp(16), 0); gravity = Gravity.CENTER
            background = states(Col.PANEL3, Col.FOCUS, ctx.dpf(20f))
            onFocusChangeListener = View.OnFocusChangeListener { v, f ->
                (v as TextView).setTextColor(if (f) Col.FOCUS_TEXT else Col.TEXT)
            }
            setOnClickListener { action() }
            // DOWN always returns to the grid. Any other key is consumed only when it is LEFT on
            // groupsBtn, the leftmost control, so focus cannot leave the row to the left.
            setOnKeyListener { _, k, e ->
                if (e.action == KeyEvent.ACTION_DOWN && k == KeyEvent.KEYCODE_DPAD_DOWN) {
                    backToRows(); true
                } else k == KeyEvent.KEYCODE_DPAD_LEFT && this === groupsBtn
            }
        }

    // ──────────────────────────────────────────────────
    // state changes
    // ──────────────────────────────────────────────────

    fun open(current: Channel?, f: Int, focus: Boolean = true) {
        // Order matters: the timeline and chips are reset first, the On Now strip is filled, then
        // the filter is chosen, the window is moved to now, and only then is the current channel
        // looked up in the new list.
        st.reset()
        buildChips()
        refreshOnNow()
        // Favorites or Recent with nothing in them fall back to All channels (-1), so the guide
        // never opens on an empty list for those two. Example: open(ch, -2) with no favorites
        // shows all channels.
        var target = if ((f == Repo.FILTER_FAVS && Repo.favs.isEmpty()) || (f == Repo.FILTER_RECENT && Repo.recent.isEmpty())) Repo.FILTER_ALL else f
        setFilter(target, false)
        tick()
        // The current channel must be in the list shown; else switch to its group.
        if (current != null && (list.none { it.id == current.id })
            && current.group >= 0 && Repo.groupOk(current.group)) {
            setFilter(current.group, false)
        }
        // Position of the current channel in the final list, or -1; coerceAtLeast(0) turns a
        // missing channel into the top row.
        val pos = if (current != null) list.indexOfFirst { it.id == current.id } else -1
        // Either variant leaves the target row two rows below the top of the grid; without focus,
        // data is requested after the scroll settles, because focusRow is the path that otherwise
        // asks for it.
        if (focus) focusRow(pos.coerceAtLeast(0)) else {
            // scroll to the current channel (or the top) without taking focus
            (rows.layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(pos.coerceAtLeast(0), ROW_H * 2)
            rows.post { requestEpg() }
        }
        // the detail panel follows the current channel
        if (current != null) selected(current, Repo.onAt(current.id, Fmt.nowSec()).first)
    }

    /** Focus the row of the given channel, or the top row. */
    fun focusCurrent(current: Channel?) {
        // Same lookup as open(); a channel not in the current list focuses row 0.
        val pos = if (current != null) list.indexOfFirst { it.id == current.id } else -1
        focusRow(pos.coerceAtLeast(0))
    }

    /** Track the row the user is on, for backToRows(). */
    private var lastRow = 0
    /**
     * Walks up from the focused view until it reaches a direct child of rows, and records that
     * child's adapter position for backToRows. A view outside the grid leaves lastRow unchanged.
     */
    fun rowFocused(v: View) {
        var cur: View? = v
        while (cur != null) {
            if (cur.parent === rows) { val p = rows.getChildAdapterPosition(cur); if (p >= 0) lastRow = p; break }
            cur = cur.parent as? View
        }
    }

    /** Where focus was before a menu opened; closeMenu() returns it there. */
    private var menuBack: View? = null
    /**
     * The single overlay used by both groupsMenu and actions. It is added to this view the first
     * time either opens, and its content is rebuilt each time.
     */
    private val menu = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; visibility = View.GONE
        setPadding(ctx.dp(18), ctx.dp(16), ctx.dp(18), ctx.dp(16))
        background = rounded(Col.PANEL, ctx.dpf(14f), ctx.dp(2), Col.FOCUS)
        isClickable = true  // eat taps so they don't reach the UI behind
    }
    /** Apply a pending chip selection. */
    private val applyChip = Runnable {
        // Does nothing unless pendingChip holds a value, and skips setFilter when that value is
        // already the filter.
        val p = pendingChip ?: return@Runnable
        if (p != filter) setFilter(p, false)
    }
    private var holdChips = 0L

    /**
     * Returns focus to the last row the user was on. Example: with lastRow 40 and a 30-channel
     * list, saved becomes 29.
     */
    private fun backToRows() {
        if (list.isEmpty()) return
        val saved = lastRow.coerceIn(0, list.size - 1)
        val s = (rows.findViewHolderForAdapterPosition(saved) as? RowVH)?.row
        val r = Rect()
        // The existing row is focused in place only when it is shown and fully visible (its
        // visible rect is at most 2 px shorter than the row); a partly hidden or missing row goes
        // through focusRow, which scrolls it two rows from the top first.
        if (s == null || !s.isShown || !s.getGlobalVisibleRect(r) || r.height() < s.height - 2 || !s.requestFocus()) {
            focusRow(saved)
        }
    }

    /** Focus the first On Now card, else the group chips. */
    fun focusFromTop() {
        // Falls through to the chips when there are no picks or the first card refuses focus.
        if (picks.isNotEmpty()) onNow.getChildAt(0)?.let { if (it.requestFocus()) return }
        focusChip()
    }

    /**
     * Focus lands on the fixed chip that matches the filter; any other filter puts focus on the
     * All groups button, which then shows that filter's name.
     */
    fun focusChip() {
        holdChips = maxOf(holdChips, SystemClock.uptimeMillis() + 900)
        removeCallbacks(applyChip)
        val at = fixedGroups.indexOf(filter)
        if (at >= 0 && fixedChips[at].requestFocus()) return
        groupsBtn.requestFocus()
    }

    /** Move focus between favorite stars, one channel up or down,
     *  scrolling the list when the next star isn't fully visible. */
    private fun starMove(pos: Int, d: Int) {
        // Invalid adapter positions (-1 from an unbound holder) are ignored. Moving above row 0
        // goes to the chips; moving past the last row does nothing.
        if (pos < 0) return
        val next = pos + d
        if (next < 0) { focusChip(); return }
        if (next >= list.size) return
        val lm = rows.layoutManager as LinearLayoutManager
        val vh = rows.findViewHolderForAdapterPosition(next) as? RowVH
        val first = lm.findFirstCompletelyVisibleItemPosition()
        val last = lm.findLastCompletelyVisibleItemPosition()
        if (vh != null && next in first..last) { vh.star.requestFocus(); return }
        // Going down, the target is placed about two rows above the bottom edge; going up, one row
        // below the top, so the next step has room before scrolling again.
        lm.scrollToPositionWithOffset(next, if (d > 0) rows.height - ROW_H * 2 else ROW_H)
        focusItem(rows, next, { (it as? RowVH)?.star })
        rows.post { requestEpg() }
    }

    /** Up/down on a channel row: one row per step, three rows after 8
     *  repeats, a page after 24 (or on a page request). */
    fun rowKey(row: GuideRowView, d: Int, repeat: Int) {
        // Only rows that are direct children of the grid with a valid position are handled.
        val me = rows.findContainingItemView(row) ?: return
        val pos = rows.getChildAdapterPosition(me); if (pos < 0) return
        // Rows that fit on screen minus one, at least 1. Example: a 600 px tall grid with 64 px
        // rows gives 600 / 64 = 9, so page = 8.
        val page = maxOf(1, rows.height / ROW_H - 1)
        // A repeat of 999 or more is a page request. Example with page 8: repeat 3 moves 1 row,
        // repeat 10 moves 3, repeat 30 moves 8.
        val step = if (repeat >= 999 || repeat > 24) page else if (repeat > 8) 3 else 1
        val next = pos + d * step
        when {
            // Overshooting clamps to the first or last row; from row 0, UP moves to the chips, and
            // at the last row DOWN does nothing. Example: pos 5, step 8 up gives -3, so focus goes
            // to row 0.
            next < 0 -> { if (pos == 0) focusChip() else moveRowTo(0, -1) }
            next >= list.size -> { if (pos != list.size - 1) moveRowTo(list.size - 1, 1) }
            else -> moveRowTo(next, d)
        }
    }

    /**
     * Fast path when the target row is already bound and fully visible: focus it directly.
     * Otherwise scroll, then retry focus until the row is laid out.
     */
    private fun moveRowTo(next: Int, d: Int) {
        val lm = rows.layoutManager as LinearLayoutManager
        val vh = rows.findViewHolderForAdapterPosition(next) as? RowVH
        if (vh != null && next in lm.findFirstCompletelyVisibleItemPosition()..lm.findLastCompletelyVisibleItemPosition()) {
            vh.row.requestFocus(); topHint(next); return
        }
        // maxOf(0, …) keeps the offset non-negative when the grid is shorter than two rows.
        lm.scrollToPositionWithOffset(next, if (d > 0) maxOf(0, rows.height - ROW_H * 2) else ROW_H)
        focusWhenReady(next, 12)
        rows.post { requestEpg() }
        topHint(next)
    }

    /** Whether the focused row is more than six rows down. */
    fun deep(): Boolean {
        // Only rows.focusedChild is inspected, so focus on a chip or header yields false.
        val rowPos = rows.focusedChild?.let { rows.getChildAdapterPosition(it) } ?: return false
        return rowPos > 6
    }

    /** Scroll to the top and focus the group chips. */
    fun backToTop() {
        (rows.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        // Position 0 is not past row 12, so this hides the hint if it is showing.
        topHint(0)
        focusChip()
    }

    /**
     * On TV, reaching a row past 12 shows the hint once, and it fades out after 3 s; any move to
     * row 12 or above hides it at once if it is still visible.
     */
    private fun topHint(rowPos: Int) {
        if (isTv && rowPos > 12) {
            if (!hintDone) {   // once per session — don't nag
                hintDone = true
                hint.alpha = 1f
                hint.visibility = View.VISIBLE
                removeCallbacks(hideHint); postDelayed(hideHint, 3000)
            }
        } else if (hint.visibility == View.VISIBLE) {
            removeCallbacks(hideHint); hint.visibility = View.GONE
        }
    }

    /** DPAD_UP from the first channel row hands focus to the group chips. */
    fun upFromRow(row: GuideRowView): Boolean {
        // Only the row at adapter position 0 hands off upward; other rows return false so normal
        // navigation handles UP.
        val me = rows.findContainingItemView(row) ?: return false
        if (rows.getChildAdapterPosition(me) != 0) return false
        focusChip()
        return true
    }

    /** American groups, listed apart in the chips and the group menu. */
    private fun isUs(name: String) = RX_US_GROUP.containsMatchIn(name)

    @SuppressLint("NotifyDataSetChanged")
    private fun buildChips() {
        // Order: favorites, live sports, news, all, recent; then series groups, US plain groups,
        // numbered groups and other plain groups. Groups with a count of zero never get a chip.
        // groupsMenu relies on this order so each section header appears once.
        chipItems.clear()
        // fixed head chips
        chipItems.add(Repo.FILTER_FAVS); chipItems.add(Repo.FILTER_SPORTS); chipItems.add(Repo.FILTER_NEWS); chipItems.add(Repo.FILTER_ALL); chipItems.add(Repo.FILTER_RECENT)
        // streaming series groups
        Repo.groups.forEachIndexed { i, g -> if (Repo.isSeries(i) && g.count > 0) chipItems.add(i) }
        // American channels next…
        Repo.groups.forEachIndexed { i, g -> if (plainGroup(i) && g.count > 0 && isUs(g.name)) chipItems.add(i) }
        // …numbered streaming channels…
        Repo.groups.forEachIndexed { i, g -> if (Repo.isNumbered(i) && g.count > 0) chipItems.add(i) }
        // …then the rest
        Repo.groups.forEachIndexed { i, g -> if (plainGroup(i) && g.count > 0 && !isUs(g.name)) chipItems.add(i) }
        // The full rebind is needed because positions may all shift; updateFixed then refreshes
        // the three fixed chips, which live outside this adapter.
        chipsAdapter.notifyDataSetChanged()
        updateFixed()
    }

    /** A plain group: not numbered, not a series, not split, and allowed. */
    private fun plainGroup(i: Int) =
        !Repo.isNumbered(i) && !Repo.isSeries(i) && !Repo.isSplit(i) && Repo.groupOk(i)

    /** Refresh chip counts/selection in place, without rebuilding the chip list. */
    private fun buildChipsKeep() {
        // Only chips currently attached are rebound, and their positions in chipItems are
        // unchanged; off-screen chips pick up new counts when they are next bound.
        updateFixed()
        for (i in 0 until chips.childCount) {
            val holder = chips.getChildAt(i)
            val pos = chips.getChildAdapterPosition(holder)
            if (pos >= 0 && chipItems[pos] >= -90) chipsAdapter.bindText(holder as TextView, chipItems[pos])
        }
    }

    /**
     * Negative values are the fixed filters; a group index out of range yields an empty name.
     */
    fun chipName(f: Int): String = when (f) {
        Repo.FILTER_NEWS -> "📰 News"
        Repo.FILTER_SPORTS -> "🏆 Live sports"
        Repo.FILTER_RECENT -> "Recently watched"
        Repo.FILTER_FAVS -> "★ Favorites"
        Repo.FILTER_ALL -> "All channels"
        else -> Repo.groups.getOrNull(f)?.name ?: ""
    }

    /** Mark the selected chip and refresh the visible chips' text. */
    private fun markChips() {
        // Same walk as buildChipsKeep but also sets the selected state, and skips positions past
        // the end of chipItems, which can occur while a stale child is still attached.
        updateFixed()
        for (i in 0 until chips.childCount) {
            val holder = chips.getChildAt(i); val pos = chips.getChildAdapterPosition(holder)
            if (pos < 0 || pos >= chipItems.size) continue
            holder.isSelected = chipItems[pos] == filter
            if (chipItems[pos] > -90) chipsAdapter.bindText(holder as TextView, chipItems[pos])
        }
    }

    /**
     * The single place that changes filter and list. lastRow is reset because positions from the
     * old list mean nothing in the new one; the empty-state label is shown over the grid when the
     * list is empty.
     */
    private fun setFilter(f: Int, focusFirst: Boolean) {
        filter = f
        list = Repo.list(f)
        lastRow = 0
        rowsAdapter.notifyDataSetChanged()
        markChips()
        empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        empty.text = when (f) {
            Repo.FILTER_FAVS -> if (isTv) "No favorites yet.\nHold OK on any channel in the guide to add it here."
            else "No favorites yet.\nPress and hold any channel in the guide to add it here."
            Repo.FILTER_RECENT -> "Channels you watch will show up here."
            else -> "No channels in this group."
        }
        // Scrolls without focus; focusRow(0) is used only when focusFirst is set and there is a
        // row to focus.
        rows.scrollToPosition(0)
        if (focusFirst && list.isNotEmpty()) focusRow(0)
        // Posted so it runs after the rebind lays out new rows; running it now would still see the
        // old children.
        rows.post { requestEpg() }
    }

    /**
     * The last channel and program shown in the header; refreshVisible redraws the header from
     * them.
     */
    private var selCh: Channel? = null
    private var selProg: Prog? = null

    /** Show a channel (and optionally one of its programs) in the header. */
    fun selected(ch: Channel?, p: Prog?) {
        // Null is ignored so the header keeps its last content.
        if (ch == null) return
        selCh = ch; selProg = p
        hChan.text = "${ch.num}   ${ch.name}" + (if (Repo.isFav(ch.id)) "   ★" else "") +
                "   ·   " + (Repo.groups.getOrNull(ch.group)?.name ?: "")
        val nowSec = Fmt.nowSec()
        // a game on this channel, for no program or a generic title airing now
        val sportMatch = if (p == null) Games.on(ch, null)
            else if (p.airingAt(nowSec) && Games.generic(p.title)) Games.on(ch, p) else null
        // Three cases: no program but a game on the channel shows the game; no program and no game
        // shows the channel name with a loading or no-data line; a program shows its details, with
        // the game's name and status taking over when the program is airing with a generic title.
        if (p == null && sportMatch != null) {
            hTitle.text = sportMatch.name
            hMeta.text = sportMatch.status
            setDesc("")
        } else if (p == null) {
            hTitle.text = ch.name
            // empty guide vs not loaded yet
            hMeta.text = when {
                // A present but empty entry in Repo.epg means data arrived with nothing in it; a
                // missing entry means it has not been fetched yet.
                Repo.epg[ch.id]?.isEmpty() == true -> "No guide information for this channel"
                else -> "Loading guide…"
            }
            setDesc("")
        } else {
            hTitle.text = sportMatch?.name ?: p.title
            val meta = mutableListOf<String>()
            if (sportMatch != null && sportMatch.status.isNotEmpty()) meta.add(sportMatch.status)
            // An airing program shows ON NOW with its time range and the time left; a future one
            // shows its day and range, and whether a reminder is set or how to set one.
            if (p.airingAt(nowSec)) {
                meta.add("ON NOW"); meta.add(Fmt.range(p))
                meta.add(Fmt.left(p))
            } else {
                meta.add("${Fmt.day(p.start)} ${Fmt.range(p)}")
                meta.add(if (Repo.hasReminder(ch.id, p.start)) "🔔 Reminder set"
                         else if (isTv) "OK: remind me" else "Tap again: remind me")
            }
            if (p.cat.isNotEmpty()) meta.add(p.cat)
            if (p.sub.isNotEmpty()) meta.add(p.sub)
            hMeta.text = meta.joinToString("   ·   ")
            setDesc(p.desc)
        }
        Logos.show(ch, hLogo)
        // Pointer devices get buttons, rebuilt on each call: a reminder toggle for a program that
        // has not started, Watch otherwise, then the favorite toggle.
        if (!isTv) {
            hActions.removeAllViews()
            if (p != null && p.start > nowSec) {
                hActions.addView(button(context, if (Repo.hasReminder(ch.id, p.start)) "Remove reminder" else "Remind me",
                    primary = !Repo.hasReminder(ch.id, p.start)) { toggleReminder(ch, p) },
                    LinearLayout.LayoutParams(-2, context.dp(44)).apply { rightMargin = context.dp(10) })
            } else {
                hActions.addView(button(context, "Watch", primary = true) { pick(ch) },
                    LinearLayout.LayoutParams(-2, context.dp(44)).apply { rightMargin = context.dp(10) })
            }
            hActions.addView(button(context, if (Repo.isFav(ch.id)) "★ Favorite" else "☆ Favorite") { toggleFav(ch) },
                LinearLayout.LayoutParams(-2, context.dp(44)))
        }
    }

    /**
     * Keeps the window from lagging behind the present: if st.winStart is earlier than the floor30
     * value for now, it is moved up to it; a window already ahead is left alone.
     */
    fun tick() {
        val now = Fmt.nowSec()
        val floor = floor30(now)
        if (st.winStart < floor) st.winStart = floor
        timelineMoved()
    }

    /** The timeline window moved: redraw the ruler and the visible rows. */
    fun timelineMoved() {
        // Only visible rows are redrawn; rows bound later draw from the same shared state.
        ruler.invalidate()
        for (i in 0 until rows.childCount) {
            (rows.getChildViewHolder(rows.getChildAt(i)) as? RowVH)?.row?.invalidate()
        }
    }

    /** Shift the timeline window by d seconds, kept between now and 12 hours ahead. */
    fun shiftTime(d: Long) {
        // The window start is clamped between floor30(now) and 43200 s (12 hours) after it.
        // Example: with winStart at the floor, shiftTime(1800) moves it 1800 s later, and
        // shiftTime(-1800) leaves it at the floor.
        val floor = floor30(Fmt.nowSec())
        val top = floor + 43200
        st.winStart = (st.winStart + d).coerceIn(floor, top)
        // The focus time never falls before now, even when the window starts earlier.
        st.focusTime = maxOf(st.winStart, Fmt.nowSec())
        timelineMoved()
    }

    fun gamesChanged() { if (isShown) refreshVisible() }

    /** re-render visible rows and the header */
    @SuppressLint("NotifyDataSetChanged")
    private fun refreshVisible() {
        // Rebinds the channel cell (number, name, star, logo) and the program list of every
        // visible row, since favorites, reminders or recordings may have changed.
        for (i in 0 until rows.childCount) {
            val h = rows.getChildViewHolder(rows.getChildAt(i)) as? RowVH ?: continue
            val ch = h.row.ch
            if (ch != null) {
                h.bindCell(ch)
                h.row.setProgs(Repo.epgOf(ch))
            }
            h.row.invalidate()
        }
        // With no program remembered, the header shows what Repo.onAt reports as airing now on
        // that channel.
        selCh?.let { ch -> selected(ch, selProg ?: Repo.onAt(ch.id, Fmt.nowSec()).first) }
        requestEpg()
    }

    /**
     * Shared runnable so pending EPG requests can be cancelled and rescheduled as one.
     */
    private val epgSoon = Runnable { requestEpg() }
    /* EPG came back without some of the rows we asked about → retry a few
     * times so the grid fills in. */
    private var epgRetries = 0
    @SuppressLint("NotifyDataSetChanged")
    fun requestEpg() {
        // Only visible channels that are neither cached nor already in flight are asked for, so
        // overlapping calls don't duplicate requests.
        val ids = ArrayList<String>()
        for (i in 0 until rows.childCount) {
            val c = (rows.getChildViewHolder(rows.getChildAt(i)) as? RowVH)?.row?.ch ?: continue
            if (!Repo.epg.containsKey(c.id) && c.id !in Repo.epgLoading) ids.add(c.id)
        }
        // Nothing to request: return before touching the loading set or starting work.
        if (ids.isEmpty()) return
        Repo.epgLoading.addAll(ids)
        val nowi = Fmt.nowSec()
        // Requests a window from 3 hours before to 14 hours after the moment of the call. The ids
        // stay in Repo.epgLoading until the result returns, and are removed whether or not it
        // succeeded.
        Bg.run({ Repo.loadEpg(ids, nowi - 3 * 3600, nowi + 14 * 3600) }) { m, _ ->
            Repo.epgLoading.removeAll(ids.toSet())
            // some rows came back without data: ask again a little later
            if (m != null && ids.any { !m.containsKey(it) } && epgRetries < 4) {
                // Ids absent from the result are neither cached nor loading, so the retry 4 s
                // later requests them again. At most four retries in a row; any other non-null
                // result sets the counter back to zero. A null result changes nothing.
                epgRetries++
                removeCallbacks(epgSoon); postDelayed(epgSoon, 4000)
            } else if (m != null) epgRetries = 0
            if (m != null) {
                // Cached entries include empty lists, which the header reads as no guide
                // information rather than still loading.
                Repo.epg.putAll(m)
                for ((cid, items) in m) if (items.isNotEmpty())
                    Repo.byId[cid]?.let { if (!it.hasEpg) it.hasEpg = true }
                // re-bind the visible rows that got data
                for (i in 0 until rows.childCount) {
                    val row = (rows.getChildViewHolder(rows.getChildAt(i)) as? RowVH)?.row ?: continue
                    // Only rows whose channel appears in this result are rebound; other visible
                    // rows keep what they had.
                    row.ch?.let { c -> m[c.id]?.let { row.setProgs(it) } }
                }
            }
        }
    }

    // ──────────────────────────────────────────────────
    // actions
    // ──────────────────────────────────────────────────

    /** center-click pick */
    fun pick(ch: Channel) { host.pick(ch, filter) }

    /** Whether the side menu is showing. */
    fun menuOpen() = menu.visibility == View.VISIBLE

    /**
     * Read by applyChip; pickGroup clears it.
     */
    private var pendingChip: Int? = null

    /**
     * Hides the menu and drops the remembered focus before switching, so focus goes to the chips
     * rather than back to where the menu was opened.
     */
    private fun pickGroup(f: Int) {
        holdChips = SystemClock.uptimeMillis() + 2000
        removeCallbacks(applyChip); pendingChip = null
        menu.visibility = View.GONE; menuBack = null
        setFilter(f, false); focusChip()
    }

    fun menuView(): View = menu

    /**
     * Focus returns to the view that had it when the menu opened, if any.
     */
    fun closeMenu() { menu.visibility = View.GONE; menuBack?.requestFocus() }

    /** The group picker as a centered panel, grouped under section headers;
     *  focus lands on the current group. */
    @SuppressLint("SetTextI18n")
    fun groupsMenu() {
        // Remembers the focus to restore, then rebuilds the menu from chipItems so it matches the
        // chips. The current filter is marked with a dot and gets focus; otherwise the first entry
        // does.
        if (menu.parent == null) addView(menu, LayoutParams(context.dp(380), -2, Gravity.CENTER))
        menuBack = findFocus()
        menu.removeAllViews()
        menu.addView(context.label(20f, Col.TEXT, bold = true).apply {
            text = "Channel groups"
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = context.dp(8) })
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        var labeled = 0
        var highlight: View? = null
        chipItems.forEach { f ->
            if (f == GROUPS || f == NUMPAD) return@forEach
            // Tiers follow the chip order: fixed filters 0, series 1, US groups 2, numbered 3, the
            // rest 4. A header is added whenever the tier changes; tier 0 equals the starting
            // value, so the fixed filters get no header.
            val tier = if (f < 0) 0 else when {
                Repo.isSeries(f) -> 1
                Repo.isNumbered(f) -> 3
                else -> if (isUs(Repo.groups.getOrNull(f)?.name ?: "")) 2 else 4
            }
            if (tier != labeled) {
                box.addView(context.label(15f, Col.DIM, bold = true).apply {
                    text = when (tier) {
                        1 -> "American streaming services — series"
                        2 -> "American channels"
                        3 -> "Streaming services — numbered channels"
                        else -> "More groups"
                    }
                }, LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = context.dp(14)
                })
                labeled = tier
            }
            val b = button(context, (if (f == filter) "● " else "") + chipName(f)) {
                pickGroup(f)
            }
            box.addView(b, LinearLayout.LayoutParams(-1, context.dp(46)).apply {
                topMargin = context.dp(6)
            })
            if (f == filter) highlight = b
        }
        val sv = ScrollView(context)
        sv.addView(box)
        // The scroll area is two thirds of the screen height at most, or 52dp per chip if that is
        // less. Example: a 1080 px screen allows 720 px, so ten chips at 104 px each are capped to
        // 720.
        val want = resources.displayMetrics.heightPixels * 2 / 3
        val h = minOf(want, context.dp(52) * chipItems.size)
        menu.addView(sv, LinearLayout.LayoutParams(-1, h))
        menu.visibility = View.VISIBLE
        menu.bringToFront()
        (highlight ?: box.getChildAt(0))?.requestFocus()
    }

    /** Long-press action menu for a channel and, optionally, one of its programs. */
    fun actions(ch: Channel, p: Prog?) {
        // Long-press menu built from scratch each time. Entries appear by program timing: Watch
        // for no program or one that has started, a reminder for a future one, recording for any
        // that has not ended, saving for any program, then favorites and Cancel.
        if (menu.parent == null) addView(menu, LayoutParams(context.dp(380), -2, Gravity.CENTER))
        menuBack = findFocus()
        menu.removeAllViews()
        menu.addView(context.label(14f, Col.DIM).apply {
            text = "${ch.num}  ${ch.name}"
        })
        menu.addView(context.label(20f, Col.TEXT, true, 2).apply {
            text = p?.title ?: ch.name
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(4); bottomMargin = context.dp(10) })
        // Every entry closes the menu before its action runs, so focus returns first and the
        // action can then change it.
        fun item(text: String, primary: Boolean = false, action: () -> Unit) {
            menu.addView(button(context, text, primary) { closeMenu(); action() },
                LinearLayout.LayoutParams(-1, context.dp(48)).apply { topMargin = context.dp(8) })
        }
        val now = Fmt.nowSec()
        // Uses one now value for all the checks in this menu so the entries agree with each other.
        if (p == null || p.start <= now) item("▶  Watch now", primary = true) { pick(ch) }
        if (p != null && p.start > now) {
            val r = Repo.hasReminder(ch.id, p.start)
            item(if (r) "🔕  Remove reminder" else "🔔  Remind me", primary = true) {
                toggleReminder(ch, p)
            }
        }
        item(if (Repo.isFav(ch.id)) "★  Remove from favorites" else "☆  Add to favorites") {
            toggleFav(ch)
        }
        // Recording: this program or the whole series.
        if (p != null && p.end > now) {
            // Whether this exact airing is recorded and whether the title is set as a series on
            // this channel decide the labels and what the actions do.
            val rec = Recorder.isRecorded(ch.id, p.start)
            val series = Recorder.seriesOn(p.title, ch.id)
            item(if (rec) "⏹  Don't record this" else "⏺  Record" +
                    (if (p.start <= now) " (from now)" else "")) {
                // Cancelling looks up the recorder entry for this channel and start time that is
                // scheduled or recording; a running one is stopped, a scheduled one cancelled.
                // Without a match nothing happens and no toast is shown.
                if (rec) Recorder.list().firstOrNull {
                    it.ch == ch.id && it.start == p.start &&
                            it.state in setOf("scheduled", "recording")
                }?.let {
                    if (it.state == "recording") Recorder.stopNow(context, it.id)
                    else Recorder.cancel(context, it.id)
                    host.toast("Recording of “${p.title}” cancelled")
                } else host.toast(Recorder.add(context, ch, p))
                refreshVisible()
            }
            item(if (series) "⏹  Stop recording the series"
                 else "⏺  Record the series (every “${p.title}” on ${ch.name})") {
                Recorder.setSeries(context, p.title, ch, !series)
                host.toast(if (series) "Series recording stopped"
                           else "⏺ Every “${p.title}” on ${ch.name} will record (as the guide lists them)")
                refreshVisible()
            }
        }
        // Saved shows pop up in On Now.
        if (p != null) {
            // Saved titles are compared after Picks.norm on both sides, so the check does not
            // depend on exact spelling of the stored title.
            val key = Picks.norm(p.title)
            val saved = Household.saved().any { Picks.norm(it) == key }
            item(if (saved) "📌  Unsave “${p.title}”"
                 else "📌  Save “${p.title}” — show it in On Now") {
                Household.setSaved(p.title, !saved)
                host.toast(if (saved) "Removed from saved shows"
                    else "Saved — “${p.title}” will pop up in On Now when it's on")
                refreshOnNow()
            }
        }
        item("Cancel") {}
        menu.visibility = View.VISIBLE
        // Child 2 is the first action entry, after the channel line and the title.
        menu.getChildAt(2)?.requestFocus()
    }

    /**
     * Finds the holder whose row is the given view and moves focus to its star; a row not
     * currently attached is ignored.
     */
    fun focusStar(row: GuideRowView) {
        for (i in 0 until rows.childCount) {
            val h = rows.getChildViewHolder(rows.getChildAt(i)) as? RowVH ?: continue
            if (h.row === row) { h.star.requestFocus(); return }
        }
    }

    /**
     * Flips the favorite state, reports it, and redraws the visible rows and header so stars and
     * the ★ in the header update.
     */
    fun toggleFav(ch: Channel) {
        val fav = !Repo.isFav(ch.id); Repo.setFav(ch.id, fav)
        val n = ch.name
        host.toast(if (fav) "★ $n added to Favorites" else "$n removed from Favorites")
        refreshVisible()
    }

    fun toggleReminder(ch: Channel, p: Prog) {
        val hadReminder = Repo.hasReminder(ch.id, p.start)
        // The visible rows are redrawn only in the callback passed to Repo.setReminder; the toast
        // is shown at once and reflects the state before the toggle.
        Repo.setReminder(ch.id, p, !hadReminder) { refreshVisible() }
        host.toast(if (hadReminder) "Reminder removed"
        else "🔔 Reminder set: ${p.title} — ${Fmt.day(p.start)} ${Fmt.t(p.start)} on ${ch.name}")
    }

    @SuppressLint("ClickableViewAccessibility")
    fun touchFocus(row: GuideRowView) {
        row.requestFocus()
    }

    // ──────────────────────────────────────────────────
    // Digit keys type a channel number; CH +/- and the page keys page
    // the list.
    // ──────────────────────────────────────────────────

    private val jump = Runnable {
        // Runs 2 s after the last digit: reads and clears the typed number, then focuses the first
        // channel whose number is at least that value, or the last row when none is.
        val num = digits.toString().toIntOrNull()
        digits.clear(); digitView.visibility = View.GONE
        if (num == null) return@Runnable
        // not in this list but known elsewhere: switch to all channels
        if (list.indexOfFirst { it.num >= num }.let { it < 0 || list[it].num != num } &&
            filter != Repo.FILTER_ALL && Repo.byNum.containsKey(num))
            setFilter(Repo.FILTER_ALL, false)
        // Example: typing 105 with numbers 100, 104, 110 in the list matches 110, which is not
        // 105, so if Repo.byNum has 105 and the filter is not All, the filter switches to all
        // channels first and the lookup runs again on the new list.
        val idx = list.indexOfFirst { it.num >= num }
        focusRow(if (idx < 0) list.size - 1 else idx)
    }

    /**
     * Handled before children see the key: digits from either row of number keys feed typeDigit,
     * and page or channel keys page the grid. All other keys, and every key-up, go through normal
     * dispatch.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN) when (e.keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { typeDigit(e.keyCode - KeyEvent.KEYCODE_0); return true }
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> { typeDigit(e.keyCode - KeyEvent.KEYCODE_NUMPAD_0); return true }
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { page(+1); return true }
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { page(-1); return true }
        }
        return super.dispatchKeyEvent(e)
    }

    /**
     * Pages by a fixed six rows from the focused row, clamped to the list. Does nothing when focus
     * is not inside the grid.
     */
    private fun page(d: Int) {
        val v = rows.findFocus() ?: return
        val me = rows.findContainingItemView(v) ?: return
        val pos = rows.getChildAdapterPosition(me)
        focusRow((pos + d * 6).coerceIn(0, list.size - 1))
    }

    /**
     * Numbers are capped at five digits: a sixth digit clears the buffer and starts a new number.
     * Each digit restarts the 2 s timer.
     */
    private fun typeDigit(d: Int) {
        if (digits.length >= 5) digits.clear()
        digits.append(d)
        digitView.text = digits; digitView.visibility = View.VISIBLE
        removeCallbacks(jump); postDelayed(jump, 2000)
    }

    private fun emptyListIfNoEpg(c: Channel): List<Prog>? = if (c.hasEpg) null else emptyList()

    /**
     * Chip values for the groups button and the number pad; chip code treats values at or below
     * -90 as these rather than as filters.
     */
    private val GROUPS = -99
    private val NUMPAD = -98

    // ──────────────────────────────────────────────────
    inner class RowVH(
        item: LinearLayout, val num: TextView, val logo: ImageView,
        val initials: TextView, val name: TextView,
        val row: GuideRowView, val star: TextView
    ) : RecyclerView.ViewHolder(item) {

        /**
         * Binds the channel cell. The star's color is left alone while it has focus because its
         * focus listener owns the color then.
         */
        fun bindCell(c: Channel) {
            num.text = c.num.toString()
            name.text = c.name
            val fav = Repo.isFav(c.id)
            star.text = if (fav) "★" else "☆"
            if (!star.isFocused) star.setTextColor(if (fav) Col.FOCUS else Col.DIM)
            Logos.show(c, logo, initials)
        }
    }

    /** The main guide grid: channel cell + the program row. */
    @SuppressLint("SetTextI18n")
    inner class RowsAdapter : RecyclerView.Adapter<RowVH>() {
        /**
         * The adapter always reads the outer list, so any change to list must be followed by a
         * notify, as setFilter does.
         */
        override fun getItemCount() = list.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RowVH {
            val ctx = p.context
            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                // Every row is exactly ROW_H tall, which the scroll and paging math elsewhere
                // depends on.
                layoutParams = RecyclerView.LayoutParams(-1, ROW_H)
            }
            // channel cell — number, channel logo, channel name,
            // and a focusable favorite star.
            val cell = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(ctx.dp(8), 0, ctx.dp(8), 0)
                background = states(Col.PANEL, Col.PANEL, ctx.dpf(6f), Col.SEL_ROW)
            }
            val numV = ctx.label(15f, Col.DIM).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
            cell.addView(numV, LinearLayout.LayoutParams(ctx.dp(46), -1).apply { rightMargin = ctx.dp(10) })
            val logoC = FrameLayout(ctx)
            val logo = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            val initials = ctx.label(14f, Col.TEXT, bold = true).apply {
                gravity = Gravity.CENTER
                background = rounded(Col.PANEL2, ctx.dpf(6f))
            }
            logoC.addView(logo, FrameLayout.LayoutParams(-1, -1))
            logoC.addView(initials, FrameLayout.LayoutParams(-1, -1))
            cell.addView(logoC, LinearLayout.LayoutParams(ctx.dp(54), ctx.dp(36)).apply { rightMargin = ctx.dp(10) })
            val name = ctx.label(15f, Col.TEXT, max = 2)
            cell.addView(name, LinearLayout.LayoutParams(0, -2, 1f))
            // favorite star (focusable)
            val star = ctx.label(20f, Col.DIM, bold = true).apply {
                gravity = Gravity.CENTER; isFocusable = true; isClickable = true
                background = states(Color.TRANSPARENT, Col.FOCUS, ctx.dpf(8f))
                contentDescription = "Favorite"
            }
            cell.addView(star, LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(40)))
            // The cell is CELL_W minus 4dp with a 4dp right margin, so cell and margin together
            // match the ruler spacer.
            root.addView(cell, LinearLayout.LayoutParams(CELL_W - ctx.dp(4), -1).apply {
                rightMargin = ctx.dp(4); topMargin = ctx.dp(2); bottomMargin = ctx.dp(2)
            })
            // The program row gets the shared state and this GuideView; the cell is handed to it
            // after creation.
            val r = GuideRowView(ctx, st, this@GuideView)
            root.addView(r, LinearLayout.LayoutParams(0, -1, 1f))
            r.cell = cell
            val vh = RowVH(root, numV, logo, initials, name, r, star)
            // Listeners read r.ch when they fire, not at creation, so a recycled row acts on
            // whichever channel it is bound to at the time.
            star.setOnClickListener { r.ch?.let { toggleFav(it) } }
            star.onFocusChangeListener = View.OnFocusChangeListener { v, f ->
                (v as TextView).setTextColor(
                    if (f) Col.FOCUS_TEXT else (if (r.ch?.let { ch -> Repo.isFav(ch.id) } == true) Col.FOCUS else Col.DIM))
            }
            // Key-up of any arrow is consumed so it cannot move focus a second time. On key-down,
            // UP and DOWN go to the next star, RIGHT goes to the program row, LEFT goes to the
            // chips.
            star.setOnKeyListener { _, k, e ->
                if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_DPAD_LEFT
                when (k) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                        starMove(vh.bindingAdapterPosition, if (k == KeyEvent.KEYCODE_DPAD_UP) -1 else 1); true
                    }
                    // RIGHT goes to this row's programs
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { r.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> { focusChip(); true }
                    else -> false
                }
            }
            // Click picks the channel; long-press opens the action menu for the program airing now
            // on it.
            cell.setOnClickListener { r.ch?.let { pick(it) } }
            // long-press = action menu
            cell.setOnLongClickListener {
                r.ch?.let { actions(it, Repo.onAt(it.id, Fmt.nowSec()).first) }
                true
            }
            return vh
        }
        override fun onBindViewHolder(h: RowVH, pos: Int) {
            // Row binding always uses Repo.epgOf for the channel; missing data is filled in later
            // by requestEpg.
            val c = list[pos]; h.bindCell(c); h.row.bind(c, Repo.epgOf(c))
        }
    }

    /** Compact name chips across the group row. */
    @SuppressLint("SetTextI18n")
    inner class ChipsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = chipItems.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val ctx = p.context
            return object : RecyclerView.ViewHolder(ctx.label(15f, Col.TEXT).apply {
                isFocusable = true; isClickable = true
                setPadding(ctx.dp(16), 0, ctx.dp(16), 0); gravity = Gravity.CENTER
                background = states(Col.PANEL2, Col.FOCUS, ctx.dpf(20f), Col.SEL_ROW)
                layoutParams = RecyclerView.LayoutParams(-2, ctx.dp(36)).apply {
                    rightMargin = ctx.dp(10); topMargin = ctx.dp(4)
                }
            }) {}
        }
        /** Chip text: name, channel count, and a marker on the current filter. */
        fun bindText(tv: TextView, f: Int) {
            // Counts come from different sources per filter: the list for sports, news and all,
            // the stored lists for recent and favorites, and the group's own count for a group
            // index.
            val count = when (f) {
                Repo.FILTER_NEWS, Repo.FILTER_SPORTS -> Repo.list(f).size; Repo.FILTER_RECENT -> Repo.recent.size; Repo.FILTER_FAVS -> Repo.favs.size
                Repo.FILTER_ALL -> Repo.list(Repo.FILTER_ALL).size; else -> Repo.groups[f].count
            }
            tv.text = chipName(f) + "  " + count + if (f == filter) "  ▾" else ""
            tv.isSelected = f == filter
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            // Listeners are set on every bind because f changes when a chip view is recycled for
            // another position.
            val f = chipItems[pos]; val v = h.itemView as TextView
            when (f) {
                GROUPS -> v.text = "☰  All groups ▾"
                NUMPAD -> v.text = "🔢  Channel #"
                else -> bindText(v, f)
            }
            v.onFocusChangeListener = View.OnFocusChangeListener { vv, ff ->
                (vv as TextView).setTextColor(if (ff) Col.FOCUS_TEXT else Col.TEXT)
            }
            v.setOnClickListener {
                removeCallbacks(applyChip)
                when (f) {
                    GROUPS -> groupsMenu()
                    NUMPAD -> (context as? MainActivity)?.openNumPad()
                    else -> if (f != filter) setFilter(f, isTv) else groupsMenu()
                }
            }
            // RIGHT on the last chip is swallowed on both key-down and key-up so focus cannot
            // leave the row. LEFT on the first chip goes to the refresh button on key-down and is
            // swallowed on key-up.
            v.setOnKeyListener { _, k, e ->
                // last chip: stop here
                if (k == KeyEvent.KEYCODE_DPAD_RIGHT && h.bindingAdapterPosition >= chipItems.size - 1) return@setOnKeyListener true
                // first chip: LEFT goes to the refresh button
                if (k == KeyEvent.KEYCODE_DPAD_LEFT && h.bindingAdapterPosition <= 0) { if (e.action == KeyEvent.ACTION_DOWN) refreshBtn.requestFocus(); return@setOnKeyListener true }
                // Moving to a neighbour chip scrolls it into place first, then focuses it once
                // laid out, because the neighbour may not be attached yet.
                if (e.action == KeyEvent.ACTION_DOWN && (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // move focus by hand to the neighbouring chip once it is laid out
                    val to = h.bindingAdapterPosition + if (k == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1
                    chips.scrollToPosition(to)
                    focusItem(chips, to, { it.itemView })
                    true
                } else if (e.action == KeyEvent.ACTION_DOWN && k == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Both branches go back to the grid; the filter chips also cancel a pending
                    // chip application first.
                    if (f == GROUPS || f == NUMPAD) { backToRows(); true } else { removeCallbacks(applyChip); backToRows(); true }
                } else if (e.action == KeyEvent.ACTION_DOWN && k == KeyEvent.KEYCODE_DPAD_UP && picks.isNotEmpty()) {
                    onNow.getChildAt(0)?.requestFocus(); true
                } else false
            }
        }
    }

    /** Card per On Now pick: logo, badge, title and channel line. */
    inner class OnNowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = picks.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val ctx = p.context
            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                isFocusable = true; isClickable = true
                setPadding(ctx.dp(8), ctx.dp(6), ctx.dp(12), ctx.dp(6))
                background = states(Col.PANEL2, Col.FOCUS, ctx.dpf(10f))
                layoutParams = RecyclerView.LayoutParams(ctx.dp(232), -1)
                    .apply { rightMargin = ctx.dp(8) }
            }
            val logoBox = FrameLayout(ctx)
            val logo = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            val initials = ctx.label(13f, Col.TEXT, bold = true).apply { gravity = Gravity.CENTER }
            logoBox.addView(logo, FrameLayout.LayoutParams(-1, -1))
            logoBox.addView(initials, FrameLayout.LayoutParams(-1, -1))
            root.addView(logoBox, LinearLayout.LayoutParams(ctx.dp(62), ctx.dp(40)).apply { rightMargin = ctx.dp(10) })
            val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            val badge = ctx.label(12f, Col.FOCUS, bold = true)
            val title = ctx.label(15f, Col.TEXT, bold = true)
            val caption = ctx.label(12f, Col.DIM)
            col.addView(badge); col.addView(title); col.addView(caption)
            root.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
            // Focus colors all three lines and shows the card's channel and program in the header.
            root.onFocusChangeListener = View.OnFocusChangeListener { _, f ->
                title.setTextColor(if (f) Col.FOCUS_TEXT else Col.TEXT)
                caption.setTextColor(if (f) Col.FOCUS_TEXT else Col.DIM)
                badge.setTextColor(if (f) Col.FOCUS_TEXT else Col.FOCUS)
                if (f) (root.tag as? Picks.Card)?.let { selected(it.ch, it.prog) }
            }
            // Key-up is never consumed. DOWN goes to the chips; RIGHT on the last card is
            // swallowed so focus cannot leave the strip.
            root.setOnKeyListener { _, k, e ->
                if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                if (k == KeyEvent.KEYCODE_DPAD_DOWN) { focusChip(); true }
                else k == KeyEvent.KEYCODE_DPAD_RIGHT &&
                        onNow.getChildAdapterPosition(root) == onNowAdapter.itemCount - 1
            }
            root.setOnClickListener { (root.tag as? Picks.Card)?.let { pick(it.ch) } }
            // The card itself lives in the tag from bind onward; until then it is null and click
            // and focus do nothing.
            root.tag = null
            return object : RecyclerView.ViewHolder(root) {}.apply {
                // The five sub-views are kept under a separate tag key so bind can find them
                // without a view holder subclass; the order logo, initials, badge, title, caption
                // is what bind reads by index.
                itemView.setTag(R.id.onnow_views, arrayOf<View>(logo, initials, badge, title, caption))
            }
        }
        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val card = picks[pos]
            // Storing the card here is what the click and focus listeners read.
            h.itemView.tag = card
            val v = h.itemView.getTag(R.id.onnow_views) as Array<View>
            Logos.show(card.ch, v[0] as ImageView, v[1] as TextView)
            (v[2] as TextView).text = card.badge
            (v[3] as TextView).text = card.prog?.title ?: card.ch.name
            (v[4] as TextView).text = "${card.ch.num}  ${card.ch.name}" +
                (card.prog?.let { "  ·  ${Fmt.left(it)}" } ?: "")
        }
    }

    /**
     * Places the row two rows below the top, then retries focus until it is laid out.
     */
    private fun focusRow(pos: Int) {
        // empty channel list: send focus to the group chips instead
        if (list.isEmpty()) { focusChip(); return }
        (rows.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(pos, ROW_H * 2)
        focusWhenReady(pos, 12)
    }

    /** Focus the view picked from the holder at pos once the RecyclerView
     *  has laid it out, retrying; fallback runs when the tries run out. */
    private fun focusItem(rv: RecyclerView, pos: Int, pick: (RecyclerView.ViewHolder) -> View?,
                          tries: Int = 30, fallback: () -> Unit = {}) {
        // The first attempt waits 16 ms, later ones 32 ms; with the default 30 tries that is 31
        // attempts over roughly a second before the fallback runs.
        rv.postDelayed({
            // Holders are looked up only when no layout or adapter update is pending, since
            // positions may be stale otherwise.
            val idle = !rv.isLayoutRequested && !rv.isComputingLayout && !rv.hasPendingAdapterUpdates()
            val vh = if (idle) rv.findViewHolderForAdapterPosition(pos) else null
            val v = vh?.let { pick(it) }
            if (v != null && v.isAttachedToWindow && v.isShown && v.requestFocus()) return@postDelayed
            // not laid out yet: scroll the position in again
            if (idle && vh == null && pos < (rv.adapter?.itemCount ?: 0)) rv.scrollToPosition(pos)
            // When the view was laid out but its holder is missing, the position is scrolled in
            // again before the next try.
            if (tries > 0) focusItem(rv, pos, pick, tries - 1, fallback)
            else fallback()
        }, if (tries >= 30) 16 else 32)
    }

    /**
     * Fallback when the row never appears: focus the first attached row, or the chips when the
     * grid has no rows. Data is requested after the next layout as well.
     */
    private fun focusWhenReady(pos: Int, tries: Int) {
        focusItem(rows, pos, { (it as? RowVH)?.row }) {
            rows.getChildAt(0)?.let { (rows.getChildViewHolder(it) as? RowVH)?.row?.requestFocus() }
                ?: focusChip()
        }
        rows.post { requestEpg() }
    }
}
