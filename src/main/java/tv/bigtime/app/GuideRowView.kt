/*
 * One channel's programmes in the guide grid, drawn by hand over the shared two-hour window of
 * GuideState (like RulerView). The row is one focusable view: the programme under st.focusTime is
 * the one it highlights, so moving up and down keeps the same column. Keys, taps and focus are
 * handed to GuideView's hooks; the row only moves the focus time inside its own programmes.
 */
package tv.bigtime.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

class GuideRowView(ctx: Context, private val st: GuideState, private val gv: GuideView) : View(ctx) {
    /** The channel cell beside this row; it shows as selected while the row has focus. */
    var cell: View? = null
    var ch: Channel? = null
        private set
    /** null: still loading; empty: no guide data for the channel. */
    private var progs: List<Prog>? = null

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = ctx.dpf(15f); typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
    private val sp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = ctx.dpf(12f) }
    private val box = RectF()
    /** Touch: the finger went down on the programme already shown, so the tap acts on it. */
    private var again = false

    init {
        isFocusable = true; isFocusableInTouchMode = true; isClickable = true
        // OK (or a second tap): remind me for a future programme, else watch the channel.
        setOnClickListener {
            val c = ch ?: return@setOnClickListener
            if (isInTouchMode && !again) return@setOnClickListener
            val p = cur()
            if (p != null && p.start > Fmt.nowSec()) gv.toggleReminder(c, p) else gv.pick(c)
        }
        // Hold OK / long-press: the action menu for the programme under focus.
        setOnLongClickListener { ch?.let { gv.actions(it, cur()) }; true }
    }

    fun bind(c: Channel, progs: List<Prog>?) {
        ch = c
        setProgs(progs)
    }

    fun setProgs(progs: List<Prog>?) {
        this.progs = progs
        // The header said "Loading guide…" for this row; show what arrived.
        if (isFocused) gv.selected(ch, cur())
        invalidate()
    }

    /** The focus time, kept inside the window. */
    private fun focusAt() = st.focusTime.coerceIn(st.winStart, st.winStart + 7199)

    /** The programme at the focus time (or the next one after a gap), if it is in the window. */
    private fun cur(): Prog? {
        val t = focusAt()
        return progs?.firstOrNull { it.end > t }?.takeIf { it.start < st.winStart + 7200 }
    }

    /** The focused programme changed: redraw and show it in the header. */
    private fun moved() {
        invalidate()
        gv.selected(ch, cur())
    }

    override fun onKeyDown(k: Int, e: KeyEvent): Boolean {
        when (k) {
            KeyEvent.KEYCODE_DPAD_UP -> { if (!gv.upFromRow(this)) gv.rowKey(this, -1, e.repeatCount) }
            KeyEvent.KEYCODE_DPAD_DOWN -> gv.rowKey(this, 1, e.repeatCount)
            // LEFT: the previous programme in the window, else half an hour back, else the star.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val from = cur()?.start ?: focusAt()
                val prev = progs?.lastOrNull { it.end <= from && it.end > st.winStart }
                when {
                    prev != null -> { st.focusTime = maxOf(prev.start, st.winStart); moved() }
                    st.winStart > floor30(Fmt.nowSec()) -> { gv.shiftTime(-1800); moved() }
                    else -> gv.focusStar(this)
                }
            }
            // RIGHT: the next programme; half an hour on when it is not in the window yet.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val from = cur()?.end ?: focusAt()
                val next = progs?.firstOrNull { it.start >= from }
                if (next == null || next.start >= st.winStart + 7200) {
                    // The focus stays on this programme while the window moves (or stays, at the 12-hour end).
                    val ft = st.focusTime
                    gv.shiftTime(1800)
                    st.focusTime = maxOf(ft, st.winStart)
                }
                if (next != null && next.start < st.winStart + 7200) st.focusTime = next.start
                moved()
            }
            else -> return super.onKeyDown(k, e)
        }
        return true
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN) {
            // The tapped time becomes the focus time; a first tap only shows the programme.
            val was = if (isFocused) cur() else null
            st.focusTime = st.winStart + (e.x * 7200 / maxOf(1, width)).toLong()
            again = isFocused && cur() === was
            if (isFocused) moved() else gv.touchFocus(this)
        }
        return super.onTouchEvent(e)
    }

    override fun onFocusChanged(f: Boolean, d: Int, r: Rect?) {
        super.onFocusChanged(f, d, r)
        cell?.isSelected = f
        if (f) { gv.rowFocused(this); gv.selected(ch, cur()) }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val px = w / 7200L
        val end = st.winStart + 7200L
        val g = context.dpf(2f); val rad = context.dpf(6f)
        val ps = progs
        if (ps.isNullOrEmpty()) {
            box.set(0f, g, w - g, h - g)
            fill.color = if (isFocused) Col.FOCUS else Col.PANEL
            c.drawRoundRect(box, rad, rad, fill)
            text(c, if (ps == null) "Loading guide…" else "No guide information", null, isFocused)
            return
        }
        val sel = if (isFocused) cur() else null
        val now = Fmt.nowSec()
        val id = ch?.id ?: ""
        for (p in ps) {
            if (p.end <= st.winStart || p.start >= end) continue
            box.set((maxOf(p.start, st.winStart) - st.winStart) * px, g,
                (minOf(p.end, end) - st.winStart) * px - g, h - g)
            if (box.width() <= 0f) continue
            fill.color = when { p === sel -> Col.FOCUS; p.airingAt(now) -> Col.PANEL2; else -> Col.PANEL }
            c.drawRoundRect(box, rad, rad, fill)
            val marks = (if (Repo.hasReminder(id, p.start)) "🔔 " else "") +
                    (if (Recorder.isRecorded(id, p.start)) "⏺ " else "")
            text(c, marks + p.title, Fmt.range(p), p === sel)
        }
    }

    /** Title (and a time line under it) inside box, cut with an ellipsis. */
    private fun text(c: Canvas, title: String, sub: String?, on: Boolean) {
        val pad = context.dpf(8f)
        val avail = box.width() - pad * 2
        if (avail < context.dpf(12f)) return
        val x = box.left + pad
        tp.color = if (on) Col.FOCUS_TEXT else Col.TEXT
        sp.color = if (on) Col.FOCUS_TEXT else Col.DIM
        val t = TextUtils.ellipsize(title, tp, avail, TextUtils.TruncateAt.END)
        if (sub == null) {
            c.drawText(t, 0, t.length, x, box.centerY() + tp.textSize / 3, tp)
            return
        }
        c.drawText(t, 0, t.length, x, box.top + box.height() * 0.45f, tp)
        val s = TextUtils.ellipsize(sub, sp, avail, TextUtils.TruncateAt.END)
        c.drawText(s, 0, s.length, x, box.top + box.height() * 0.82f, sp)
    }
}
