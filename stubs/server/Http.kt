// Shared bits for the stand-in servers (not any real service): query params, replies, data files, tiny PNGs.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.URLDecoder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** Query parameters, decoded; a repeated name keeps its first value. */
fun HttpExchange.query(): Map<String, String> = formDecode(requestURI.rawQuery ?: "")

/** `a=1&b=x+y` → map, decoded. Also for form bodies. */
fun formDecode(s: String): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (part in s.split('&')) {
        if (part.isEmpty()) continue
        val k = URLDecoder.decode(part.substringBefore('='), "UTF-8")
        if (k !in out) out[k] = URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
    }
    return out
}

/** The request path below the context this handler is mounted at, e.g. "/search/shows". */
fun HttpExchange.path(): String = "/" + requestURI.rawPath.removePrefix(httpContext.path).trimStart('/')

fun HttpExchange.bodyText(): String = requestBody.readBytes().toString(Charsets.UTF_8)

fun HttpExchange.send(code: Int, body: String, type: String = "application/json") =
    sendBytes(code, body.toByteArray(Charsets.UTF_8), if (type.contains("charset")) type else "$type; charset=utf-8")

fun HttpExchange.sendBytes(code: Int, bytes: ByteArray, type: String = "application/octet-stream") {
    responseHeaders.set("Content-Type", type)
    if (requestMethod == "HEAD" || bytes.isEmpty()) {
        sendResponseHeaders(code, -1)
    } else {
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }
    close()
}

/** A file under stubs/data (System property "stubs.data", else stubs/data below the working dir). */
fun dataFile(name: String): File = File(System.getProperty("stubs.data") ?: "stubs/data", name)

/** A small RGB PNG; `rgb(x, y)` gives 0xRRGGBB for each pixel. */
fun png(w: Int, h: Int, rgb: (Int, Int) -> Int): ByteArray {
    val raw = ByteArrayOutputStream()
    DeflaterOutputStream(raw).use { z ->
        for (y in 0 until h) {
            z.write(0)
            for (x in 0 until w) { val c = rgb(x, y); z.write(c shr 16 and 255); z.write(c shr 8 and 255); z.write(c and 255) }
        }
    }
    val bytes = ByteArrayOutputStream()
    val out = DataOutputStream(bytes)
    out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a))
    fun chunk(type: String, data: ByteArray) {
        val t = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32().apply { update(t); update(data) }
        out.writeInt(data.size); out.write(t); out.write(data); out.writeInt(crc.value.toInt())
    }
    val hdr = ByteArrayOutputStream()
    DataOutputStream(hdr).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) }
    chunk("IHDR", hdr.toByteArray())
    chunk("IDAT", raw.toByteArray())
    chunk("IEND", ByteArray(0))
    return bytes.toByteArray()
}
