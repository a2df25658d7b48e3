/*
 * Keeps D-pad focus inside the top showing layer by watching focus and layout changes on the root
 * view, then checking after a short delay. Each check leaves usable focus alone and records it as
 * the layer's last good view. Otherwise it moves focus to that last view, or runs the layer's
 * start hook and then picks the first good focusable. Pending checks are removed and re-posted on
 * the root, so only the latest event in a burst runs. Every rescue is logged and passed to
 * onRescue.
 */
package tv.bigtime.app

import android.app.Activity
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/*
 * Collapses runs of whitespace when describe shortens view labels.
 */
internal val RX_LABEL_SPACES = Regex("\\s+")

/** Keeps the D-pad cursor inside whichever layer (screen or modal) is on top.
 *  When focus lands somewhere the viewer cannot reach, it is moved back to
 *  the last good view of that layer, or to its first focusable; if the layer
 *  has a [Layer.start] hook, that is run first when nothing can be restored. */
class FocusGuard(private val act: Activity, private val root: ViewGroup) {

    /** A screen or modal that can own the cursor. [extras] are views drawn
     *  outside [view] that still count as part of the layer, as long as they
     *  are visible. */
    class Layer(
        val name: String,
        val view: View,
        val showing: () -> Boolean = { view.visibility == View.VISIBLE && view.isShown },
        val extras: () -> List<View> = { emptyList() },
        val start: () -> Unit = {}, // open this layer — used iff it has nothing to focus
    )

    /** Where the cursor was last inside each layer, keyed by layer name. */
    private val last = HashMap<String, View>()
    /** The layers in priority order; the first one showing is the top. */
    var layers: List<Layer> = emptyList()
    /**
     * Priority comes from list order. A showing lambda that throws counts as not showing, so it
     * never blocks lower layers.
     */
    fun top(): Layer? = layers.firstOrNull {
        try { it.showing() } catch (_: Exception) { false }
    }
    /** Called with a human-readable account of each rescue. */
    var onRescue: ((String) -> Unit)? = null

    /**
     * This runnable is shared by pressed() and the focus listener, so either one posting it
     * replaces the other's pending run.
     */
    private val check = Runnable { run("press") }
    private val layerCheck = Runnable { run("screen change") }
    /**
     * The listeners are attached on a later message-loop pass, not during construction.
     */
    init { root.post { listen() } }

    /** Schedules a check shortly after a key press. */
    fun pressed() {
        // Each press pushes the check back, so a burst of presses 100 ms apart is checked once,
        // 500 ms after the last press.
        root.removeCallbacks(check)
        root.postDelayed(check, 500)
    }

    private fun listen() {
        // Focus changes are not checked at once: a check is scheduled and
        // replaced by any later change, so transient focus moves settle first.
        root.viewTreeObserver.addOnGlobalFocusChangeListener { _, f ->
            if (root.isInTouchMode) return@addOnGlobalFocusChangeListener
            val l = top() ?: return@addOnGlobalFocusChangeListener
            // Good focus is remembered and nothing new is scheduled. A check already pending still
            // runs, but it finds focus good and returns.
            if (f != null && good(f, l)) { last[l.name] = f; return@addOnGlobalFocusChangeListener }
            // Focus on some other view waits longer than no focus or focus on the root.
            if (f != null && f !== root) { root.removeCallbacks(check); root.postDelayed(check, 450) } else { root.removeCallbacks(check); root.postDelayed(check, 150) }
        }
        root.viewTreeObserver.addOnGlobalLayoutListener {
            // A change of top layer gets its own check.
            val topName = top()?.name
            // lastTop starts null, so the first layout that finds a showing layer posts a check.
            // If no layer is showing, a check is still posted, but run() returns early.
            if (topName != lastTop) {
                lastTop = topName
                root.removeCallbacks(layerCheck)
                root.postDelayed(layerCheck, 180)
            }
        }
    }
    private var lastTop: String? = null

    // -------------------------------------------------------------------

    fun inside(v: View, l: Layer): Boolean {
        // An extra counts only while its own visibility is VISIBLE. Its ancestors are not checked
        // here.
        for (extra in l.extras()) if (extra.visibility == View.VISIBLE && within(v, extra)) return true
        return within(v, l.view)
    }
    /** A plain ancestor walk: whether [anc] is [v] or one of its ancestors. */
    private fun within(v: View, anc: View): Boolean {
        var x: View? = v
        // The walk ends at the first parent that is not a View, the top of the hierarchy.
        while (x != null) { if (x === anc) return true; x = x.parent as? View }
        return false
    }

    /**
     * Scratch rect, overwritten by every call to good.
     */
    private val r = Rect()

