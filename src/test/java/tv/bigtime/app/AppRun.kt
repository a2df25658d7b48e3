package tv.bigtime.app

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources

/**
 * The start command (README): MainActivity with the stand-ins up, then the keys and text of
 * -Dinput ("DPAD_DOWN DPAD_CENTER text:hello ENTER"), then what the screen shows in
 * <build dir>/screen.png and screen.txt. With no input it just starts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [TvResources::class])
class AppRun {
    @Test
    fun run() = run(System.getProperty("input", ""))

    fun run(input: String) {
        val act = start()
        // What the screen shows is written even when an input can't be sent.
        try {
            for (w in input.split(' ').filter { it.isNotBlank() }) {
                if (w.startsWith("text:")) type(act, w.removePrefix("text:")) else press(act, w)
                settle()
            }
        } finally { write(act) }
    }

    private fun write(act: Activity) {
        val out = File(System.getProperty("build.dir") ?: "target").apply { mkdirs() }
        val root = act.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File(out, "screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "screen.txt").writeText(shown(root, act.currentFocus).joinToString("\n", postfix = "\n"))
        println("screen: " + File(out, "screen.png").absolutePath + ", " + File(out, "screen.txt").absolutePath)
    }

    internal companion object {
        /** A TV (leanback, out of touch mode) with the stand-ins up, then MainActivity. */
        fun start(): MainActivity {
            Harness.stubs()
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            val act = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
            // Robolectric's currentFocus follows only setCurrentFocus: keep it on the focused view.
            act.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, f -> shadowOf(act).setCurrentFocus(f) }
            shadowOf(act).setCurrentFocus(act.window.decorView.findFocus())
            return act.also { settle() }
        }

        /** A key by its KeyEvent name, down and up, the way the window hands it on (focus moves included). */
        fun press(act: Activity, name: String) {
            val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
            val t = SystemClock.uptimeMillis()
            for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                act.window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(t, t, a, code, 0))
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        /** Text into the focused field, as a soft keyboard commits it. */
        fun type(act: Activity, text: String) {
            val f = act.currentFocus as? EditText ?: error("no text field has focus for \"$text\"")
            f.onCreateInputConnection(EditorInfo()).commitText(text, 1)
        }

        /** Lets the app's workers finish and the main looper (and its clock) run about 2 s. */
        fun settle() {
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(25)
            }
        }

        /** The shown texts in layout order: an empty field by its [hint], the focused view marked >. */
        fun shown(v: View, focus: View?): List<String> = when {
            !v.isShown -> emptyList()
            v is TextView -> listOf((if (v === focus) "> " else "") +
                (if (v is EditText && v.text.isEmpty()) "[${v.hint ?: ""}]" else v.text.toString()))
            v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it), focus) }
            else -> emptyList()
        }
    }
}

/** A TV's framework: config_defaultInTouchMode is false, so views not yet attached (in onCreate) take focus too. */
@Implements(Resources::class)
class TvResources : ShadowResources() {
    @RealObject private lateinit var res: Resources
    private val touchMode by lazy { res.getIdentifier("config_defaultInTouchMode", "bool", "android") }

    @Implementation
    protected fun getBoolean(id: Int): Boolean {
        if (id == touchMode) return false
        val v = TypedValue().also { res.getValue(id, it, true) }
        if (v.type !in TypedValue.TYPE_FIRST_INT..TypedValue.TYPE_LAST_INT) throw Resources.NotFoundException("bool $id")
        return v.data != 0
    }
}
