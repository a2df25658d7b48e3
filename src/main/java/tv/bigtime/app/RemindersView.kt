/*
 * Shows recordings from Recorder and upcoming reminders from Repo in one RecyclerView, under a
 * help line and a storage summary. refresh() rebuilds the shared items list, the summary and the
 * empty message, and then tells the adapter everything changed. Repo and Recorder listeners call
 * refresh() while the view is shown, and so does every row action. The adapter reads items by
 * position, so items should only be replaced inside refresh(), just before the notify.
 */
package tv.bigtime.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// ============ Reminders & Recordings view ============
// Lists the recordings kept on this device, followed by the reminders that haven't ended yet.

internal class RemindersView(ctx: Context, private val host: BrowseHost) : FrameLayout(ctx) {
    private val list = RecyclerView(ctx)
    private val empty: TextView
    /**
     * Recordings come first, then reminders; the adapter tells them apart with is checks.
     */
    private var items: List<Any> = emptyList()   // Recorder.Rec or Reminder
    /**
     * Storage summary line, rewritten on every refresh().
     */
    private val space = ctx.label(14f, Col.DIM, maxLines = 2)

    // Remembered so pipSpace() can pad the column.
    private var colRef: LinearLayout? = null

    /** Reserve px of extra room at the right edge, for a picture-in-picture player. */
    fun pipSpace(px: Int) {
        // Repeats the padding set in init and adds px to the right side, so calling it again with
        // 0 restores the original layout; it does nothing before init has stored the column.
        colRef?.setPadding(context.dp(48), context.dp(16), context.dp(48) + px, 0)
    }

