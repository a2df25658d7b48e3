/*
 * Shows a paged poster grid of every movie (kind "m") or every show, loaded from a list endpoint
 * 150 items at a time, with sort buttons that restart paging. open() loads the first page only
 * when nothing is loaded yet. reload() bumps the generation counter, clears the list and calls
 * more(true). more() fetches the next page in the background, drops answers from an older
 * generation, then appends and notifies the adapter. The scroll listener asks for more near the
 * end, and the adapter binds items to poster cards and forwards clicks to the host.
 */
package tv.bigtime.app

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/** Full library browse (remote-friendly infinite grid) for the VOD tabs. */
class LibraryView(ctx: Context, private val kind: String, private val host: VodHost) : FrameLayout(ctx) {
    private val title = ctx.label(24f, Col.TEXT, true)
    private val grid = RecyclerView(ctx)
    private val items = ArrayList<VodItem>()
    /**
     * Item count reported by the server; more() stops once items.size reaches it.
     */
    private var total = 0
    /**
     * Allows only one page request in flight at a time.
     */
    private var loading = false
    /**
     * Generation counter that reload() increments, so that late answers for an earlier sort are
     * ignored.
     */
    private var gen = 0
    private var sort = "recent"
    /**
     * Sort key sent to the server, paired with its button label; marks() matches these to sortRow
     * children by index, so the order must stay the same.
     */
    private val sorts = listOf("recent" to "Newest added", "name" to "A–Z", "year" to "Year", "rating" to "Rating")
    private val sortRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    private val span: Int

    init {
        setBackgroundColor(Col.BG); isClickable = true
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(ctx.dp(44), ctx.dp(20), ctx.dp(44), 0) }
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Tapping the sort that is already active does nothing; any other sort relabels the
        // buttons and reloads from offset 0.
        for ((s, n) in sorts) sortRow.addView(ctx.button(n, sort == s) { if (sort != s) { sort = s; marks(); reload() } }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ctx.dp(42)).apply { leftMargin = ctx.dp(10) })
        head.addView(sortRow)
        // The close button appears only on non-TV devices, and it does nothing unless the parent
        // is a VodBrowseView.
        if (!isTv(ctx)) head.addView(ctx.button("✕ Close") { (parent as? VodBrowseView)?.closeLibrary() }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ctx.dp(42)).apply { leftMargin = ctx.dp(16) })
        col.addView(head, LinearLayout.LayoutParams(-1, -2))

        // The 88dp subtracted covers the two 44dp side paddings; for example, 1920px at one pixel
        // per dp gives (1920-88)/144 = 12 columns, and never fewer than 3.
        span = maxOf(3, (resources.displayMetrics.widthPixels - ctx.dp(88)) / ctx.dp(144))
        grid.layoutManager = GridLayoutManager(ctx, span); grid.itemAnimator = null
        grid.clipToPadding = false; grid.clipChildren = false
        grid.setPadding(ctx.dp(6), ctx.dp(14), 0, ctx.dp(40))
        grid.setItemViewCacheSize(30)
        grid.adapter = Adapter()
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                val lm = r.layoutManager as GridLayoutManager
                // Prefetches once the last visible cell is within five rows of the end; with span
                // 12 and 150 items, this triggers past position 90.
                if (lm.findLastVisibleItemPosition() > items.size - span * 5) more()
            }
        })
        col.addView(grid, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ctx.dp(6) })
        addView(col, LayoutParams(-1, -1))
    }

    private fun marks() { for (i in 0 until sortRow.childCount) (sortRow.getChildAt(i) as TextView).text = (if (sorts[i].first == sort) "● " else "") + sorts[i].second }
    private fun name() = if (kind == "m") "All movies" else "All TV shows"

    /**
     * An existing list is kept, and only focus is restored after layout.
     */
    fun open() { marks(); if (items.isEmpty()) reload() else grid.post { focusGrid() } }

    /**
     * loading is cleared so the new first request isn't blocked by an old one, whose answer the
     * gen check discards.
     */
    private fun reload() { gen++; items.clear(); total = 0; loading = false; grid.adapter?.notifyDataSetChanged(); title.text = name() + "   …"; more(true) }

    /**
     * Falls back to the first sort button when no grid cell is laid out, as with an empty list.
     */
    private fun focusGrid() { val lm = grid.layoutManager as GridLayoutManager; (lm.findViewByPosition(lm.findFirstVisibleItemPosition().coerceAtLeast(0)) ?: sortRow.getChildAt(0))?.requestFocus() }

    private fun more(first: Boolean = false) {
        // A first load skips the total check because reload() has just set total to 0.
        if (loading || (!first && items.size >= total)) return; loading = true
        // The generation is captured for the staleness check, and offset continues from the items
        // already held.
        val g = gen; val path = "/api/" + (if (kind == "m") "movies" else "shows") + "/list?sort=$sort&offset=${items.size}&limit=150"
        Bg.run({ val j = JSONObject(Proxy.get(path)); Pair(j.optInt("total"), Repo.vodItems(kind, j.getJSONArray("items"))) }) { r, e ->
            if (g != gen) return@run
            loading = false
            // A null result is treated as failure and shown in the title.
            if (r == null) { title.text = name() + "   — couldn't load: ${e?.message ?: ""}"; return@run }
            // start is taken before addAll so the insert notification covers exactly the new
            // range.
            val start = items.size; total = r.first; items.addAll(r.second)
            title.text = name() + "   " + "%,d".format(total)
            grid.adapter?.notifyItemRangeInserted(start, r.second.size)
            // After the first page the grid scrolls to the top, and on TV focus follows 80ms
            // later, once cells exist.
            if (first) grid.post { grid.scrollToPosition(0); if (isTv(context)) grid.postDelayed({ focusGrid() }, 80) }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(PosterCard(p.context, false).apply { layoutParams = RecyclerView.LayoutParams(-2, -2).apply { bottomMargin = p.context.dp(16) } })
        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = items[pos]
            // Year or rating is left out when zero; 2010 and 7.84 give "2010  ·  ★ 7.8", and both
            // zero give an empty subtitle.
            h.card.set(item.name, listOfNotNull(if (item.year > 0) "${item.year}" else null, if (item.rating > 0) "★ ${"%.1f".format(item.rating)}" else null).joinToString("  ·  "), item.poster)
            // The listener is set again on every bind so that a recycled card opens its current
            // item.
            h.card.setOnClickListener { host.openDetails(item.kind, item.id) }
        }
    }
    private inner class VH(val card: PosterCard) : RecyclerView.ViewHolder(card)
}
