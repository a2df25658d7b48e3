/*
 * Threads for the app. run does work on a worker thread and hands (result, null) or
 * (null, error) to done on the main thread, where views may be touched. slow runs long jobs
 * (guide, catalogue, logo and team scans) on a few low-priority threads, so one long job cannot
 * hold up the rest. Every worker is a daemon thread.
 */
package tv.bigtime.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

object Bg {
    val main = Handler(Looper.getMainLooper())
    val slow: ExecutorService = Executors.newFixedThreadPool(4, threads("bg-slow", Thread.MIN_PRIORITY))
    private val quick: ExecutorService = Executors.newCachedThreadPool(threads("bg", Thread.NORM_PRIORITY))

    fun <T> run(work: () -> T, done: (T?, Throwable?) -> Unit) {
        quick.execute {
            var r: T? = null
            var err: Throwable? = null
            try { r = work() } catch (t: Throwable) { err = t }
            main.post { done(r, err) }
        }
    }

    private fun threads(name: String, prio: Int) = ThreadFactory { r ->
        Thread(r, name).apply { isDaemon = true; priority = prio }
    }
}
