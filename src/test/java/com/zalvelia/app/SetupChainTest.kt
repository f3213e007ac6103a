/*
 * Checks the setup chain MainActivity runs at first launch: the notification permission request, a
 * guide when the channel hides messages on the lock screen, then the battery exemption dialog.
 * Each step is offered only once across launches.
 */
package com.zalvelia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SetupChainTest {

    /** The dialog on screen now, with its title. */
    private fun dialog(): Pair<AlertDialog, CharSequence>? {
        // Runs the main looper first, because the chain shows its dialogs through posted work.
        idleMain()
        val dialog = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } ?: return null
        // The title is read from the appcompat alertTitle view, because AlertDialog has no getter
        // for it.
        return dialog to dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
    }

    @Test
    fun setupAsksForNotificationsOnceThenTheBatteryExemptionOnce() {
        val first = launch()
        idleMain()
        val request = shadowOf(first.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // A denied permission still moves the chain on to the battery step.
        first.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val (battery, title) = dialog()!!
        assertEquals(app.getString(R.string.battery_title), title)
        battery.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, lastStarted(first.get())!!.action)
        // Destroys the first activity so the second launch starts afresh and must remember what
        // was already asked.
        first.pause().stop().destroy()

        val second = launch()
        assertNull(dialog())
        assertNull(shadowOf(second.get()).lastRequestedPermission)
    }

    @Test
    fun lockScreenGuideShowsWhenMessagesAreHiddenThereAndOpensTheSettings() {
        val nm = app.getSystemService(NotificationManager::class.java)
        ZalveliaInboxNotifications.ensureChannels(app)
        // Messages hidden on the lock screen are the condition for the guide.
        nm.getNotificationChannel(ZalveliaInboxNotifications.CHANNEL_ID).lockscreenVisibility = Notification.VISIBILITY_SECRET
        // Notifications are already allowed, so the chain skips the permission request.
        val controller = launch(notificationsAllowed = true)
        val (guide, title) = dialog()!!
        assertEquals(app.getString(R.string.float_title), title)
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val settings = lastStarted(controller.get())!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // Back from the settings, the chain goes on to the battery step.
        controller.pause().resume()
        assertEquals(app.getString(R.string.battery_title), dialog()!!.second)
    }
}
