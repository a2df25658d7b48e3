package tv.bigtime.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Side panel listing channels with number · logo · name · what's on now.
 *
 *  • A "Full TV guide & menu" button sits above the header.
 *  • Click picks a channel; long-press toggles it as a favourite.
 */
class ChannelListView(
    ctx: Context,
    private val pick: (Channel) -> Unit,
    private val close: () -> Unit,
    private val fullGuide: () -> Unit,
) : FrameLayout(ctx) {

    /**
     * Header text; open() replaces it with the name of the list being shown.
     */
    private val title = label(ctx, 20f, Col.FOCUS, bold = true)
    /**
     * Rows are built once per ViewHolder in Adapter.onCreateViewHolder and then rebound, so
     * per-channel state lives in list and current, not in the row views.
     */
    private val rv = RecyclerView(ctx)
    /**
     * Backing data for the adapter; it is replaced wholesale by open(), so every index the adapter
     * uses refers to this list.
     */
    private var list: List<Channel> = emptyList()
    /**
     * Only the id of the playing channel is kept; onBindViewHolder compares each row's id against
     * it to add the watching marker.
     */
    private var current: String? = null

    init {
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 24), dp(ctx, 14), dp(ctx, 16))
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Col.bg(245), Col.bg(230))
            )
        }
        panel.addView(
            button(ctx, "📺  Full TV guide & menu") { fullGuide() },
            LinearLayout.LayoutParams(-1, dp(ctx, 46)).apply { bottomMargin = dp(ctx, 12) }
        )
        panel.addView(title, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 12) })
        rv.layoutManager = LinearLayoutManager(ctx)
        // With no item animator, the notifyItemChanged and notifyItemRangeChanged calls below swap
        // row contents in place instead of cross-fading them.
        rv.itemAnimator = null
        rv.adapter = Adapter()
        // Height 0 with weight 1 lets the list take whatever height is left between the title and
        // the hint line.
        panel.addView(rv, LinearLayout.LayoutParams(-1, 0, 1f))
        panel.addView(label(ctx, 13f, Col.FAINT).apply {
            text = if (isTv(ctx)) "OK  watch     Hold OK  ★ favorite     Back / ◀  full guide     ▶  close"
            else "Tap  watch     Hold  ★ favorite"
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
        // The panel is a fixed 460 dp wide and fills the height; the rest of this FrameLayout
        // stays empty.
        addView(panel, LayoutParams(dp(ctx, 460), -1))
    }

    /** Shows [l] under the header [name], scrolls to [cur] and focuses it. */
    fun open(name: String, l: List<Channel>, cur: Channel?) {
        this.title.text = name
        this.list = l
        this.current = cur?.id
        // The adapter must learn the new count before the scroll below, or the layout manager
        // would clamp the position to the old list.
        rv.adapter?.notifyDataSetChanged()
        // A null or absent current channel gives -1, coerced to 0, so the list then opens at its
        // first row.
        val sel = l.indexOfFirst { it.id == cur?.id }.coerceAtLeast(0)
        (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(sel, dp(context, 200))
        // The 12 makes the first check run with no delay; later retries count down from 11 and
        // wait 32 ms each.
        focusWhenReady(sel, 12)
    }

    /**
     * The RecyclerView has no committed children immediately after notifyDataSetChanged +
     * scrollToPositionWithOffset, so focus calls in the same frame miss. Poll every ~32 ms
     * (roughly two frames) until the target ViewHolder exists, capped at 12 tries ≈ 384 ms,
     * then fall back to the first visible row.
     */
    private fun focusWhenReady(pos: Int, tries: Int) {
        rv.postDelayed({
            val vh = rv.findViewHolderForAdapterPosition(pos)
            when {
                // A row for the target position is already laid out, so it takes focus and polling
                // stops.
                vh?.itemView != null -> vh.itemView.requestFocus()
                tries > 0 -> focusWhenReady(pos, tries - 1)
                else -> rv.getChildAt(0)?.requestFocus()
            }
        }, if (tries >= 12) 0L else 32L)
    }

    fun refresh() {
        // Rebinds every row through onBindViewHolder so the now-playing line is recomputed; an
        // empty list makes the range zero and nothing happens.
        rv.adapter?.notifyItemRangeChanged(0, list.size, "games")
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN) {
            // Back, or key code 111, always opens the full guide instead of leaving the panel.
            if (e.keyCode == KeyEvent.KEYCODE_BACK || e.keyCode == KeyEvent.KEYCODE_ESCAPE) { fullGuide(); return true }
            // Left goes to the guide only when a channel row holds focus, since rows are direct
            // children of rv; from the guide button, Left falls through to normal focus search.
            if (e.keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
                findFocus()?.parent === rv) { fullGuide(); return true }
        }
        // Right closes the panel from any focused view; key-up events for all these keys still
        // reach super.
        if (e.action == KeyEvent.ACTION_DOWN && e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            close(); return true
        }
        return super.dispatchKeyEvent(e)
    }

    inner class VH(v: android.view.View, val num: TextView, val logo: ImageView,
                   val ini: TextView, val name: TextView, val now: TextView) : RecyclerView.ViewHolder(v)

    inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun getItemCount() = list.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
            val ctx = p.context
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true; isClickable = true
                setPadding(dp(ctx, 10), 0, dp(ctx, 10), 0)
                // Rows are focusable and clickable so D-pad OK triggers the click and long-click
                // listeners below.
                background = states(normal = 0, focused = Col.FOCUS, radius = dpf(ctx, 8f))
                layoutParams = RecyclerView.LayoutParams(-1, dp(ctx, 60)).apply { bottomMargin = dp(ctx, 4) }
            }
            val num = label(ctx, 15f, Col.DIM).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
            row.addView(num, LinearLayout.LayoutParams(dp(ctx, 48), -1).apply { rightMargin = dp(ctx, 10) })
            val logoFrame = FrameLayout(ctx)
            val logo = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            val ini = label(ctx, 14f, Col.TEXT, bold = true).apply {
                gravity = Gravity.CENTER; background = rounded(Col.PANEL2, dpf(ctx, 6f))
            }
            logoFrame.addView(logo, FrameLayout.LayoutParams(-1, -1))
            // The logo image and the text label share one frame and overlap fully; Logos.show is
            // given both and decides what they display.
            logoFrame.addView(ini, FrameLayout.LayoutParams(-1, -1))
            row.addView(logoFrame, LinearLayout.LayoutParams(dp(ctx, 54), dp(ctx, 38)).apply { rightMargin = dp(ctx, 12) })
            val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            val name = label(ctx, 16f, Col.TEXT, bold = true)
            val now = label(ctx, 14f, Col.DIM)
            texts.addView(name); texts.addView(now, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 3) })
            row.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
            val vh = VH(row, num, logo, ini, name, now)
            row.setOnFocusChangeListener { _, focused ->
                name.setTextColor(if (focused) Col.FOCUS_TEXT else Col.TEXT)
                now.setTextColor(if (focused) Col.FOCUS_TEXT else Col.DIM)
                num.setTextColor(if (focused) Col.FOCUS_TEXT else Col.DIM)
            }
            // A position below 0 means the row is not bound to a current adapter position, so the
            // click is ignored.
            row.setOnClickListener { vh.bindingAdapterPosition.takeIf { it >= 0 }?.let { pick(list[it]) } }
            row.setOnLongClickListener {
                val pos = vh.bindingAdapterPosition
                if (pos >= 0) {
                    val id = list[pos].id
                    // The new state is the inverse of what Repo reports now, and only this row is
                    // rebound once the callback runs.
                    val nowFav = !Repo.isFav(id)
                    Repo.setFav(id, nowFav) {
                        notifyItemChanged(pos)
                    }
                }
                // Returning true consumes the long press so the click listener does not also fire.
                true
            }
            return vh
        }

        override fun onBindViewHolder(h: VH, pos: Int) {
            val ch = list[pos]
            h.num.text = ch.num.toString()
            // For example a favourite that is playing shows as "★ " + name + "   ● watching".
            h.name.text = (if (Repo.isFav(ch.id)) "★ " else "") +
                ch.name + (if (ch.id == current) "   ● watching" else "")
            val p = Repo.onAt(ch.id, Fmt.nowSec()).first
            // Only a missing or generic programme title falls back to a game match;
            // a specific show keeps its own title.
            val game = if (p == null || Games.generic(p.title)) Games.on(ch, p) else null
            // Priority is game match, then programme title with Fmt.left, then blank for channels
            // with a guide, else a fixed notice.
            h.now.text = when {
                game != null -> game.name +
                    (if (game.status.isNotEmpty()) "  ·  " + game.status else "")
                p != null -> p.title + "  ·  " + Fmt.left(p)
                ch.hasEpg -> ""
                else -> "No guide information"
            }
            // Runs on every bind, so a recycled row never keeps the previous channel's logo state.
            Logos.show(ch, h.logo, h.ini)
        }
    }
}
