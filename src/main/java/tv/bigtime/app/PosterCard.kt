/*
 * Builds a focusable poster tile: a rounded frame that stacks the fallback name text, the artwork
 * and a progress bar, with title and subtitle lines below. The constructor fixes the tile size and
 * wires up the focus animation. set fills in the text, starts the image load or clears the
 * artwork, and shows or hides the progress bar. onFocused lets the owner react when the tile gains
 * focus.
 */
package tv.bigtime.app

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Poster tile: a fixed-size rounded frame holding the artwork, with a title
 *  and subtitle beneath and an optional progress bar along the bottom. */
@SuppressLint("ViewConstructor")
class PosterCard(ctx: Context, /** landscape 16:9 tile vs 2:3 VOD poster */
                 wide: Boolean) : LinearLayout(ctx) {
    /**
     * Wide tiles are 208×117 dp (16:9); other tiles are 112×168 dp (2:3).
     */
    val w = dp(ctx, if (wide) 208 else 112); val h = dp(ctx, if (wide) 117 else 168)
    val pic = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val title = label(ctx, 13f, Col.TEXT)
    val sub = label(ctx, 12f, Col.FAINT)
    var onFocused: (() -> Unit)? = null
    /**
     * A max of 1000 gives the 0–1 progress fraction three decimal places of resolution.
     */
    val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 1000; visibility = GONE }
    // Fixed-size frame that clips the artwork to its rounded outline.
    val frame = FrameLayout(ctx)
    /** Name painted onto the tile under the artwork — so a poster that fails to
     *  load still tells you what it is, not just a line of text beneath. */
    val alt = label(ctx, 14f, Col.DIM, bold = true, lines = 3).apply {
        gravity = Gravity.CENTER; setPadding(dp(ctx,8),0,dp(ctx,8),0) }

    init {
        orientation = VERTICAL
        isFocusable = true; isClickable = true
        clipChildren = false; clipToPadding = false

        frame.background = rounded(Col.PANEL2, dpf(ctx, 8f))
        frame.clipToOutline = true
        frame.addView(alt, FrameLayout.LayoutParams(-1, -1))
        // The artwork is added after alt so it draws on top; alt shows where no artwork loads.
        frame.addView(pic, FrameLayout.LayoutParams(-1, -1))
        frame.addView(bar, FrameLayout.LayoutParams(-1, dp(ctx,5), Gravity.BOTTOM))
        addView(frame, LayoutParams(w, h))
        // The text lines take the poster's width so tiles stay aligned.
        addView(title, LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(ctx, 6) })
        addView(sub, LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT))

        // On gaining focus, the tile scales to 110% over 140 ms, gets a 3 dp focus-coloured ring
        // drawn over the frame, and takes 8 dp of elevation so it sits above its neighbours.
        // Losing focus reverses all three. onFocused runs only on gain.
        setOnFocusChangeListener { _, f ->
            animate().scaleX(if (f) 1.1f else 1f).scaleY(if (f) 1.1f else 1f).setDuration(140).start()
            frame.foreground = if (f) rounded(0, dpf(ctx, 8f), dp(ctx, 3), Col.FOCUS) else null
            elevation = if (f) dpf(ctx, 8f) else 0f
            if (f) onFocused?.invoke()
        }
    }

    fun set(name: String, subText: String, img: String, progress: Float = -1f) {
        title.text = Repo.cleanTitle(name)
        sub.text = subText
        alt.text = Repo.cleanTitle(name)
        // Wide tiles (208 dp > 200 dp) request 480 px images and portrait tiles 300 px. With no
        // image, the drawable and tag are cleared so no earlier artwork remains.
        if (img.isNotEmpty()) Images.load(Proxy.imgUrl(img), this.pic, if (w > dp(context, 200)) 480 else 300)
        else { pic.setImageDrawable(null); pic.tag = null }
        // A negative progress hides the bar; 0.25, for example, sets it to 250 of 1000.
        if (progress >= 0) { bar.visibility = VISIBLE; bar.progress = (progress * 1000).toInt() }
        else bar.visibility = GONE
    }
}
