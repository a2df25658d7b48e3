package tv.bigtime.app

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONObject

// Leading request verbs of a spoken query ("put on", "let's watch", …)
internal val SEARCH_LEADING_VERB = Regex(
    "^(put on|turn on|play|watch|switch to|tune to|start|i want to watch|let'?s watch)\\b",
    RegexOption.IGNORE_CASE,
)

/**
 * The search screen: a query field whose text goes to /api/search, and rows of results that
 * tune a channel, open a movie's or show's details, or play a movie. A spoken query that starts
 * with a request verb ("put on …") acts on the best match at once.
 */
class SearchView(ctx: Context, private val host: SearchHost) : FrameLayout(ctx) {
    private val field = SetupView.field(ctx, "Channel, show, movie, team or channel number",
        InputType.TYPE_CLASS_TEXT)
    private val status = ctx.label(16f, Col.DIM, lines = 3)
    private val rows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    // Only the reply to the latest query is shown.
    private var asked = 0

    init {
        setBackgroundColor(Col.BG)
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(48), ctx.dp(16), ctx.dp(48), ctx.dp(16))
        }
        val bar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        bar.addView(field, LinearLayout.LayoutParams(0, ctx.dp(52), 1f))
        bar.addView(ctx.button("Search") { search(field.text.toString()) },
            LinearLayout.LayoutParams(-2, ctx.dp(48)).apply { leftMargin = ctx.dp(10) })
        bar.addView(ctx.button("🎤") { host.startVoice() },
            LinearLayout.LayoutParams(-2, ctx.dp(48)).apply { leftMargin = ctx.dp(10) })
        col.addView(bar, LinearLayout.LayoutParams(-1, -2))
        col.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
        col.addView(ScrollView(ctx).apply { addView(rows) }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ctx.dp(8) })
        addView(col, LayoutParams(-1, -1))
        field.onEnter { search(field.text.toString()) }
    }

    fun focusField() { field.requestFocus() }

    /** Runs [q] through /api/search; [spoken] lets a leading request verb act on the best match. */
    fun search(q: String, spoken: Boolean = false) {
        if (field.text.toString() != q) field.setText(q)
        val query = q.trim()
        if (query.isEmpty()) return
        val n = ++asked
        status.setTextColor(Col.DIM); status.text = "Searching…"
        Bg.run({ JSONObject(Proxy.get("/api/search?q=${Proxy.enc(query)}&limit=20")) }) { j, err ->
            if (n != asked) return@run
            rows.removeAllViews()
            if (j == null) { status.setTextColor(Col.LIVE); status.text = err?.message ?: "Search isn't available right now."; return@run }
            val best = j.optJSONObject("best")
            if (spoken && best != null && SEARCH_LEADING_VERB.containsMatchIn(query)) { act(best); return@run }
            show(j, query)
        }
    }

    private fun show(j: JSONObject, query: String) {
        var count = 0
        // One heading, then one row per entry.
        fun section(name: String, key: String, each: (JSONObject) -> Unit) {
            val a = j.optJSONArray(key) ?: return
            if (a.length() > 0) head(name)
            for (i in 0 until a.length()) { each(a.getJSONObject(i)); count++ }
        }
        j.optJSONObject("best")?.let { b ->
            head("Best match")
            row("★  " + b.optString("name") + b.optString("title").let { if (it.isEmpty()) "" else "  ·  $it" }) { act(b) }
        }
        section("On now and soon", "live") { o ->
            val at = if (o.optBoolean("onNow")) "Now" else Fmt.t(o.optLong("start"))
            row("$at  ·  ${o.optString("title")}  ·  ${o.optInt("n")} ${o.optString("name")}") { host.tune(o.optString("ch")) }
        }
        section("Channels", "channels") { o -> row("${o.optInt("n")}  ${o.optString("name")}") { host.tune(o.optString("id")) } }
        section("Movies", "movies") { o ->
            val line = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            line.addView(context.button(vodName(o)) { host.openDetails("m", o.optString("id")) }.apply { gravity = Gravity.CENTER_VERTICAL },
                LinearLayout.LayoutParams(0, context.dp(48), 1f))
            line.addView(context.button("▶  Play") { play(o) }, LinearLayout.LayoutParams(-2, context.dp(48)).apply { leftMargin = context.dp(10) })
            rows.addView(line, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = context.dp(6) })
        }
        section("Shows", "shows") { o -> row(vodName(o)) { host.openDetails("s", o.optString("id")) } }
        status.setTextColor(Col.DIM)
        status.text = if (count == 0) "Nothing found for “$query”." else ""
    }

    private fun vodName(o: JSONObject) = Repo.cleanTitle(o.optString("name")) + (if (o.optInt("y") > 0) "  (${o.optInt("y")})" else "")

    /** A movie plays from where it was left. */
    private fun play(o: JSONObject) {
        val id = o.optString("id")
        val p = Repo.progress["m:$id"]
        host.play(PlayItem("m", id, Repo.cleanTitle(o.optString("name")), p?.dur ?: 0L, p?.pos ?: 0L, o.optString("p")))
    }

    /** The best match: a channel tunes, a movie or show opens its details. */
    private fun act(b: JSONObject) {
        when (b.optString("type")) {
            "channel" -> host.tune(b.optString("id"))
            "movie" -> host.openDetails("m", b.optString("id"))
            "show" -> host.openDetails("s", b.optString("id"))
        }
    }

    private fun head(text: String) {
        rows.addView(context.label(15f, Col.DIM, bold = true).apply { this.text = text },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(12); bottomMargin = context.dp(6) })
    }

    private fun row(text: String, click: () -> Unit) {
        rows.addView(context.button(text, false, 16f, click).apply { gravity = Gravity.CENTER_VERTICAL },
            LinearLayout.LayoutParams(-1, context.dp(48)).apply { bottomMargin = context.dp(6) })
    }
}
