/*
 * Shows the details page for one movie or show: a backdrop and poster, a text block, a row of
 * action buttons and, for shows, a seasons row above an episode list. open() clears the page and
 * loads the title with Repo.info on a background task. On success it stores info and calls
 * render(), which records which button, season chip or episode row has focus, rebuilds through
 * renderPage(), and then puts focus back. renderPage() fills the text, builds the play buttons and
 * extras(), and for shows builds the season chips and calls showSeason(), which filters
 * info.episodes into shown for EpAdapter. The methods share info, season, shown and the rebuilding
 * flag, and render() is only useful once info is set.
 */
package tv.bigtime.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Full-screen page; host receives play, trailer and toast requests, and close runs on the Back key
 * or the on-screen Back button.
 */
class DetailsView(ctx: Context, private val host: VodHost, private val close: () -> Unit) : FrameLayout(ctx) {
    /**
     * Backdrop pinned to the top-right; its size is set in init and again in relayout().
     */
    private val backdrop = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val poster = ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP; background = rounded(Col.PANEL2, dpf(ctx, 10f)); clipToOutline = true
    }
    private val title = label(ctx, 34f, Col.TEXT, true, 2)
    private val meta = label(ctx, 15f, Col.DIM, false, 2)
    private val plot = label(ctx, 16f, Col.TEXT, false, 7).apply { gravity = Gravity.TOP }
    private val cast = label(ctx, 14f, Col.DIM, false, 2)
    /**
     * Action row; renderPage empties and refills it every time, and atTop and focusTop read it.
     */
    private val btns = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    /**
     * One focusable chip per entry of info.seasons, in the same order, so chip idx pairs with
     * info.seasons[idx] in showSeason.
     */
    private val seasonsBar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    private val eps = RecyclerView(ctx)
    /**
     * Overlay over the whole page for loading, error and no-episodes messages; only open() hides
     * it, on a successful load.
     */
    private val status = label(ctx, 18f, Col.DIM, false).apply { gravity = Gravity.CENTER }
    // The title currently shown, or null while loading.
    private var info: VodInfo? = null

    /** True while render() rebuilds the page, so focus moving during the
     *  rebuild doesn't switch the selected season. */
    private var rebuilding = false
    /**
     * Season number, not list index; set from the default episode on the first render and by
     * showSeason after that.
     */
    private var season = 0
    /** Indices into info.episodes of the episodes in the selected season;
     *  adapter positions index this list. */
    private var shown = listOf<Int>()
    /** Counts open() calls, so a load that a later open() replaced is dropped when it lands. */
    private var opened = 0

    /**
     * Layers in z-order: backdrop, left-to-right fade, bottom-to-top fade, the scrolling body, the
     * status overlay, and on non-TV devices a Back button on top.
     */
    init {
        setBackgroundColor(Col.BG); isClickable = true
        // Height is the smaller of 75% of screen height and 60% of screen width; e.g. 1920x1080
        // gives min(810, 1152) = 810 px.
        addView(backdrop, LayoutParams(-1, heroH(ctx), Gravity.TOP or Gravity.END))
        addView(View(ctx).apply { background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Col.BG, Col.bg(235), Col.bg(64))) }, LayoutParams(-1, -1))
        addView(View(ctx).apply { background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Col.BG, Col.BG, Col.bg(0))) }, LayoutParams(-1, -1))

        // Info block, then the seasons row and the episode list.
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(ctx, 48), dp(ctx, 36), dp(ctx, 48), 0) }
        top.addView(poster, LinearLayout.LayoutParams(dp(ctx, 150), dp(ctx, 225)).apply { rightMargin = dp(ctx, 30) })
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(title)
        col.addView(meta, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        col.addView(plot, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
        col.addView(cast, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        col.addView(btns, LinearLayout.LayoutParams(-2, dp(ctx, 46)).apply { topMargin = dp(ctx, 16) })
        // Zero width with weight 1 gives the text column all the width left after the poster and
        // its margin.
        top.addView(col, LinearLayout.LayoutParams(0, -2, 1f))

        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(top)
        body.addView(seasonsBar, LinearLayout.LayoutParams(-2, dp(ctx, 52)).apply { leftMargin = dp(ctx, 48); topMargin = dp(ctx, 18) })
        eps.layoutManager = LinearLayoutManager(ctx)
        eps.adapter = EpAdapter()
        // With no item animator, the row rebinds from showSeason redraw in place without change
        // animations.
        eps.itemAnimator = null
        // Rows can scroll into the bottom padding instead of being cut off at its edge.
        eps.clipToPadding = false
        eps.setPadding(dp(ctx, 48), 0, dp(ctx, 48), dp(ctx, 30))
        // Zero height with weight 1 gives the episode list the vertical space left below the info
        // block and seasons row.
        body.addView(eps, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(body, LayoutParams(-1, -1))
        addView(status, LayoutParams(-1, -1))
        if (!isTv(ctx)) addView(button(context, "‹  Back", false) { close() },
            LayoutParams(-2, dp(ctx, 44), Gravity.END or Gravity.TOP).apply { topMargin = dp(ctx, 16); rightMargin = dp(ctx, 16) })
        // Refresh the open page in place when Repo's listeners fire, while the page is attached.
        listenWhileAttached(Repo.meListeners) { if (isShown) info?.let { render(it, first = false) } }
    }

    /**
     * True when a button in the action row holds focus.
     */
    fun atTop(): Boolean = btns.hasFocus()

    /** Focuses the first button, or the first season if there are no buttons. */
    fun focusTop() {
        (btns.getChildAt(0) ?: seasonsBar.getChildAt(0))?.requestFocus()
    }

    /**
     * Uses the same backdrop sizing as init, taken from the current display metrics.
     */
    fun relayout() {
        backdrop.layoutParams = LayoutParams(-1, heroH(context), Gravity.TOP or Gravity.END)
    }

    /**
     * Clears everything first so the previous title never shows while the new one loads; Bg.run
     * calls back with either the result or null and an error, and the answer for an earlier open()
     * is dropped.
     */
    fun open(kind: String, id: String) {
        val n = ++opened
        info = null
        status.visibility = View.VISIBLE; status.text = "Loading…"
        title.text = ""; meta.text = ""; plot.text = ""; cast.text = ""
        // shown is emptied before notifyDataSetChanged so the adapter reports zero rows.
        btns.removeAllViews(); seasonsBar.removeAllViews(); shown = emptyList(); eps.adapter?.notifyDataSetChanged()
        backdrop.setImageDrawable(null); poster.setImageDrawable(null)
        // On failure the overlay keeps the error text and info stays null, so the Repo listener
        // and showSeason do nothing for this page.
        Bg.run({ Repo.info(kind, id) }) { i, e ->
            if (n != opened) return@run
            if (i == null) { status.text = "Couldn't get the details from your service.\n${e?.message.orEmpty()}"; return@run }
            status.visibility = View.GONE
            // info must be set before render, because showSeason and the adapter read it.
            this.info = i
            render(i, first = true)
        }
    }

    /** My List (and Watched for movies), the trailer, then one button per
     *  service the title is on. */
    private fun extras(i: VodInfo, lp: () -> LinearLayout.LayoutParams) {
        // Household keys My List by "m" for movies and "s" for any other kind.
        val s = if (i.kind == "m") "m" else "s"
        val inList = Household.inList(s, i.id)
        // inList is captured when the button is built; a click flips it and re-renders, so the
        // label is rebuilt from the new state.
        btns.addView(button(context, if (inList) "✓  In My List" else "＋  My List", false) {
            Household.setList(s, i.id, !inList)
            host.toast(if (inList) "Removed from My List" else "Added to My List")
            render(i, first = false)
        }, lp())
        if (i.kind == "m") {
            // The toast and re-render run in setWatched's callback, after it is called with the
            // flipped value.
            val watched = Repo.isWatched("m", i.id)
            btns.addView(button(context, if (watched) "✓  Watched" else "Mark as watched", false) {
                Repo.setWatched("m", i.id, i.name, !watched) {
                    host.toast(if (watched) "Marked as not watched" else "Marked as watched")
                    render(i, first = false)
                }
            }, lp())
        }
        val trailer = i.trailer.trim()
        if (trailer.isNotEmpty()) btns.addView(button(context, "🎬  Trailer", false) { host.trailer(trailer) }, lp())
        // Only the provider names from i.where are used, and each of these buttons only shows a
        // toast.
        for ((provider, _) in i.where) {
            btns.addView(button(context, "On $provider", false) { host.toast("This is on $provider.") }, lp())
        }
    }

    /** Rebuild the page, then put focus back on the button, season or
     *  episode row that had it before. */
    private fun render(i: VodInfo, first: Boolean) {
        // Focus is recorded as indices before the rebuild, since renderPage replaces the button
        // and chip views.
        val slot = (0 until btns.childCount).firstOrNull { btns.getChildAt(it).hasFocus() }
        val seasonSlot = (0 until seasonsBar.childCount).firstOrNull { seasonsBar.getChildAt(it).hasFocus() }
        // A row with no adapter position gives a negative value, which takeIf turns into null.
        val epRow = eps.focusedChild?.let { eps.getChildAdapterPosition(it) }?.takeIf { it >= 0 }
        // The finally block clears the flag even if renderPage throws, so season chips never stay
        // deaf to focus.
        rebuilding = true
        try {
            renderPage(i, first)
        } finally { rebuilding = false }
        // The first render restores nothing here; renderPage focuses the first button on TV
        // instead.
        if (!first) {
            if (slot != null) {
                // minOf clamps to the last button when the row shrank; e.g. slot 3 with 3 buttons
                // focuses index 2.
                btns.getChildAt(minOf(slot, btns.childCount - 1))?.requestFocus()
            } else if (seasonSlot != null) {
                seasonsBar.getChildAt(minOf(seasonSlot, seasonsBar.childCount - 1))?.requestFocus()
            } else if (epRow != null) {
                val lm = eps.layoutManager as LinearLayoutManager
                val row = lm.findViewByPosition(epRow)
                // The row may not be laid out yet; try again after layout.
                if (row != null) row.requestFocus()
                else eps.post { lm.findViewByPosition(epRow)?.requestFocus() }
            }
        }
    }

    /**
     * Fills the text, rebuilds the buttons and, for shows, the season chips and episode list;
     * returns early for a show with no episodes.
     */
    private fun renderPage(i: VodInfo, first: Boolean) {
        title.text = Repo.cleanTitle(i.name)
        // Missing parts drop out with no extra separators; e.g. duration 5400 gives "90 min" and
        // rating 7.26 gives "★ 7.3".
        meta.text = listOf(
            if (i.year > 0) "${i.year}" else null,
            if (i.duration > 0) "${i.duration / 60} min" else null,
            if (i.seasons.isNotEmpty()) "${i.seasons.size} season${if (i.seasons.size > 1) "s" else ""}" else null,
            if (i.rating > 0) "★ " + "%.1f".format(i.rating) else null,
            i.age.takeIf { it.isNotEmpty() },
            i.genre.takeIf { it.isNotEmpty() }).filterNotNull().joinToString("   ·   ")
        plot.text = i.plot + if (i.credit.isNotEmpty()) "\n\n${i.credit}" else ""
        cast.text = listOfNotNull(
            if (i.cast.isNotEmpty()) "Starring: ${i.cast}" else null,
            if (i.director.isNotEmpty()) "Director: ${i.director}" else null).joinToString("\n")
        // Images load only on the first render, since later renders show the same title.
        if (first) {
            if (i.backdrops.isNotEmpty()) Images.load(Proxy.imgUrl(i.backdrops[0]), backdrop, 1280)
            if (i.poster.isNotEmpty()) Images.load(Proxy.imgUrl(i.poster), poster, 300)
        }

        // Buttons: Play/Resume the movie, or Play the best next episode.
        btns.removeAllViews()
        // Builds a new params object for each button.
        val lp = { LinearLayout.LayoutParams(-2, -1).apply { rightMargin = dp(context, 12) } }
        var firstBtn: View? = null
        if (i.kind == "m") {
            val pr = Repo.progress["m:${i.id}"]
            // Resume is offered once pos passes 60 and before 94% of dur, or at any pos past 60
            // when dur is 0; e.g. pos 3000 of dur 3600 resumes, while pos 3500 (past 3384) does
            // not.
            val resumable = pr != null && pr.pos > 60 && (pr.dur == 0L || pr.pos < pr.dur * 0.94)
            // The player gets the first backdrop as its image, else the poster.
            fun playItem(pos: Long) = PlayItem("m", i.id, Repo.cleanTitle(i.name), i.duration.toLong(), pos,
                i.backdrops.firstOrNull() ?: i.poster)
            if (resumable && pr != null) {
                btns.addView(button(context, "▶  Resume from ${Fmt.hms(pr.pos)}", true) { host.play(playItem(pr.pos)) }, lp())
                firstBtn = btns.getChildAt(0)
            }
            // When resumable this is a second button that starts at 0 after Resume; otherwise it
            // is the only play button.
            btns.addView(button(context, if (resumable) "Start over" else "▶  Play", !resumable) { host.play(playItem(0)) }, lp())
            if (firstBtn == null) firstBtn = btns.getChildAt(btns.childCount - 1)
            // Movies have no seasons or episode list.
            seasonsBar.visibility = View.GONE; eps.visibility = View.GONE
            extras(i, lp)
        } else {
            seasonsBar.visibility = View.VISIBLE; eps.visibility = View.VISIBLE
            // Returning here leaves the action row empty and skips the TV focus request at the
            // end.
            if (i.episodes.isEmpty()) {
                status.visibility = View.VISIBLE; status.text = "No episodes are listed for this show yet."
                return
            }
            // Default to the episode with the most recent progress, or the
            // one after it if that one was finished.
            var defaultEp = 0
            var defaultPos = 0L
            // Picks the episode whose progress has the largest at; if that one reached 94%, it
            // moves to the next episode, capped at the last. E.g. index 2 (at 50) and index 4 (at
            // 80, pos 95 of dur 100) give defaultEp 5 and defaultPos 0, or 4 when 4 is the last
            // index.
            run { var best = 0L
                i.episodes.forEachIndexed { idx, e ->
                    val pr = Repo.progress["e:${e.id}"] ?: return@forEachIndexed
                    if (pr.at > best) { best = pr.at
                        // A progress with dur 0 never counts as finished, so it resumes at its
                        // pos.
                        val done = pr.dur > 0 && pr.pos >= pr.dur * 0.94
                        defaultEp = if (done) minOf(idx + 1, i.episodes.size - 1) else idx
                        defaultPos = if (done) 0 else pr.pos
                    }
                }
            }
            val firstEp = i.episodes[defaultEp]
            // defaultEp and defaultPos are captured, so the button plays what its label names
            // until the next render.
            val playEp = button(context, "▶  ${if (defaultPos > 0) "Resume" else "Play"} S${firstEp.season} E${firstEp.num}", true) {
                host.play(Repo.episodeItem(i, defaultEp, defaultPos))
            }
            btns.addView(playEp, lp()); extras(i, lp)
            firstBtn = playEp
            // season is only reset on the first render, so later renders keep the season the user
            // picked.
            if (first) season = firstEp.season
            // Keep the existing season chips when only the page state changed.
            if (!first && seasonsBar.childCount == i.seasons.size) {
                showSeason(season, true)
                return
            } else {
                seasonsBar.removeAllViews()
                for ((num, seasonLabel) in i.seasons) {
                    seasonsBar.addView(label(context, 15f, Col.TEXT, false).apply {
                        text = seasonLabel; isFocusable = true; isClickable = true; gravity = Gravity.CENTER
                        setPadding(dp(context, 16), 0, dp(context, 16), 0)
                        background = states(Col.PANEL2, Col.FOCUS, dpf(context, 20f), Col.SEL_ROW)
                        // Marks the chip of the selected season.
                        isSelected = num == season
                        setOnFocusChangeListener { v, f ->
                            (v as TextView).setTextColor(if (f) Col.FOCUS_TEXT else Col.TEXT)
                            // On TV, moving focus onto a season shows it.
                            if (f && isTv(context) && !rebuilding) showSeason(num)
                        }
                        setOnClickListener { showSeason(num) }
                    }, LinearLayout.LayoutParams(-2, dp(context, 38)).apply { rightMargin = dp(context, 10); topMargin = dp(context, 6) })
                }
                // Not quiet, so a freshly built chip row always reloads the list.
                showSeason(season)
            }
        }
        // On TV the first render focuses Resume or Play, or the show's play button.
        if (first && isTv(context)) firstBtn?.requestFocus()
    }

    /**
     * Selects season n, marks its chip and recomputes shown. The condition reads as (!same &&
     * !quiet) || list != shown: a new list or a non-quiet switch reloads everything, and otherwise
     * rows are only rebound, e.g. after a My List toggle, to show new progress.
     */
    private fun showSeason(n: Int, quiet: Boolean = false) {
        val info = info ?: return
        // same needs a non-empty shown, so the first call after open() is never treated as the
        // same season.
        val same = n == season && shown.isNotEmpty()
        season = n
        for (idx in 0 until seasonsBar.childCount) {
            // getOrNull leaves a chip unselected if there are more chips than seasons.
            seasonsBar.getChildAt(idx).isSelected = info.seasons.getOrNull(idx)?.first == n
        }
        val list = info.episodes.indices.filter { info.episodes[it].season == n }
        if (!same && !quiet || list != shown) {
            shown = list
            eps.adapter?.notifyDataSetChanged()
        } else {
            eps.adapter?.notifyItemRangeChanged(0, shown.size)
        }
    }

    /**
     * Back closes the page on key down and is consumed; every other key goes through the normal
     * dispatch.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN && e.keyCode == KeyEvent.KEYCODE_BACK) {
            close()
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    private inner class EpAdapter : RecyclerView.Adapter<EpVH>() {
        /**
         * Rows follow shown, not info.episodes, so the count is the selected season's episode
         * count.
         */
        override fun getItemCount(): Int = shown.size

        override fun onCreateViewHolder(p: ViewGroup, type: Int): EpVH {
            val c = p.context
            val row = LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                isFocusable = true; isClickable = true
                setPadding(dp(c, 10), dp(c, 10), dp(c, 14), dp(c, 10))
                background = states(Col.PANEL, Col.PANEL3, dpf(c, 10f))
                layoutParams = RecyclerView.LayoutParams(-1, -2).apply { bottomMargin = dp(c, 8) }
            }
            val thumb = FrameLayout(c).apply { background = rounded(Col.PANEL3, dpf(c, 6f)); clipToOutline = true }
            val still = ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            // With max 1000, progress is set in tenths of a percent.
            val bar = ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
            thumb.addView(still, FrameLayout.LayoutParams(-1, -1))
            thumb.addView(bar, FrameLayout.LayoutParams(-1, dp(c, 5), Gravity.BOTTOM))
            row.addView(thumb, LinearLayout.LayoutParams(dp(c, 176), dp(c, 99)).apply { rightMargin = dp(c, 16) })
            val text = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
            val t = label(c, 16f, Col.TEXT, true)
            val m = label(c, 13f, Col.DIM, false)
            val d = label(c, 14f, Col.DIM, false, 2).apply { gravity = Gravity.TOP }
            text.addView(t)
            text.addView(m, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(c, 3) })
            text.addView(d, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(c, 5) })
            row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            // Only the title text changes color on focus; the row background handles the rest.
            row.setOnFocusChangeListener { _, f -> t.setTextColor(if (f) Col.FOCUS else Col.TEXT) }
            return EpVH(row, still, bar, t, m, d)
        }

        override fun onBindViewHolder(h: EpVH, pos: Int) {
            val info = info ?: return
            // shown maps an adapter position to an index in info.episodes.
            val idx = shown[pos]
            val ep = info.episodes[idx]
            h.t.text = "${ep.num}.  ${Repo.epTitle(ep)}"
            val pr = Repo.progress["e:${ep.id}"]
            // f is the watched fraction; it stays 0 with no progress or with dur 0.
            val f = if (pr != null && pr.dur > 0) pr.pos.toFloat() / pr.dur else 0f
            h.m.text = listOfNotNull(
                if (ep.dur > 0) "${ep.dur / 60} min" else null,
                when {
                    f >= 0.94f -> "Watched"
                    // f > 0 means pr is non-null with dur > 0, so pr!! holds; e.g. dur 2400 and
                    // pos 600 shows Fmt.hms(1800) left.
                    f > 0f -> "${Fmt.hms(maxOf(0L, pr!!.dur - pr.pos))} left"
                    else -> null
                }).joinToString("  ·  ")
            h.d.text = ep.plot
            h.d.visibility = if (ep.plot.isEmpty()) View.GONE else View.VISIBLE
            h.bar.visibility = if (f > 0f) View.VISIBLE else View.GONE
            // E.g. f 0.5 sets progress 500 of 1000.
            h.bar.progress = (1000 * f).toInt()
            // Episode still, else the show's first backdrop.
            val still = ep.still.ifEmpty { info.backdrops.firstOrNull() ?: "" }
            // url becomes null only when there is neither an episode still nor a backdrop, and
            // Images.load then gets an empty string.
            var url: String? = Proxy.imgUrl(still)
            if (ep.still.isEmpty() && info.backdrops.isEmpty()) url = null
            Images.load(url ?: "", h.still, 360)
            // Resumes at pr.pos unless there is no progress or the episode reached 94%, in which
            // case it starts at 0.
            h.itemView.setOnClickListener {
                host.play(Repo.episodeItem(info, idx, if (pr != null && f < 0.94f) pr.pos else 0L))
            }
            // Long press toggles the episode's watched state.
            h.itemView.setOnLongClickListener {
                // watched comes from f as it was at bind time; notifyItemChanged rebinds the row
                // with the new progress afterwards.
                val watched = f >= 0.94f
                Repo.setWatched("e", ep.id, Repo.epTitle(ep), !watched) {
                    host.toast("Episode ${ep.num}" + if (watched) ": not watched" else ": watched")
                    notifyItemChanged(pos)
                }
                true
            }
        }
    }

    /**
     * Holds the row's child views so binding doesn't look them up again.
     */
    private class EpVH(
        v: LinearLayout,
        val still: ImageView,
        val bar: ProgressBar,
        val t: TextView,
        val m: TextView,
        val d: TextView
    ) : RecyclerView.ViewHolder(v)
}
