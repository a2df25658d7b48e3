package tv.bigtime.app

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Channel logos: the fuzzy map built from the iptv-org stand-in, and the logo tile's fallbacks. */
@RunWith(RobolectricTestRunner::class)
class LogosTest {
    @Test
    fun logosComeFromTheIptvOrgFeedsElseInitials() {
        Harness.stubs()
        val app = RuntimeEnvironment.getApplication()
        Proxy.init(app); Images.init(app); LogoDb.init(app)     // as MainActivity starts them
        Harness.until(60) { LogoDb.ready }
        fun logo(id: String) = "https://upload.wikimedia.org/iptv-org/$id.png"
        // country prefix and quality or feed words dropped; the channel-wide logo beats a wider feed logo
        assertEquals(logo("cinemaclassic_us"), LogoDb.official("US | Cinema Classic HD"))
        assertEquals(logo("metroone_us"), LogoDb.official("Metro One (East)"))
        // one name in two countries: CA wins over GB
        assertEquals(logo("riverside_ca"), LogoDb.official("UK | Riverside"))
        // adult channels are left out
        assertNull(LogoDb.official("Midnight Lounge"))

        // A channel with no provider logo shows the official one; with none at all, its initials.
        val iv = ImageView(app); val txt = TextView(app)
        FrameLayout(app).apply { addView(iv); addView(txt) }
        Logos.show(Channel("t-stage", 40, "US | Stage Live HD", -1, false, false), iv, txt)
        Harness.until { iv.drawable != null }
        assertEquals(View.GONE, txt.visibility)
        Logos.show(Channel("t-none", 41, "Quartz Xylo", -1, false, false), iv, txt)
        assertEquals(View.INVISIBLE, iv.visibility)
        assertEquals(View.VISIBLE to "QX", txt.visibility to txt.text.toString())
    }
}
