/*
 * Initializes Proxy and Fmt on every broadcast. A boot broadcast reschedules through Recorder and
 * then stops.
 */
package tv.bigtime.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts a scheduled recording by its "id" extra; on BOOT_COMPLETED, reschedules recordings.
 */
class RecordReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        Proxy.init(ctx)
        Fmt.init(ctx)
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Recorder.schedule(ctx)
            return
        }
        // A missing id, an unknown recording, or a state other than "scheduled" does nothing.
        val id = intent.getStringExtra("id") ?: return
        val rec = Recorder.get(id) ?: return
        if (rec.state == "scheduled") Recorder.start(ctx, id)
    }
}
