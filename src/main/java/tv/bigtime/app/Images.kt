/*
 * Loads remote images through three tiers: an in-memory LRU of decoded bitmaps keyed by URL and
 * target width, raw bytes on disk under the cache dir, and HTTP on a pool of four threads. Both
 * load and get call fetch off the main thread and post the result back through Bg.main. Until init
 * runs, diskFile yields null and every miss goes to the network.
 */
package tv.bigtime.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object Images {
    /**
     * The budget is counted in bytes via byteCount and is the larger of 48 MiB and an eighth of
     * the heap limit; with a 256 MiB heap, an eighth is 32 MiB, so 48 MiB wins.
     */
    private val cache = object : LruCache<String, Bitmap>(
        maxOf(48L shl 20, Runtime.getRuntime().maxMemory() / 8).toInt()
    ) {
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }
    /**
     * Guarded by synchronizing on itself, since pool threads add to it and the main thread reads
     * it; entries are only added, so a failed URL stays skipped by load for the life of the
     * process.
     */
    private val missing = HashSet<String>()
    @Volatile private var dir: File? = null
    private var writes = 0
    private const val CACHE_LIMIT = 200L shl 20 // disk cache size at which a trim starts
    private const val TRIM_TO = 150L shl 20
    private const val MAX_BYTES = 4_000_000
    fun init(ctx: Context) {
        if (dir == null) dir = File(ctx.cacheDir, "img").apply { mkdirs() }
    }
    private fun diskFile(url: String): File? =
        dir?.let { File(it, java.lang.Integer.toHexString(url.hashCode()) + "_" + url.length) }
    /**
     * Deletes the files touched longest ago first, since fetch refreshes lastModified on every
     * disk hit. It starts only once the folder reaches 200 MiB and stops when the running total
     * drops under 150 MiB, so a trim frees more than 50 MiB.
     */
    private fun trim() {
        val d = dir ?: return
        val files = d.listFiles() ?: return
        var total = files.sumOf { it.length() }
        if (total < CACHE_LIMIT) return
        for (f in files.sortedBy { it.lastModified() }) {
            if (total < TRIM_TO) break
            total -= f.length()
            f.delete()
        }
    }
    // LIFO queue: the most recently requested images are fetched first
    private val pool = ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
        object : LinkedBlockingDeque<Runnable>() { override fun offer(e: Runnable) = offerFirst(e) })

    fun load(url: String, iv: ImageView, maxW: Int, onDone: ((Boolean) -> Unit)? = null) {
        // The tag records which URL the view now wants; a recycled view gets a new tag, so a stale
        // result is dropped both before fetching and before it is shown.
        iv.tag = url
        if (url.isEmpty()) { iv.setImageDrawable(null); onDone?.invoke(false); return }
        val key = "$url@$maxW"
        cache.get(key)?.let { iv.setImageBitmap(it); onDone?.invoke(true); return }
        iv.setImageDrawable(null)
        if (synchronized(missing) { url in missing }) { onDone?.invoke(false); return }
        pool.execute {
            if (iv.tag != url) return@execute
            val bmp = fetch(url, key, maxW)
            Bg.main.post {
                if (iv.tag == url) {
                    if (bmp != null) {
                        iv.setImageBitmap(bmp); iv.alpha = 0f; iv.animate().alpha(1f).setDuration(180).start()
                    }
                    onDone?.invoke(bmp != null)
                }
            }
        }
    }

    /** Loads a bitmap without a view; `done` gets it (or null) on the main thread. */
    fun get(url: String, maxW: Int, done: (android.graphics.Bitmap?) -> Unit) {
        val key = "$url@$maxW"
        cache.get(key)?.let { done(it); return }
        pool.execute {
            val bmp = fetch(url, key, maxW)
            Bg.main.post { done(bmp) }
        }
    }

    private fun fetch(url: String, key: String, maxW: Int): Bitmap? {
        cache.get(key)?.let { return it }
        val file = diskFile(url)
        val bytes = try {
            if (file != null && file.length() > 0) {
                file.setLastModified(System.currentTimeMillis()); file.readBytes()
            } else {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000; readTimeout = 10000
                    instanceFollowRedirects = true
                    setRequestProperty("user-agent", Engine.userAgent)
                }
                if (conn.responseCode != 200) { conn.disconnect(); synchronized(missing) { missing.add(url) }; return null }
                conn.inputStream.use { it.readBytes() }.also {
                    // Bytes are written to a side file and then renamed, so a reader never sees a
                    // half-written entry under the final name; bodies over MAX_BYTES are decoded
                    // but not kept.
                    if (file != null && it.size in 1..MAX_BYTES) {
                        try {
                            val tmp = File(file.path + ".t")
                            tmp.writeBytes(it); tmp.renameTo(file)
                            if (++writes % 300 == 0) trim()
                        } catch (_: Exception) {}
                    }
                }
            }
        } catch (_: Exception) { return null }
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // Picks the largest power-of-two step that keeps the width at or above maxW. For
            // example, with outWidth 2000 and maxW 400, 1000 gives 2, 500 gives 4, and 250 stops,
            // so the decode is 500 wide.
            while (opts.outWidth / (sample * 2) >= maxW) sample *= 2
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            if (bmp != null) { cache.put(key, bmp); bmp } else {
                // Bytes that don't decode are removed from disk and marked missing, while thrown
                // exceptions return null unmarked, so those URLs are tried again on a later call.
                file?.delete()
                synchronized(missing) { missing.add(url) }
                null
            }
        } catch (_: Exception) { null }
    }
}
