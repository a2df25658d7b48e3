/*
 * Shows a full-screen weather panel with current conditions and a daily forecast. open() makes the
 * panel visible, shows a loading line, then hands Weather.refresh(force = true) to Bg.run and
 * rebuilds the single content column from the callback's result. If no result comes back, it shows
 * the error text with buttons to set a ZIP code or close. Otherwise it adds a header, a
 * current-conditions row, a sideways-scrolling strip of day cards, a source line and a Close
 * button. The owner supplies close and openSettings; Back or Escape also calls close.
 */
package tv.bigtime.app

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView

class WeatherView(
    ctx: Context,
    private val close: () -> Unit,
    private val openSettings: () -> Unit,
) : android.widget.FrameLayout(ctx) {

    /**
     * The only content container. It is emptied both when open() starts and when the result
     * arrives, so each call rebuilds it from scratch.
     */
    private val col = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 48), dp(ctx, 32), dp(ctx, 48), dp(ctx, 32))
    }

    init {
        setBackgroundColor(Col.bg(244))
        // Being clickable stops touches from passing through to views underneath, and being
        // focusable lets the key listener below receive events.
        isClickable = true; isFocusable = true
        // ScrollView accepts a single child, which is why all rows go into col and not straight
        // into the ScrollView.
        addView(ScrollView(ctx).apply { addView(col) },
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
        // Only ACTION_DOWN is acted on, so a single press calls close once and not again on
        // key-up. Returning true consumes the key.
        setOnKeyListener { _, k, e ->
            if (e.action == KeyEvent.ACTION_DOWN && (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE)) {
                close(); true
            } else false
        }
    }

    fun open() {
        visibility = VISIBLE
        col.removeAllViews()
        col.addView(label(context, 18f, Col.DIM).apply { text = "Loading the weather…" })

        // The callback gets the result and an error. A null result takes the failure branch, where
        // the error itself may also be null.
        Bg.run({ Weather.refresh(force = true) }) { now, err ->
            col.removeAllViews()
            if (now == null) {
                col.addView(label(context, 18f, Col.TEXT, maxLines = 4).apply {
                    // When err has no message, or err is null, the fixed fallback sentence is
                    // shown instead.
                    text = err?.message ?: "Weather isn't available right now."
                })
                // close() runs before openSettings(), so this panel is dismissed before the
                // settings screen opens.
                col.addView(button(context, "Set my ZIP code", primary = true) { close(); openSettings() },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 48)).apply {
                        topMargin = dp(context, 18) })
                col.addView(button(context, "Close") { close() },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 48)).apply {
                        topMargin = dp(context, 10) })
                // Children here are the message label (index 0), the ZIP button (1) and Close (2),
                // so focus lands on the ZIP button for remote navigation.
                col.getChildAt(1).requestFocus()
                // Leaves only the callback lambda and skips building the forecast layout.
                return@run
            }
            col.addView(label(context, 16f, Col.DIM).apply {
                // The millisecond timestamp is divided by 1000 before it goes to Fmt.t.
                text = "Weather · ${now.place} · updated ${Fmt.t(now.at / 1000)}"
            })

            // Current conditions
            col.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(label(context, 64f, Col.TEXT).apply { text = Weather.icon(now.text) })
                addView(label(context, 64f, Col.TEXT, bold = true).apply { text = "${now.temp}°" },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(context, 18) })
                // A zero width with weight 1 gives the text whatever width the icon and
                // temperature leave, and it wraps to two lines.
                addView(label(context, 22f, Col.TEXT, maxLines = 2).apply { text = now.text },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        leftMargin = dp(context, 24) })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 10) })
            col.addView(label(context, 17f, Col.DIM, maxLines = 3).apply { text = now.detail },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 8) })

            // Daily forecast
            col.addView(label(context, 20f, Col.TEXT, bold = true).apply { text = "7-day outlook" },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 26) })

            val days = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            for (d in now.days) {
                days.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(dp(context, 10), dp(context, 14), dp(context, 10), dp(context, 14))
                    background = rounded(Col.PANEL2, dpf(context, 12f))
                    addView(label(context, 16f, Col.TEXT, bold = true).apply { text = d.name
                        gravity = Gravity.CENTER })
                    addView(label(context, 34f, Col.TEXT).apply { text = Weather.icon(d.text)
                        gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 6) })
                    // hi and lo are optional, and listOfNotNull drops the missing ones. For
                    // example, 72 and 55 give "72° / 55°", only lo = 55 gives "55°", and neither
                    // gives an empty label.
                    addView(label(context, 18f, Col.TEXT, bold = true).apply { text = listOfNotNull(
                        d.hi?.let { "$it°" }, d.lo?.let { "$it°" }).joinToString(" / ")
                        gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 6) })
                    addView(label(context, 13f, Col.DIM, maxLines = 2).apply { text = d.text
                        gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(dp(context, 120), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = dp(context, 4) })
                    // The rain row appears only for a known chance above zero. Null or 0 adds
                    // nothing, so card heights can differ.
                    if (d.rain != null && d.rain > 0) {
                        addView(label(context, 13f, Col.DIM).apply { text = "💧 ${d.rain}%"
                            gravity = Gravity.CENTER })
                    }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(context, 10) })
            }
            // Lets the strip of day cards run wider than the screen. The scrollbar is hidden.
            col.addView(HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                addView(days)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 12) })

            col.addView(label(context, 13f, Col.FAINT).apply {
                text = "Source: US National Weather Service"
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 16) })

            col.addView(button(context, "Close", primary = true) { close() },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 48)).apply {
                    topMargin = dp(context, 16) })
            // The Close button was added last, so it is the last child and receives initial focus.
            col.getChildAt(col.childCount - 1).requestFocus()
        }
    }
}