    fun good(v: View?, l: Layer): Boolean {
        if (v == null) return false
        if (!v.isAttachedToWindow || !v.isShown || !v.isFocusable || !v.isEnabled) return false
        if (!v.getGlobalVisibleRect(r)) return false           // off-screen
        // A 3×200 view fails here even if it is focusable and on screen.
        if (r.width() < 4 || r.height() < 4) return false      // too small
        return inside(v, l)
    }

    fun run(why: String) {
        if (root.isInTouchMode) return
        val l = top() ?: return
        val f = act.currentFocus
        // The !! cannot fail, because good returns false for null.
        if (good(f, l)) { last[l.name] = f!!; return }          // all is well

        // Nothing in the layer can take the cursor, so leave it where it is.
        fun targets() = focusables(l)
        // If there are no targets, the method returns before any reason is logged or onRescue is
        // called.
        if (targets().isEmpty()) return

        val reason = when {
            f == null      -> "nothing had the cursor"
            // Null focus is tested first. Outside the layer comes next. Any other failure means
            // the view is inside the layer but hidden, off screen, disabled or too small.
            !inside(f, l)  -> "the cursor was behind the ${l.name} (on ${describe(f)})"
            else           -> "the cursor was on ${describe(f)}, which is hidden or off the screen"
        }
        // Prefer the last good view of this layer; only if that fails run the
        // layer's `start` and then fall back to its first focusable.
        var target = last[l.name]?.takeIf { good(it, l) && it.requestFocus() }
        if (target == null) {
            // Errors from start are ignored. If start itself puts focus somewhere good, firstIn is
            // skipped.
            try { l.start() } catch (_: Exception) {}
            // firstIn searches only the layer's own view, not its extras. It can return null even
            // though targets were found, and the rescue is still reported.
            if (!good(act.currentFocus, l)) target = firstIn(l)?.also { it.requestFocus() }
        }
        val landed = act.currentFocus
        val what = "${l.name}: $reason ($why) → back to ${describe(landed)}"
        Log.w("BTFocus", "RESCUE $what")
        onRescue?.invoke(what)
        // A landed view is remembered only if it passes good, so a failed rescue never becomes the
        // last good view.
        if (landed != null && good(landed, l)) last[l.name] = landed
    }

    /** The first focusable inside the layer's own view that passes [good]. */
    fun firstIn(l: Layer): View? {
        val buf = ArrayList<View>()
        focusables(l.view, buf)
        // The buffer is in depth-first pre-order, so a focusable parent comes before its children,
        // and earlier children come first.
        return buf.firstOrNull { good(it, l) }
    }
    /** Every focusable in the layer and its visible extras that passes [good]. */
    fun focusables(l: Layer): List<View> {
        val buf = ArrayList<View>()
        focusables(l.view, buf)
        for (extra in l.extras()) if (extra.visibility == View.VISIBLE) focusables(extra, buf)
        // Filtering with good also enforces the inside test, size, enabled state and attachment.
        return buf.filter { good(it, l) }
    }
    private fun focusables(v: View, out: ArrayList<View>) {
        // Views that are not VISIBLE are skipped along with their whole subtree.
        if (v.visibility != View.VISIBLE) return
        if (v.isFocusable) out.add(v)
        // A group that blocks descendants can itself be added, but its children are never
        // searched.
        if (v is ViewGroup && v.descendantFocusability != ViewGroup.FOCUS_BLOCK_DESCENDANTS)
            for (i in 0 until v.childCount) focusables(v.getChildAt(i), out)
    }

    companion object {
        /** A short label for a view: its content description, its text, or
         *  the first text inside it, falling back to the class name, plus
         *  its position on screen. */
        fun describe(v: View?): String {
            if (v == null) return "nothing"
            // The label comes from the content description first, then the view's own text, then
            // the first non-blank text among its visible children.
            val d = v.contentDescription?.toString().orEmpty().ifEmpty {
                (v as? TextView)?.text?.toString().orEmpty()
                    .ifEmpty { firstText(v) }
            }.replace(RX_LABEL_SPACES, " ").trim().take(60)
            val loc = IntArray(2); v.getLocationOnScreen(loc)
            val pos = "@${loc[0]},${loc[1]}"
            // A view described "  Play\n now " at screen point 120,340 gives ‘Play now’ @120,340.
            // With no text at all, the class name is used.
            return (if (d.isNotEmpty()) "‘$d’" else v.javaClass.simpleName) + " $pos"
        }
        /**
         * Depth-first search over visible children that returns the first non-blank TextView text,
         * or an empty string.
         */
        private fun firstText(v: View): String = when (v) {
            is TextView -> v.text?.toString().orEmpty()
            is ViewGroup -> (0 until v.childCount).mapNotNull { v.getChildAt(it).takeIf { c -> c.visibility == View.VISIBLE } }
                .asSequence().map(::firstText).firstOrNull { it.isNotBlank() }.orEmpty()
            else -> ""
        }
        /**
         * Uptime milliseconds from SystemClock.
         */
        fun now() = SystemClock.uptimeMillis()
    }
}
