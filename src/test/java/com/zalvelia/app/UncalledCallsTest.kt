/*
 * Calls the app's scheduler and lock-alert helpers directly and checks their effect on
 * Robolectric's shadow alarm manager, started activities and app ops. Each test first sets shadow
 * state (the login flag, the exact-alarm permission, an app-op mode, the manufacturer) and then
 * calls the helper. The order of those steps is what the assertions test.
 */
package com.zalvelia.app

import android.app.AlarmManager
import android.app.AppOpsManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class UncalledCallsTest {

    @Test
    fun exactPollAlarmIsSetOnlyWhileLoggedInAndApartFromTheRegularOne() {
        ZalveliaInboxScheduler.scheduleExact(app, 5_000)
        // Before the logged_in flag is written, the call is expected to schedule nothing.
        assertEquals(emptyList<String>(), alarmTargets())
        prefs.edit().putBoolean("logged_in", true).commit()
        ZalveliaInboxScheduler.scheduleExact(app, 5_000)
        // disable runs before the check, yet exactly one alarm must remain: the exact alarm is
        // expected to outlive disabling the regular one.
        ZalveliaInboxScheduler.disable(app)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(SystemClock.elapsedRealtime() + 5_000, alarm.triggerAtMs)
    }

    @Test
    fun exactAlarmSettingsOpenOnlyWhenExactAlarmsAreNotAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ZalveliaInboxScheduler.openExactAlarmSettings(app)
        assertNull(shadowOf(app).nextStartedActivity)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ZalveliaInboxScheduler.openExactAlarmSettings(app)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
        assertEquals("package:com.zalvelia.app", settings.dataString)
    }

    @Test
    fun miuiLockViewBlockIsReadOnXiaomiOnly() {
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ops.setMode(10020, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        // The op is set to ignored while the manufacturer is still the default, so a false here
        // shows the helper reads it only after the manufacturer changes.
        assertFalse(ZalveliaLockAlertActivity.miuiBlocksLockView(app))
        ShadowBuild.setManufacturer("Xiaomi")
        assertTrue(ZalveliaLockAlertActivity.miuiBlocksLockView(app))
    }
}
