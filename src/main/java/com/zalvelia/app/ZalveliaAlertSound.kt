/*
 * Wakes the screen and plays the default notification sound with a short vibration, honouring the
 * ringer mode. alert() lets through at most one call per 1500 ms, using the shared lastAt. It then
 * wakes the screen for 8 s and calls play(). play() does nothing in silent mode, only vibrates in
 * vibrate mode, and in any other mode plays the sound and then vibrates. Errors from the wake
 * lock, playback and vibration are caught and ignored.
 */
package com.zalvelia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object ZalveliaAlertSound {

    /**
     * Time of the last accepted alert; it starts at 0, so the first call passes the check.
     */
    private var lastAt: Long = 0L

    fun alert(context: Context) {
        val now = System.currentTimeMillis()
        // Ignore alerts fired in quick succession.
        if (now - lastAt < 1500) return
        // Only accepted alerts move lastAt. Example: after an accepted alert at 10000, a call at
        // 11000 (gap 1000) is dropped and a call at 11600 (gap 1600) plays.
        lastAt = now
        val app = context.applicationContext
        wakeScreen(app, 8000L)
        play(app)
    }

    fun play(context: Context) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // There is no else branch, so normal ringer mode falls through to the sound below.
        when (am.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> return
            AudioManager.RINGER_MODE_VIBRATE -> {
                vibrate(app)
                return
            }
        }
        // If there is no default notification URI or no Ringtone can be made, it returns with no
        // sound and no vibration.
        val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return
        val ringtone = RingtoneManager.getRingtone(app, uri) ?: return
        // The notification usage makes the system treat this sound as a notification sound.
        ringtone.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        try {
            ringtone.play()
        } catch (_: Exception) {
        }
        // Reached only in normal ringer mode, so that mode gets both sound and vibration.
        vibrate(app)
    }

    /**
     * Each call makes a new lock and never releases it; the timeout given to acquire ends it.
     */
    fun wakeScreen(context: Context, holdMs: Long = 8000L) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
            PowerManager.ACQUIRE_CAUSES_WAKEUP or
            // The screen is turned on at acquire and stays on for the usual timeout after the lock
            // ends.
            PowerManager.ON_AFTER_RELEASE
        val lock = pm.newWakeLock(flags, "zalvelia:alert")
        lock.setReferenceCounted(false)
        try {
            // The hold is clamped to 3000–20000 ms: 8000 stays 8000, 1000 becomes 3000 and 60000
            // becomes 20000.
            lock.acquire(holdMs.coerceIn(3000L, 20000L))
        } catch (_: Exception) {
        }
    }

    private fun vibrate(context: Context) {
        // No delay, 180 ms on, 80 ms off, 180 ms on; the -1 passed below means the pattern does
        // not repeat.
        val pattern = longArrayOf(0, 180, 80, 180)
        try {
            // API 31 and up use VibratorManager, API 26–30 use VibrationEffect on Vibrator, and
            // older versions use the raw pattern call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(VibratorManager::class.java)
                vm?.defaultVibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createWaveform(pattern, -1))
                } else {
                    @Suppress("DEPRECATION")
                    v.vibrate(pattern, -1)
                }
            }
        } catch (_: Exception) {
        }
    }
}
