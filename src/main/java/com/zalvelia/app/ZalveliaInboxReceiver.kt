/*
 * Handles the poll alarm broadcast. For ACTION_POLL it either switches the schedule off when the
 * stored logged_in flag is false, or holds a wake lock while ZalveliaWatchService.startPoll runs.
 */
package com.zalvelia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/** Приёмник будильника опроса входящих. */
class ZalveliaInboxReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ZalveliaInboxScheduler.ACTION_POLL) return
        // goAsync must be paired with finish on every path, and both the early return and the
        // finally block call it.
        val pending = goAsync()
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("logged_in", false)) {
            ZalveliaInboxScheduler.disable(app)
            pending.finish()
            return
        }
        // WakeLock на время запуска опроса.
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "zalvelia:poll",
        )
        // Not reference-counted, so the single release frees it; the 60 s timeout releases it even
        // if release is never reached.
        wl.setReferenceCounted(false)
        wl.acquire(60_000L)
        try {
            ZalveliaWatchService.startPoll(app)
        } finally {
            if (wl.isHeld) wl.release()
            pending.finish()
        }
    }
}
