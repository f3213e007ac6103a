package com.zalvelia.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
    private val activity = launch().get()
    private val web = activity.web
    private val client = shadowOf(web).webViewClient
    private val chrome = shadowOf(web).webChromeClient

    /**
     * Each read takes the next started intent off the shadow's queue, so a later call sees only
     * starts made after it.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun linksStayInTheViewOrGoOutByScheme() {
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://zalvelia.example/a")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:help@zalvelia.example")))
        assertEquals("mailto:help@zalvelia.example", started()!!.dataString)

        // The link names a fixed component and a fallback URL. The test expects the intent to go
        // out with the component dropped and the browsable category added.
        val link = "intent://scan/#Intent;scheme=zxing;component=evil/.X;" +
            "S.browser_fallback_url=https%3A%2F%2Fzalvelia.example%2Ffallback;end"
        assertTrue(client.shouldOverrideUrlLoading(web, request(link)))
        val opened = started()!!
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(opened.component)
        // From here on, a start with no matching activity throws. The second try therefore cannot
        // open the intent and is expected to load the decoded fallback in the view instead.
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(web, request(link))
        assertEquals("https://zalvelia.example/fallback", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun popupsLoadInTheMainViewButMapsGoOut() {
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://zalvelia.example/p"))
        // With an anchor under the touch, the target URL is known. No window is created (false)
        // and the URL loads in the main view.
        assertFalse(chrome.onCreateWindow(web, false, true, null))
        assertEquals("https://zalvelia.example/p", shadowOf(web).lastLoadedUrl)

        // A window.open with no anchor gets a hidden popup whose first URL is routed.
        val popup = hiddenPopup()
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://maps.google.com/?q=Kyiv"))
        assertEquals("https://maps.google.com/?q=Kyiv", started()!!.dataString)
        assertEquals("https://zalvelia.example/p", shadowOf(web).lastLoadedUrl)
    }

    /** A window.open with no anchor, as the page makes it. */
    private fun hiddenPopup(): WebView {
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        val transport = web.WebViewTransport()
        // The transport goes in the message's obj, as WebView delivers it. A true return, with the
        // transport filled with a new view, is what the test takes as a hidden popup.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        return transport.webView
    }

    @Test
    fun hiddenPopupsAreDestroyedOnceSentAUrlOrAfterFourSeconds() {
        val sent = hiddenPopup()
        shadowOf(sent).webViewClient.onPageStarted(sent, "https://zalvelia.example/q", null)
        val unused = hiddenPopup()
        // Four seconds of looper time covers the timeout. By then both the popup that got a URL
        // and the idle one are expected to be destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(shadowOf(sent).wasDestroyCalled())
        assertTrue(shadowOf(unused).wasDestroyCalled())
    }

    @Test
    fun downloadsGoOutTypedThenUntyped() {
        val listener = shadowOf(web).downloadListener
        listener.onDownloadStart("https://zalvelia.example/f.pdf", "", "", "application/pdf", 0)
        assertEquals("application/pdf", started()!!.type)

        val url = Uri.parse("https://zalvelia.example/g.bin")
        val viewer = ComponentName("viewer.app", "viewer.app.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // A viewer for https VIEW is registered and unresolvable starts now throw. The intent for
        // the unknown MIME type can then resolve only as a bare URL, so it is expected to carry no
        // type.
        shadowOf(app).checkActivities(true)
        listener.onDownloadStart(url.toString(), "", "", "application/x-odd", 0)
        val opened = started()!!
        assertEquals(url, opened.data)
        assertNull(opened.type)
    }

    private fun failure(description: String) = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = description
    }

    @Test
    fun mainFrameFailureShowsAnEscapedOfflinePage() {
        // A subresource failure and an aborted main-frame load are both expected to leave the view
        // without an offline page.
        client.onReceivedError(web, request("https://zalvelia.example/x.png", mainFrame = false), failure("net::ERR_FAILED"))
        client.onReceivedError(web, request("https://zalvelia.example/a"), failure("net::ERR_ABORTED"))
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)

        client.onReceivedError(web, request("https://zalvelia.example/a?b=1&c=\"x\""), failure("net::ERR_NAME_NOT_RESOLVED"))
        val page = shadowOf(web).lastLoadDataWithBaseURL
        // The failed URL's & and quotes must appear as &amp; and &quot; inside the href.
        assertTrue(page.data.contains("<a href=\"https://zalvelia.example/a?b=1&amp;c=&quot;x&quot;\">"))
        assertTrue(page.data.contains(app.getString(R.string.offline_retry)))
    }

    /** The page's result: true when confirmed, false when cancelled, null while pending. */
    private fun pageDialog(confirm: Boolean, button: Int): Boolean? {
        var answer: Boolean? = null
        val result = JsResult { answer = it.result }
        if (confirm) chrome.onJsConfirm(web, "https://zalvelia.example/", "Sure?", result)
        else chrome.onJsAlert(web, "https://zalvelia.example/", "Saved", result)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        idleMain()
        // Robolectric's JsResult records a cancel instead of passing it on.
        return if (shadowOf(result).wasCancelled()) false else answer
    }

    @Test
    fun pageDialogsConfirmAndCancel() {
        // An alert has a single OK path, so its positive button is expected to confirm it.
        assertEquals(true, pageDialog(confirm = false, AlertDialog.BUTTON_POSITIVE))
        assertEquals(true, pageDialog(confirm = true, AlertDialog.BUTTON_POSITIVE))
        assertEquals(false, pageDialog(confirm = true, AlertDialog.BUTTON_NEGATIVE))
    }
}
