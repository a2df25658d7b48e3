package tv.bigtime.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

/** Test helpers: the stand-ins up, the visible texts of a view tree, and waiting on the app's threads. */
object Harness {
    fun stubs(): Stubs = Stubs.start()

    /** Texts of the shown TextViews (buttons included) under v, in layout order. */
    fun texts(v: View): List<String> {
        if (!v.isShown) return emptyList()
        if (v is TextView) return listOf(v.text.toString())
        if (v !is ViewGroup) return emptyList()
        return (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    }

    /** Runs the main looper until cond holds (the app's workers post their results there). */
    fun until(secs: Int = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + secs * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The first shown view under v whose text is t. */
    fun find(v: View, t: String): TextView? {
        if (!v.isShown) return null
        if (v is TextView && v.text.toString() == t) return v
        if (v !is ViewGroup) return null
        for (i in 0 until v.childCount) find(v.getChildAt(i), t)?.let { return it }
        return null
    }

    /** Clicks the shown button (a clickable text) t under v, as a user does. */
    fun press(v: View, t: String) {
        fun all(x: View): List<TextView> = if (!x.isShown) emptyList() else if (x is TextView) listOf(x)
            else if (x is ViewGroup) (0 until x.childCount).flatMap { all(x.getChildAt(it)) } else emptyList()
        checkNotNull(all(v).firstOrNull { it.isClickable && it.text.toString() == t }) { "no button $t in ${texts(v)}" }.performClick()
    }

    /** Types text into the shown field whose hint is h. */
    fun type(v: View, h: String, text: String) {
        fun all(x: View): List<View> = if (!x.isShown) emptyList() else if (x is ViewGroup) (0 until x.childCount).flatMap { all(x.getChildAt(it)) } else listOf(x)
        checkNotNull(all(v).firstOrNull { it is android.widget.EditText && it.hint?.toString() == h } as? TextView) { "no field $h" }.text = text
    }

    /** Moves the main looper's clock on by ms, running what falls due (the app's delayed steps). */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** MainActivity past its gates: signed in, the Xtream login stored under the blank
     *  prefs key Engine reads, [arrange] done, then its private setup() called until the tab row shows. */
    internal fun mainScreens(email: String, password: String, arrange: () -> Unit = {}): MainActivity {
        val act = AppRun.start()
        var me: Me? = null
        Bg.run({ Cloud.login(email, password) }) { m, _ -> me = m }
        until { me != null }
        Proxy.prefs.edit().putString("", "xtream").putString("iptvServer", Stubs.iptvUrl).commit()
        arrange()
        call(act, "setup", null, false)
        until(60) { find(act.window.decorView, "Settings") != null }
        return act
    }

    /** Calls MainActivity's private step [name]. */
    internal fun call(act: MainActivity, name: String, vararg a: Any?): Any? = MainActivity::class.java.declaredMethods
        .first { it.name == name && it.parameterCount == a.size }.apply { isAccessible = true }.invoke(act, *a)

    /** The shown views under v, v first, in layout order. */
    fun views(v: View): List<View> = if (!v.isShown) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
