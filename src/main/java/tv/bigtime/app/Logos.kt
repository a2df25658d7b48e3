/*
 * Fills a channel's logo ImageView and an optional initials TextView. show tries the provider logo
 * first, then the official logo, then the initials tile, and moves to the next source when a load
 * fails. Provider logos that fail are recorded in the shared broken set, so later calls skip them.
 * plate sets the backing plate for each source, and tile gives each name a stable two-color
 * gradient.
 */
package tv.bigtime.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.Collections
import java.util.HashSet

/** Channel logo with a colored-initials fallback tile: provider logo (Proxy.logoUrl)
 *  -> official logo -> initials. */
object Logos {
    // Channel ids whose provider logo failed to load; they fall back to the official
    // logo or the initials for the rest of the session.
    val broken = Collections.synchronizedSet(HashSet<String>())

    private val hues = intArrayOf(
        0xFF8E2430.toInt(), 0xFF24508E.toInt(), 0xFF1F7A55.toInt(), 0xFF6A3A9A.toInt(),
        0xFF9A5A1F.toInt(), 0xFF1F7484.toInt(), 0xFF5A5F6B.toInt(), 0xFF8A2F6E.toInt())

    fun tile(name: String, radius: Float): GradientDrawable {
        val key = Repo.cleanTitle(name).lowercase()
        // The same key always picks the same one of the eight hues.
        val c = hues[kotlin.math.abs(key.hashCode()) % hues.size]
        // Each color channel is scaled by 0.55 and alpha is forced opaque, so 0xFF8E2430 becomes
        // 78, 19, 26, which is 0xFF4E131A.
        val darker = (((Color.red(c) * 0.55).toInt() shl 16) or
            ((Color.green(c) * 0.55).toInt() shl 8) or (Color.blue(c) * 0.55).toInt()) or -0x1000000
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(c, darker))
            .apply { cornerRadius = radius }
    }

    /** Up to four letters for the fallback tile; "TV" when the cleaned name has no words. */
    fun initials(n: String): String {
        val words = Repo.cleanTitle(n).replace(RX_UI_COUNTRY, "").replace(RX_UI_QUALITY, "")
            .split(RX_UI_SPACES).filter { it.isNotEmpty() }
        val head = words.firstOrNull() ?: return "TV"
        // A single word gives its first four letters.
        if (words.size == 1) return head.take(4).uppercase()
        // A first word of up to four capitals or digits is kept as an acronym, so [CNN, World]
        // gives CNN, while [Fox, Sports] gives FS.
        return if (head.length <= 4 && head.all { it.isUpperCase() || it.isDigit() }) head.take(4).uppercase()
               else words.take(2).joinToString("") { it.take(1).uppercase() }
    }

    private fun plate(view: ImageView, fallback: TextView?, src: String?) {
        val light = src != null && LogoDb.lightPlate(src)
        val ctx = view.context
        // Fallback state: the plate goes on the tile container, never on the glyph.
        if (fallback != null) {
            (view.parent as? View)?.background = if (light) rounded(0xFFFFFFFF.toInt(), ctx.dpf(8f)) else rounded(0xFF1E1E21.toInt(), ctx.dpf(8f))
            // Returning here leaves the image's background and padding untouched while the
            // initials show.
            return
        }
        // Image state (no fallback view): plate the image itself only for light-plate logos.
        view.background = if (light) rounded(0xFFFFFFFF.toInt(), ctx.dpf(8f)) else null
        // Dark logos get their background cleared and zero padding, so a reused view doesn't keep
        // an earlier plate or inset.
        val p = if (light) ctx.dp(6) else 0
        view.setPadding(p, p, p, p)
    }

    fun show(ch: Channel, iv: ImageView, txt: TextView? = null) {
        txt?.text = initials(ch.name)
        txt?.background = tile(ch.name, iv.context.dpf(8f))
        txt?.setTextColor(Color.WHITE)
        if (txt != null) (iv.parent as? View)?.background = rounded(0xFF1E1E21.toInt(), iv.context.dpf(8f))

        // Event channels show the initials of their base name and never the provider logo.
        val eventBase = LogoDb.eventBase(ch.name)
        if (eventBase != null) txt?.text = initials(eventBase)
        val off = LogoDb.official(ch.name)
        // The provider logo is used only for non-event channels that have a logo not yet marked
        // broken.
        val proxyUrl = if (eventBase == null && ch.hasLogo && ch.id !in broken) Proxy.logoUrl(ch.id) else null
        val src = proxyUrl ?: off

        plate(iv, txt, src)

        if (src == null) {
            // Nothing resolves: clear the view and show the initials.
            iv.setImageDrawable(null); iv.tag = null
            iv.visibility = View.INVISIBLE; txt?.visibility = View.VISIBLE
            return
        }
        iv.visibility = View.VISIBLE; txt?.visibility = View.GONE
        Images.load(src, iv, 200) { ok ->
            if (!ok) {
                // The identity check tells whether the failed load used the provider URL rather
                // than the official one.
                if (src === proxyUrl) broken.add(ch.id)
                // The official logo gets its own plate before the retry, and if it also fails, or
                // none exists, the initials come back.
                if (src === proxyUrl && off != null) {
                    plate(iv, txt, off)
                    Images.load(off, iv, 200) { ok2 ->
                        if (!ok2) { iv.visibility = View.INVISIBLE; txt?.visibility = View.VISIBLE }
                    }
                } else { iv.visibility = View.INVISIBLE; txt?.visibility = View.VISIBLE }
            }
        }
    }
}
