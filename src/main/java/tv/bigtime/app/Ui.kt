/*
 * Builds views in code for the app's design system, on phones and TVs. Every surface is a rounded
 * GradientDrawable, and focus, press and select are shown by swapping colours through a
 * StateListDrawable. button layers on top of label and states, and it changes its look depending
 * on isTv. The rest are small context helpers: unit conversion, the logo, Enter-key handling with
 * debounce, the version string, and a listener kept only while its view is attached.
 */
package tv.bigtime.app

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Design primitives: every control is a rounded GradientDrawable;
 * focus = inverted colors (see Col).
 */

internal val RX_UI_COUNTRY = Regex("^[A-Za-z]{2,3}\\s*[:|\\-]\\s*")

/**
 * Matches standalone quality tags in any letter case.
 */
internal val RX_UI_QUALITY = Regex("\\b(HD|FHD|UHD|4K|SD)\\b", RegexOption.IGNORE_CASE)

/**
 * Matches runs of whitespace.
 */
internal val RX_UI_SPACES = Regex("\\s+")

/** The brand's wide logo, with the day variant in light mode. */
fun Context.brandLogo() = ImageView(this).apply {
    // Col.light selects the day logo variant.
    setImageResource(if (Col.light) R.drawable.logo_wide_day else R.drawable.logo_wide)
    adjustViewBounds = true
    scaleType = ImageView.ScaleType.FIT_CENTER
    contentDescription = "BigTime TV"
}

/** dp → px. */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
/**
 * Unlike dp, the value is not rounded, for fractional sizes such as corner radii.
 */
fun Context.dpf(v: Float): Float = v * resources.displayMetrics.density

/** A TV if it declares leanback or has no touchscreen. */
fun Context.isTv(): Boolean {
    // A device without a touchscreen counts as a TV even without the leanback feature.
    val pm = packageManager
    return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}

/**
 * The stroke is applied only when strokeW is positive, so the default draws an unbordered fill.
 */
fun rounded(color: Int, radius: Float, strokeW: Int = 0, strokeColor: Int = 0) =
    GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
        if (strokeW > 0) setStroke(strokeW, strokeColor)
    }

/** Rounded rect that inverts on focus/press/select — the app's focus language. */
fun states(normal: Int, focused: Int, radius: Float, selected: Int = normal) =
    StateListDrawable().apply {
        // Quick cross-fade between states.
        setEnterFadeDuration(120)
        setExitFadeDuration(120)
        // StateListDrawable uses the first state that matches, so focus wins over press and press
        // over select; the empty state set must stay last as the catch-all.
        addState(intArrayOf(android.R.attr.state_focused), rounded(focused, radius))
        addState(intArrayOf(android.R.attr.state_pressed), rounded(focused, radius))
        addState(intArrayOf(android.R.attr.state_selected), rounded(selected, radius))
        addState(intArrayOf(), rounded(normal, radius))
    }

/**
 * The size is in sp, because TextView.textSize takes scaled pixels. maxLines and max are other
 * names for lines.
 */
fun Context.label(sizeSp: Float, color: Int = Col.TEXT, bold: Boolean = false, lines: Int = 1, maxLines: Int = lines, max: Int = maxLines) =
    TextView(this).apply {
        textSize = sizeSp
        setTextColor(color)
        typeface = if (bold) Typeface.create("sans-serif-medium", Typeface.BOLD)
                   else Typeface.create("sans-serif", Typeface.NORMAL)
        // A single line also sets isSingleLine, so long text is cut with an end ellipsis instead
        // of wrapping.
        if (max == 1) { this.maxLines = 1; isSingleLine = true } else this.maxLines = max
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
    }

