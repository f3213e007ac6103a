package com.zalvelia.app

import android.webkit.CookieManager
import com.zalvelia.site.SiteStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    private val site: SiteStandIn = siteWithOlena()
    private val service = Robolectric.setupService(ZalveliaFirebaseService::class.java)

    @After
    fun stopSite() = site.stop()

    /** Hands [token] to the service and waits until the answer has set fcm_ok to [expected]. */
    private fun newToken(token: String, expected: Boolean) {
        // Setting fcm_ok to the opposite value first makes waitFor detect that the service's
        // answer has been written.
        prefs.edit().putBoolean("fcm_ok", !expected).commit()
        service.onNewToken(token)
        waitFor { prefs.getBoolean("fcm_ok", !expected).takeIf { it == expected } }
    }

    @Test
    fun newTokenIsRegisteredWithTheSiteAndEnablesPolling() {
        prefs.edit().putBoolean("logged_in", true).commit()
        newToken("token-1", expected = true)
        assertEquals("token-1", site.tokens["olena"])
        assertEquals(listOf(".ZalveliaInboxReceiver"), waitFor { alarmTargets().ifEmpty { null } })
    }

    @Test
    fun answersWithoutPushOrSessionLeaveFcmOffAndAFailureStillEnablesPolling() {
        // The site keeps the token but reports push as not ready, so fcm_ok stays false.
        site.pushReady = false
        newToken("token-2", expected = false)
        assertEquals("token-2", site.tokens["olena"])

        site.pushReady = true
        // Without the session cookie the site does not store "token-3", and "token-2" remains.
        CookieManager.getInstance().removeAllCookies(null)
        newToken("token-3", expected = false)
        assertEquals("token-2", site.tokens["olena"])

        // Lets the earlier syncs finish before the site is stopped, so the next request is the one
        // that fails.
        settle()
        site.stop()
        prefs.edit().putBoolean("logged_in", true).commit()
        service.onNewToken("token-4")
        waitFor { alarmTargets().ifEmpty { null } }
    }
}
