/*
 * The channel chooser MultiView lays over its tiles: a centred panel listing the loaded channels
 * by number, with focus on the tile's current channel. OK (or a tap) hands the tile index and the
 * channel id to chosen and hides the panel; Back hides it and gives focus back to the tile. While
 * it shows, focus stays inside it.
 */
package tv.bigtime.app

import android.annotation.SuppressLint
import android.content.Context
import android.view.FocusFinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ChannelPicker(ctx: Context, private val chosen: (tile: Int, chId: String) -> Unit) : FrameLayout(ctx) {
    private var tile = 0
    private var current: String? = null
    private var list: List<Channel> = emptyList()
    private val title = ctx.label(20f, Col.TEXT, bold = true)
    private val rv = RecyclerView(ctx)

    init {
        setBackgroundColor(Col.bg(230))
        isClickable = true  // eat taps so they don't reach the tiles
        // Focusable itself only when there is no row, so Back still reaches it.
        isFocusable = true; descendantFocusability = FOCUS_AFTER_DESCENDANTS
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(18), ctx.dp(16), ctx.dp(18), ctx.dp(16))
            background = rounded(Col.PANEL, ctx.dpf(14f), ctx.dp(2), Col.FOCUS)
        }
        panel.addView(title, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ctx.dp(8) })
        rv.layoutManager = LinearLayoutManager(ctx)
        rv.adapter = Rows()
        rv.itemAnimator = null
        panel.addView(rv, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(panel, LayoutParams(ctx.dp(460), -1, Gravity.CENTER).apply {
            topMargin = ctx.dp(40); bottomMargin = ctx.dp(40)
        })
    }

    /** Show the channels for a tile; its current channel (if any) is marked and focused. */
    @SuppressLint("NotifyDataSetChanged")
    fun open(tile: Int, currentId: String?) {
        this.tile = tile; current = currentId
        list = Repo.list(Repo.FILTER_ALL)
        title.text = if (list.isEmpty()) "No channels loaded" else "Channel for screen ${tile + 1}"
        rv.adapter?.notifyDataSetChanged()
        visibility = View.VISIBLE
        val pos = list.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(pos, context.dp(120))
        requestFocus()
        focusRow(pos, 10)
    }

    /** Focus the row at pos once it is laid out, retrying a few frames. */
    private fun focusRow(pos: Int, tries: Int) {
        rv.postDelayed({
            if (rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() == true) return@postDelayed
            if (tries > 0) focusRow(pos, tries - 1) else rv.getChildAt(0)?.requestFocus()
        }, 16)
    }

    private fun pick(id: String) {
        visibility = View.GONE
        chosen(tile, id)
    }

    // Back closes the picker and returns focus to the tile.
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.keyCode == KeyEvent.KEYCODE_BACK) {
            if (e.action == KeyEvent.ACTION_DOWN) {
                visibility = View.GONE
                (parent as? MultiView)?.refocus(tile)
            }
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    // Arrow keys never leave the panel for the tiles behind it.
    override fun focusSearch(focused: View?, dir: Int): View? =
        FocusFinder.getInstance().findNextFocus(this, focused, dir) ?: focused

    private inner class Rows : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = list.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val ctx = p.context
            val v = ctx.label(17f, Col.TEXT).apply {
                isFocusable = true; isClickable = true
                setPadding(ctx.dp(14), 0, ctx.dp(14), 0)
                background = states(Col.PANEL, Col.FOCUS, ctx.dpf(8f))
                layoutParams = RecyclerView.LayoutParams(-1, ctx.dp(48))
                onFocusChangeListener = View.OnFocusChangeListener { v, f ->
                    (v as TextView).setTextColor(if (f) Col.FOCUS_TEXT else Col.TEXT)
                }
            }
            return object : RecyclerView.ViewHolder(v) {}.also { h ->
                v.setOnClickListener { list.getOrNull(h.bindingAdapterPosition)?.let { pick(it.id) } }
            }
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val c = list[pos]
            (h.itemView as TextView).text = (if (c.id == current) "● " else "") + "${c.num}   ${c.name}"
        }
    }
}
