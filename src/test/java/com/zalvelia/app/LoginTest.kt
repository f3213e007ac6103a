/*
 * Follows login and logout through the page's JavaScript bridge. Only site pages get the injected
 * script. A logged-in report sets the flag, arms polling and registers the push token, which a 3 s
 * follow-up registers again. A logged-out report clears the flag, removes the token and disarms
 * polling. Leaving the screen while logged in re-arms polling.
 */
package com.zalvelia.app

import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import com.zalvelia.site.SiteStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val site: SiteStandIn = siteWithOlena()

    @After
    fun stopSite() = site.stop()

    @Test
    fun loginRegistersTheTokenAndArmsPollingAndLogoutUndoesIt() {
        val activity = launch().get()
        val web = activity.web
        // A page off the site gets no script.
        shadowOf(web).webViewClient.onPageFinished(web, "https://other.example/")
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        // The host differs only in case and still counts as the site.
        shadowOf(web).webViewClient.onPageFinished(web, "https://Zalvelia.example/inbox")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("setLoggedIn"))

        activity.pageReportsLoggedIn("1")
        assertTrue(prefs.getBoolean("logged_in", false))
        assertEquals(listOf(".ZalveliaInboxReceiver"), alarmTargets())
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, waitFor { site.tokens["olena"] })
        // The 3 s retry syncs the token again.
        site.tokens.clear()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(token, waitFor { site.tokens["olena"] })
        settle()

        // The site's logout ends the session before the page reports it.
        CookieManager.getInstance().removeAllCookies(null)
        // The cookies are already gone when the page reports the logout, and the test still
        // expects the site's token list to empty and the alarms to be cleared.
        activity.pageReportsLoggedIn("0")
        assertFalse(prefs.getBoolean("logged_in", true))
        waitFor { site.tokens.isEmpty().takeIf { it } }
        assertEquals(emptyList<String>(), alarmTargets())
    }

    @Test
    fun leavingWhileLoggedInKeepsPollingArmed() {
        prefs.edit().putBoolean("logged_in", true).commit()
        val controller = launch().pause()
        waitFor { site.tokens["olena"] }
        settle()
        // Disabled by hand just before stop, so the alarm seen afterwards must have been set again
        // by stopping the activity.
        ZalveliaInboxScheduler.disable(app)
        controller.stop()
        assertEquals(listOf(".ZalveliaInboxReceiver"), alarmTargets())
    }
}
