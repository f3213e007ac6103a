package com.zalvelia.app

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.zalvelia.site.SiteStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    private val site = SiteStandIn().also { SiteStandIn.route() }
    /**
     * Lazy so that the notification grant and the battery_asked flag are written before the
     * activity is first created.
     */
    private val activity by lazy {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putBoolean("battery_asked", true).commit()
        launch().get()
    }

    private val opened = ArrayList<String>()

    @After
    fun stopSite() = site.stop()

    private fun offer(code: Int, url: String = "page_url") {
        site.version = JSONObject().put("version_code", code).put(url, "https://zalvelia.example/app$code")
    }

    /** The update dialog that the setup chain or a new check shows, or null when none shows. */
    private fun prompt(check: Boolean = true): AlertDialog? {
        val before: Dialog? = ShadowDialog.getLatestDialog()
        activity
        if (check) ZalveliaAppUpdate.maybePrompt(activity) { opened += it.toString() }
        // 25 rounds of idle plus a 20 ms sleep give about half a second in all for work off the
        // main thread to post its result.
        repeat(25) { idleMain(); Thread.sleep(20) }
        return (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it !== before && it.isShowing }
    }

    private fun AlertDialog.press(button: Int) = getButton(button).performClick().also { idleMain() }

    @Test
    fun newerVersionPromptsAndNowOpensItsPage() {
        offer(32)
        val dialog = prompt(check = false)!!
        assertEquals(app.getString(R.string.update_message), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://zalvelia.example/app32", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun laterSnoozesThatCodeForADayAndOldCodesShowNothing() {
        prompt(check = false)
        offer(32)
        prompt()!!.press(DialogInterface.BUTTON_NEGATIVE)
        assertNull(prompt())
        // A day after "later".
        prefs.edit().putLong("update_later_at", prefs.getLong("update_later_at", 0) - 86_400_000).commit()
        prompt()!!.press(DialogInterface.BUTTON_NEGATIVE)
        offer(33, "apk_url")
        prompt()!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("https://zalvelia.example/app33"), opened)
        offer(31)
        assertNull(prompt())
    }
}
