package tv.bigtime.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartTest {
    @Test
    fun startShowsTheAccountGate() {
        Harness.stubs()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = Harness.texts(act.window.decorView)
        assertTrue(shown.toString(), shown.contains("Sign in to your BigTime TV account"))
    }
}
