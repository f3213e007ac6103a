/*
 * Checks MainActivity's WebView screen: the start page, the gold status bar, a user agent marked
 * once, which extras may open a page, back navigation and history kept across recreation.
 */
package com.zalvelia.app

import android.content.Intent
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The intent a notification tap sends, with the page in the "open_url" extra.
     */
    private fun opening(url: String) = Intent(app, MainActivity::class.java).putExtra("open_url", url)

    @Test
    fun mainScreenShowsTheSiteWithGoldBarAndMarkedAgent() {
        val activity = launch().get()
        assertEquals(MainActivity.START_URL, shadowOf(activity.web).lastLoadedUrl)
        assertEquals(ContextCompat.getColor(app, R.color.gold), activity.window.statusBarColor)
        // Splitting on the marker gives one more piece than the number of times it occurs. For
        // example, "Mozilla/5.0 … ZalveliaApp/1" splits into 2 pieces, so the marker appears
        // exactly once.
        assertEquals(1, activity.web.settings.userAgentString.split("ZalveliaApp/").size - 1)
    }

    @Test
    fun openUrlExtraIsLoadedOnlyForTheSite() {
        val controller = launch(opening("https://zalvelia.example/inbox"))
        val web = controller.get().web
        assertEquals("https://zalvelia.example/inbox", shadowOf(web).lastLoadedUrl)
        // An off-site URL leaves the current page loaded.
        controller.newIntent(opening("https://evil.example/x"))
        assertEquals("https://zalvelia.example/inbox", shadowOf(web).lastLoadedUrl)
        // A "url" extra with no component set is also loaded when it is on the site.
        controller.newIntent(Intent().putExtra("url", "https://zalvelia.example/m/2"))
        assertEquals("https://zalvelia.example/m/2", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backWalksHistoryThenFinishes() {
        val activity = launch().get()
        // With history, back calls goBack once. Without history, back finishes the activity.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun historySurvivesRecreation() {
        val controller = launch()
        // The history entry pushed here must still be current after recreate, so it passes through
        // saved state.
        shadowOf(controller.get().web).pushEntryToHistory("https://zalvelia.example/page2")
        controller.recreate()
        val web = controller.get().web
        assertEquals("https://zalvelia.example/page2", web.copyBackForwardList().currentItem?.url)
    }
}