/** A pill button: rounded background, inverts on focus, handles press. */
fun Context.button(text: String, primaryAsked: Boolean = false, sizeSp: Float = 16f, click: () -> Unit) =
    label(sizeSp, if (primaryAsked && !isTv()) Col.FOCUS_TEXT else Col.TEXT, bold = true).apply {
        this.text = text
        isFocusable = true
        isClickable = true
        gravity = Gravity.CENTER
        setPadding(dp(20), 0, dp(20), 0)
        // Primary styling applies only on non-TV devices; on a TV, primaryAsked is ignored and the
        // button looks like the others.
        val primary = primaryAsked && !isTv()
        // Touch: the focus colour is the *resting* colour here — a loud button.
        background = states(if (primary) Col.FOCUS else Col.PANEL3,
                            if (primary) -1 else Col.FOCUS, dpf(10f))
        // Text colour is switched by hand, because the background drawable only changes the
        // surface colour.
        if (!primary) {
            setOnFocusChangeListener { v, f -> (v as TextView).setTextColor(if (f) Col.FOCUS_TEXT else Col.TEXT) }
        } else {
            // Primary is already focus-coloured; signal focus with the inverted
            // surface + text and a gentle scale.
            setOnFocusChangeListener { v, f ->
                val tv = v as TextView
                // Focused primary buttons turn white (-1 as ARGB) with focus-coloured text and
                // grow by 6%.
                tv.setTextColor(if (f) Col.FOCUS else Col.FOCUS_TEXT)
                tv.animate().scaleX(if (f) 1.06f else 1f).scaleY(if (f) 1.06f else 1f).setDuration(120).start()
            }
        }
        setOnClickListener { click() }
    }

/**
 * Enter / IME action: ignores key events other than key-down and
 * debounces repeats within 400 ms.
 */
fun TextView.onEnter(action: () -> Unit) {
    // Each listener keeps its own last-fire time in this captured variable.
    var last = 0L
    setOnEditorActionListener { _, _, event ->
        if (event != null && event.action != KeyEvent.ACTION_DOWN) return@setOnEditorActionListener true
        // uptimeMillis is used because it does not jump when the wall clock is changed.
        val now = SystemClock.uptimeMillis()
        if (now - last > 400) {
            last = now
            // Run after the current event has been handled.
            post { action() }
        }
        // Returning true consumes every event, including those ignored by the debounce.
        true
    }
}

/** Keeps [l] in the shared [list] while this view is attached to a window, so a view whose
 *  activity is gone (closed or recreated) leaves no listener behind. */
fun View.listenWhileAttached(list: MutableList<() -> Unit>, l: () -> Unit) =
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) { list.add(l) }
        override fun onViewDetachedFromWindow(v: View) { list.remove(l) }
    })

/** e.g. "v2.0 (build 5)". */
fun Context.appVersion(): String = try {
    val pi = packageManager.getPackageInfo(packageName, 0)
    // From SDK 28, longVersionCode is read and the deprecated int versionCode is used only below
    // that.
    val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    "v${pi.versionName ?: "?"} (build $code)"
} catch (_: Exception) { "version unknown" }

// Plain forms of the helpers above, for callers that pass the Context (or the field) first. Each
// JvmName keeps one apart from its extension, which has the same JVM signature.
@JvmName("dpOf") fun dp(ctx: Context, v: Int): Int = ctx.dp(v)
@JvmName("dpfOf") fun dpf(ctx: Context, v: Float): Float = ctx.dpf(v)
@JvmName("isTvOf") fun isTv(ctx: Context): Boolean = ctx.isTv()
@JvmName("brandLogoOf") fun brandLogo(ctx: Context) = ctx.brandLogo()
@JvmName("appVersionOf") fun appVersion(ctx: Context): String = ctx.appVersion()
@JvmName("labelOf") fun label(ctx: Context, sizeSp: Float, color: Int = Col.TEXT, bold: Boolean = false, lines: Int = 1,
                              maxLines: Int = lines) = ctx.label(sizeSp, color, bold, maxLines)
@JvmName("buttonOf") fun button(ctx: Context, text: String, primary: Boolean = false, sizeSp: Float = 16f, click: () -> Unit) =
    ctx.button(text, primary, sizeSp, click)
@JvmName("onEnterOf") fun onEnter(v: TextView, action: () -> Unit) = v.onEnter(action)
