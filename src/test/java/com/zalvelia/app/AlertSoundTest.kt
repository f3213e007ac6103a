/*
 * Drives ZalveliaAlertSound.alert under each ringer mode and records which effects it produced.
 * The helper resets the debounce, runs the main looper, clears wake locks, sets the ringer mode
 * and registers a playable default notification sound. It then reports the wake lock, any started
 * player and the vibrator state as plain words.
 */
package com.zalvelia.app

import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlertSoundTest {

    /** Sounds an alert in [ringerMode] and tells what it did: "wake", "sound", "vibrate". */
    private fun alert(ringerMode: Int, debounced: Boolean = false): List<String> {
        // Clearing lastAt lets this alert through. When debounced is true the previous alert's
        // time is kept, which tests the debounce.
        if (!debounced) allowNextAlert()
        // Two seconds of looper time let work posted by an earlier alert finish before the next
        // one is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Clearing wake locks makes getLatestWakeLock reflect only the call below.
        ShadowPowerManager.clearWakeLocks()
        app.getSystemService(AudioManager::class.java).apply {
            this.ringerMode = ringerMode
            setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        }
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Registers a 500 ms clip for the default notification sound so that the shadow player can
        // prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(500, 0))
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }

        ZalveliaAlertSound.alert(app)
        return listOfNotNull(
            "wake".takeIf { ShadowPowerManager.getLatestWakeLock()?.isHeld == true },
            "sound".takeIf { players.any { it.state == ShadowMediaPlayer.State.STARTED } },
            "vibrate".takeIf { shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating },
        )
    }

    @Test
    fun alertFollowsTheRingerModeAndIsDebounced() {
        assertEquals(listOf("wake", "sound", "vibrate"), alert(AudioManager.RINGER_MODE_NORMAL))
        // Right after an alert, a second one within the debounce time does nothing at all, not
        // even a wake lock.
        assertEquals(emptyList<String>(), alert(AudioManager.RINGER_MODE_NORMAL, debounced = true))
        assertEquals(listOf("wake", "vibrate"), alert(AudioManager.RINGER_MODE_VIBRATE))
        assertEquals(listOf("wake"), alert(AudioManager.RINGER_MODE_SILENT))
    }
}
