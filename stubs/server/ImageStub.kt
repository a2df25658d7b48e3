// Stand-in for the image hosts the code names (upload.wikimedia.org, static.tvmaze.com and any other), not the
// real ones: every path answers a small PNG whose colours come from the path; size from an "NNNpx" part or the kind.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class ImageStub : HttpHandler {
    override fun handle(x: HttpExchange) {
        val p = x.path()
        val w = (Regex("(\\d{2,4})px").find(p)?.groupValues?.get(1)?.toInt() ?: 200).coerceIn(16, 640)
        val h = when { "poster" in p -> w * 3 / 2; "background" in p -> w * 9 / 16; else -> w / 2 }
        val c = java.awt.Color.HSBtoRGB((p.hashCode() and 0xffff) / 65536f, 0.55f, 0.85f) and 0xffffff
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // the path's colour fading to a darker shade across the picture
        for (y in 0 until h) for (i in 0 until w) {
            val k = 1.0 - 0.5 * (i + y) / (w + h)
            img.setRGB(i, y, (((c shr 16 and 255) * k).toInt() shl 16) or (((c shr 8 and 255) * k).toInt() shl 8) or ((c and 255) * k).toInt())
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        x.sendBytes(200, out.toByteArray(), "image/png")
    }
}
