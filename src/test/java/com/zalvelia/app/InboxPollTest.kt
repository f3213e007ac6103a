package com.zalvelia.app

import android.Manifest
import android.app.KeyguardManager
import com.zalvelia.site.SiteStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class InboxPollTest {
    private val site: SiteStandIn = siteWithOlena()

    @Before
    fun loggedIn() {
        prefs.edit().putBoolean("logged_in", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        allowNextAlert()
    }

    @After
    fun stopSite() = site.stop()

    /**
     * The poll alarm is the one whose PendingIntent targets the inbox receiver. Other alarms, such
     * as the lock card's, are ignored.
     */
    private fun pollAlarm(): ScheduledAlarm? = alarms.scheduledAlarms.firstOrNull {
        shadowOf(it.operation).savedIntent.component?.shortClassName == ".ZalveliaInboxReceiver"
    }

    /** Fires the poll alarm and gives how far ahead, in whole seconds, the poll schedules the next one. */
    private fun firePoll(): Long {
        // When no poll alarm is set yet, enable arms one, and that alarm is then required to
        // exist.
        alarms.fireAlarm(pollAlarm() ?: ZalveliaInboxScheduler.enable(app).let { pollAlarm()!! })
        // Rounds the delay to whole seconds and returns milliseconds. For example, 59 987 ms left
        // gives round(59.987) = 60, so 60 000, which compares exactly with the interval constants.
        return Math.round((waitFor { pollAlarm() }.triggerAtMs - System.currentTimeMillis()) / 1000.0) * 1000
    }

    @Test
    fun pollPostsNewItemsSoundsTheAlertShowsTheLockCardAndSchedulesTheNext() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        site.queue("olena", 7, "Олена", "Привіт", "/m/7")
        // An item whose link is off the site. The test expects only one notification, so this item
        // does not become a second one.
        site.queue("olena", 8, "Off-site", "x", "https://evil.example/m/8")
        assertEquals(ZalveliaInboxScheduler.POLL_INTERVAL_MS, firePoll())

        val note = notifications.allNotifications.single()
        assertEquals(ZalveliaInboxNotifications.CHANNEL_ID, note.channelId)
        val tap = shadowOf(note.contentIntent).savedIntent
        assertEquals(".MainActivity", tap.component?.shortClassName)
        assertEquals("https://zalvelia.example/m/7", tap.getStringExtra("open_url"))
        assertEquals("zalvelia:alert", shadowOf(ShadowPowerManager.getLatestWakeLock()).tag)
        val card = shadowOf(app).nextStartedActivity
        assertEquals(".ZalveliaLockAlertActivity", card.component?.shortClassName)
        assertEquals("Привіт", card.getStringExtra(ZalveliaLockAlertActivity.EXTRA_BODY))
    }

    @Test
    fun failedFetchRetriesLaterAndALoggedOutPollTurnsTheAlarmOff() {
        // With the site stopped the fetch fails, so the next alarm uses the retry interval.
        site.stop()
        assertEquals(ZalveliaInboxScheduler.RETRY_INTERVAL_MS, firePoll())
        prefs.edit().putBoolean("logged_in", false).commit()
        // Fired after logout, the poll delivers nothing and sets no new alarm, so no poll alarm
        // remains.
        alarms.fireAlarm(pollAlarm()!!)
        idleMain()
        assertEquals(null, pollAlarm())
    }

    @Test
    fun logoutWhileTheFetchIsUnderWayPostsAndSchedulesNothing() {
        site.queue("olena", 9, "Олена", "Привіт", "/m/9")
        ZalveliaWatchService.startPoll(app)
        // disable runs while the fetch thread is still busy, and the result that arrives later
        // must be discarded.
        ZalveliaInboxScheduler.disable(app)
        // Waits for the fetch thread to post its result, then runs it on the main looper.
        settle()
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(null, pollAlarm())
    }
}