    init {
        empty = ctx.label(17f, Col.DIM, maxLines = 4).apply { gravity = Gravity.CENTER }
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(48), ctx.dp(16), ctx.dp(48), 0) }
        col.addView(ctx.label(15f, Col.DIM, maxLines = 3).apply {
            // The hint depends on the input: on TV a long press of OK, elsewhere a touch long
            // press.
            val how = if (ctx.isTv()) "hold OK on a show in the Guide" else "press and hold a show in the Guide"
            text = "To record, or set a reminder, $how and choose ⏺ Record, ⏺ Record the series, or 🔔 Remind me. " +
                "Recordings are kept on this device; each one uses one of your IPTV plan's streams while it records."
        })
        col.addView(space, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(6) })
        list.layoutManager = LinearLayoutManager(ctx)
        // With no animator, notifyDataSetChanged() redraws rows in place without fade effects.
        list.itemAnimator = null
        list.adapter = ItemAdapter()
        // Height 0 with weight 1 lets the list fill whatever the hint and summary lines leave.
        col.addView(list, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ctx.dp(14) })
        addView(col, LayoutParams(-1, -1))
        // Added after the column, so the empty message draws over it when visible.
        addView(empty, LayoutParams(-1, -1))
        colRef = col

        // Both listeners skip work while the view is hidden; the next explicit refresh() catches
        // up. Each is held only while the view is attached.
        listenWhileAttached(Repo.meListeners) { if (isShown) refresh() }
        listenWhileAttached(Recorder.listeners) { if (isShown) refresh() }
    }

    fun refresh() {
        Recorder.dir(context)
        // Cancelled recordings are never listed.
        val recs = Recorder.list().filter { it.state != "cancelled" }
        val order = mapOf("recording" to 0, "scheduled" to 1, "done" to 2, "failed" to 3)
        // Sorted by state rank, with unknown states ranked 9 and so placed last. Scheduled items
        // are ordered by earliest start; the others by newest start, because negating flips the
        // order. For example, done recordings starting at 100 and 200 get keys -100 and -200, so
        // the one at 200 comes first.
        val sortedRecs = recs.sortedWith(compareBy({ order[it.state] ?: 9 },
            { if (it.state == "scheduled") it.start else -it.start }))
        // Keeps reminders whose end is still in the future, including ones already running.
        val reminders = Repo.reminders.filter { it.end > Fmt.nowSec() }
        items = sortedRecs + reminders

        // Only finished and in-progress recordings count toward space used. For example, 1.2 GB
        // done plus 300 MB recording gives 1.5 GB.
        val used = sortedRecs.filter { it.state == "done" || it.state == "recording" }.sumOf { it.bytes }
        space.text = "Recordings use ${Recorder.size(used)}  ·  ${Recorder.size(Recorder.freeBytes(context))} free on this device" +
            (if (Recorder.seriesRules().isNotEmpty()) "  ·  series: " + Recorder.seriesRules().joinToString(", ") { it.first } else "")

        // The empty message covers the list only when there are no rows at all.
        empty.visibility = if (this.items.isNotEmpty()) GONE else VISIBLE
        empty.text = "No recordings or reminders yet."
        list.adapter?.notifyDataSetChanged()
    }

    /** Focuses the first row's first button (or its button area), after a short delay. */
    fun focusFirst() {
        list.postDelayed({
            // The delay gives the list time to lay out its rows. If no row exists yet, nothing is
            // focused.
            val vh = list.getChildAt(0) as ViewGroup? ?: return@postDelayed
            // Index 2 is the button strip, since the row adds the thumbnail frame, then the text
            // column, then the buttons.
            val rowBtns = vh.getChildAt(2) ?: return@postDelayed
            ((rowBtns as? ViewGroup)?.getChildAt(0) ?: rowBtns).requestFocus()
        }, 60)
    }

    private inner class ItemAdapter : RecyclerView.Adapter<RowHolder>() {
        init { setHasStableIds(true) }
        override fun getItemCount() = items.size
        /**
         * The "r" and "m" prefixes keep a recording and a reminder that share an id from hashing
         * to the same stable id.
         */
        override fun getItemId(pos: Int): Long = when (val it = items[pos]) {
            is Recorder.Rec -> ("r" + it.id).hashCode().toLong()
            is Reminder -> ("m" + it.id).hashCode().toLong()
            else -> pos.toLong()
        }
        override fun onCreateViewHolder(p: ViewGroup, type: Int): RowHolder {
            val ctx = p.context
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(ctx.dp(12), ctx.dp(10), ctx.dp(12), ctx.dp(10)); background = rounded(Col.PANEL, ctx.dpf(10f))
                layoutParams = RecyclerView.LayoutParams(-1, -2).apply { bottomMargin = ctx.dp(8) }
            }
            val snap = FrameLayout(ctx)
            val logo = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            val initials = ctx.label(14f, Col.TEXT, bold = true).apply {
                gravity = Gravity.CENTER; background = rounded(Col.PANEL2, ctx.dpf(6f)) }
            snap.addView(logo, LayoutParams(-1, -1)); snap.addView(initials, LayoutParams(-1, -1))
            row.addView(snap, LinearLayout.LayoutParams(ctx.dp(56), ctx.dp(36)).apply { rightMargin = ctx.dp(14) })
            val text = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            val title = ctx.label(17f, Col.TEXT, bold = true)
            val sub = ctx.label(14f, Col.DIM, maxLines = 2)
            text.addView(title); text.addView(sub)
            row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            val btns = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(btns)
            return RowHolder(row, logo, initials, title, sub, btns)
        }

        override fun onBindViewHolder(h: RowHolder, pos: Int) {
            val ctx = h.itemView.context
            val item = items[pos]
            // Keep the existing action buttons unless the row's key (id and state) changed
            // or there are none yet; otherwise clear them and build them again.
            val actionKey = when (item) {
                is Recorder.Rec -> "${item.id}|${item.state}"
                is Reminder -> "${item.id}|${item.start <= Fmt.nowSec()}"
                else -> ""
            }
            // The key includes the recording state, or whether the reminder has started. So a
            // reminder gains its Watch button once its start time passes, and a recording's
            // buttons change from Cancel to Stop.
            val rebuild = h.btns.tag != actionKey || h.btns.childCount == 0
            if (rebuild) {
                h.btns.removeAllViews()
                h.btns.tag = actionKey
            }
            when (item) {
                is Recorder.Rec -> {
                    val ch = Repo.byId[item.ch]
                    h.title.text = when (item.state) { "recording" -> "⏺ "; "scheduled" -> "⏲ "; "failed" -> "⚠ "; else -> "" } + item.title
                    h.subtitle.text = "${Fmt.day(item.start)}  ${Fmt.range(item.start, item.end)}  ·  ${item.chName}  ·  " + when (item.state) {
                        "done" -> "recorded — ${Recorder.size(item.bytes)}"
                        "recording" -> "recording now — ${Recorder.size(item.bytes)}"
                        "scheduled" -> "set to record"
                        else -> "didn't record" } + (if (item.note.isNotEmpty()) "  ·  ${item.note}" else "")
                    // Without a Repo.byId entry, the old logo is cleared and ⏺ is shown in the
                    // initials box.
                    if (ch != null) Logos.show(ch, h.logo, h.initials) else { h.logo.setImageDrawable(null); h.initials.text = "⏺" }
                    when (item.state) {
                        "done" -> {
                            h.bindButton(rebuild, h, ctx, "▶ Play", primary = true) {
                                // The length passed is end minus start in the same units as
                                // Fmt.nowSec().
                                host.play(PlayItem("r", item.id, item.title, item.end - item.start, 0L, ""))
                            }
                            h.bindButton(rebuild, h, ctx, "Delete") { Recorder.delete(ctx, item.id); refresh() }
                        }
                        "recording" -> {
                            h.bindButton(rebuild, h, ctx, "▶ Watch live", primary = true) { host.tune(item.ch) }
                            h.bindButton(rebuild, h, ctx, "⏹ Stop") { Recorder.stopNow(ctx, item.id); refresh() }
                        }
                        "scheduled" -> h.bindButton(rebuild, h, ctx, "Cancel") { Recorder.cancel(ctx, item.id); refresh() }
                        else -> h.bindButton(rebuild, h, ctx, "Remove") { Recorder.delete(ctx, item.id); refresh() }
                    }
                }
                is Reminder -> {
                    val ch = Repo.byId[item.ch]
                    h.title.text = "🔔 " + item.title
                    h.subtitle.text = "${Fmt.day(item.start)}  ${Fmt.range(item.start, item.end)}" +
                        (if (ch != null) "  ·  ${ch.num} ${ch.name}" else "") + "  ·  reminder, set on ${item.by}"
                    if (ch != null) Logos.show(ch, h.logo, h.initials) else { h.logo.setImageDrawable(null); h.initials.text = "" }
                    // Watch is offered only once the reminder's start time has been reached.
                    if (item.start <= Fmt.nowSec()) h.bindButton(rebuild, h, ctx, "Watch", primary = true) { host.tune(item.ch) }
                    h.bindButton(rebuild, h, ctx, "Remove") {
                        // The reminder is removed by passing false to setReminder with a Prog
                        // rebuilt from the stored start, end and title. The list refreshes in the
                        // callback.
                        Repo.setReminder(item.ch, Prog(item.start, item.end, item.title, "", "", "", ""), false) { refresh() }
                    }
                }
            }
        }

        private fun RowHolder.bindButton(rebuild: Boolean, vh: RowHolder, ctx: Context, label: String, primary: Boolean = false, action: () -> Unit) {
            // Adds a button only when the strip is being rebuilt. Otherwise the existing buttons,
            // and the actions they were created with, stay as they are.
            if (rebuild) vh.btns.addView(ctx.button(label, primary) { action() }, LinearLayout.LayoutParams(-2, ctx.dp(40)).apply { rightMargin = ctx.dp(8) })
        }
    }

    private class RowHolder(v: View, val logo: ImageView, val initials: TextView,
                            val title: TextView, val subtitle: TextView, val btns: LinearLayout) : RecyclerView.ViewHolder(v)
}
