/*
 * Checks what the application's onCreate does. Logged in, it creates the current notification
 * channel, deletes an older channel, swaps a pending lock-card alarm for the poll alarm and
 * registers the push token with the site. Logged out, it arms no alarm.
 */
package com.zalvelia.app

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartMakesTheChannelDropsOldOnesAndArmsDelivery() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // A channel under an older id, which onCreate is expected to delete.
        nm.createNotificationChannel(NotificationChannel("zalvelia_messages_v9", "old", NotificationManager.IMPORTANCE_LOW))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // With the screen locked, this leaves a lock-card alarm set, so the assertion after
        // onCreate shows that it was cancelled.
        ZalveliaLockAlertActivity.schedule(app, "t", "b", MainActivity.START_URL)
        assertEquals(listOf(".ZalveliaLockAlertActivity"), alarmTargets())
        prefs.edit().putBoolean("logged_in", true).commit()
        val site = siteWithOlena()

        app.onCreate()

        assertNotNull(nm.getNotificationChannel(ZalveliaInboxNotifications.CHANNEL_ID))
        assertNull(nm.getNotificationChannel("zalvelia_messages_v9"))
        assertEquals(listOf(".ZalveliaInboxReceiver"), alarmTargets())
        // Token registration finishes on another thread, so the test waits until the site holds a
        // token for "olena".
        waitFor { site.tokens["olena"] }
        site.stop()
    }

    @Test
    fun loggedOutStartArmsNothing() {
        app.onCreate()
        assertEquals(emptyList<String>(), alarmTargets())
    }
}
