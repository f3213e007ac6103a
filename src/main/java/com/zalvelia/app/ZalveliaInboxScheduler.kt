/*
 * Schedules inbox-poll broadcasts to ZalveliaInboxReceiver through AlarmManager, but only while
 * the "logged_in" flag in the "zalvelia_watch" preferences is set. enable and schedule share one
 * REQ_ALARM PendingIntent, so each new call replaces the pending alarm, and disable cancels that
 * alarm. scheduleExact uses REQ_EXACT, so its alarm exists alongside the main one and disable does
 * not cancel it. The "fcm_ok" flag chooses the alarm style and, through nextInterval, the length
 * of the next cycle.
 */
package com.zalvelia.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

/** جدولة منبّهات لسحب صندوق الرسائل. */
object ZalveliaInboxScheduler {
    const val ACTION_POLL = "com.zalvelia.app.action.POLL_INBOX"
    /**
     * Returned by nextInterval when "fcm_ok" is false.
     */
    const val POLL_INTERVAL_MS = 20_000L
    /** الفاصل عند توفر FCM: فحص احتياطي متباعد. */
    const val BACKUP_INTERVAL_MS = 90_000L
    /**
     * Used only by enable for the first poll.
     */
    private const val FIRST_DELAY_MS = 3_000L
    const val RETRY_INTERVAL_MS = 25_000L
    /**
     * Request codes keep the PendingIntents apart, because all of them target the same receiver
     * and action.
     */
    private const val REQ_ALARM = 71003
    private const val REQ_ALARM_SHOW = 71004
    private const val REQ_EXACT = 71006

    fun enable(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
        // When logged out, disable clears any leftover alarm and stops the watch service, so
        // polling does not continue.
        if (!prefs.getBoolean("logged_in", false)) {
            disable(app)
            return
        }
        schedule(app, FIRST_DELAY_MS)
    }

    fun schedule(context: Context, delayMs: Long) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("logged_in", false)) {
            disable(app)
            return
        }
        // If the service is missing, nothing is scheduled and no error is raised.
        val am = app.getSystemService(AlarmManager::class.java) ?: return
        // Because the request code is the same and FLAG_UPDATE_CURRENT is set, every call reuses
        // one PendingIntent. AlarmManager then replaces the earlier alarm, so at most one
        // REQ_ALARM poll is pending.
        val pi = PendingIntent.getBroadcast(
            app,
            REQ_ALARM,
            Intent(app, ZalveliaInboxReceiver::class.java).setAction(ACTION_POLL),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val fcm = prefs.getBoolean("fcm_ok", false)
        // setAlarmClock expects wall-clock time, and the delay is floored at 1000 ms. A delay of 0
        // fires at now + 1000 ms; a delay of 20000 fires at now + 20000 ms.
        val wall = System.currentTimeMillis() + delayMs.coerceAtLeast(1_000L)
        try {
            if (!fcm) {
                // بدون FCM: منبّه بأولوية قصوى يوقظ الجهاز المقفول.
                val show = PendingIntent.getActivity(
                    app,
                    REQ_ALARM_SHOW,
                    Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                // The show intent opens MainActivity when the user taps the system's alarm-clock
                // indicator.
                am.setAlarmClock(AlarmManager.AlarmClockInfo(wall, show), pi)
            } else {
                // مع FCM: فحص احتياطي عبر منبّه دقيق.
                scheduleFallback(am, pi, delayMs)
            }
        } catch (_: Exception) {
            // Any exception from setAlarmClock falls back to the elapsed-realtime path.
            scheduleFallback(am, pi, delayMs)
        }
    }

    /** الفاصل التالي حسب حالة الدفع اللحظي. */
    fun nextInterval(context: Context): Long {
        val prefs = context.applicationContext
            .getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
        return if (prefs.getBoolean("fcm_ok", false)) BACKUP_INTERVAL_MS
        else POLL_INTERVAL_MS
    }

    private fun scheduleFallback(am: AlarmManager, pi: PendingIntent, delayMs: Long) {
        // This clock is unaffected by changes to the wall clock. For example, a delay of 500 is
        // raised to 1000 ms after the current uptime.
        val at = SystemClock.elapsedRealtime() + delayMs.coerceAtLeast(1_000L)
        try {
            // If the exact alarm throws, the inexact idle alarm is tried, and the system may defer
            // it. A second failure is swallowed, which leaves no alarm set.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi)
        } catch (_: Exception) {
            try {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi)
            } catch (_: Exception) {
            }
        }
    }

    /** جدولة دقيقة منفصلة لسحب الرسائل. */
    fun scheduleExact(context: Context, delayMs: Long) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
        // Unlike schedule, this returns without cancelling anything or stopping the service.
        if (!prefs.getBoolean("logged_in", false)) return
        val am = app.getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(
            app,
            REQ_EXACT,
            Intent(app, ZalveliaInboxReceiver::class.java).setAction(ACTION_POLL),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // This always takes the exact/idle path, whatever the "fcm_ok" flag says.
        scheduleFallback(am, pi, delayMs)
    }

    fun disable(context: Context) {
        val app = context.applicationContext
        val am = app.getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(
            app,
            REQ_ALARM,
            Intent(app, ZalveliaInboxReceiver::class.java).setAction(ACTION_POLL),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Only the REQ_ALARM alarm is cancelled; an alarm set by scheduleExact stays pending.
        am.cancel(pi)
        ZalveliaWatchService.stop(app)
    }

    /** فتح إعداد السماح بالمنبّهات الدقيقة (Android 12+). */
    fun openExactAlarmSettings(context: Context) {
        // The exact-alarm permission screen and canScheduleExactAlarms exist only from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // If permission is already granted, no screen is shown.
        if (am.canScheduleExactAlarms()) return
        try {
            // NEW_TASK allows a non-Activity context to start the screen; a failure to launch is
            // ignored.
            context.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) {
        }
    }
}
