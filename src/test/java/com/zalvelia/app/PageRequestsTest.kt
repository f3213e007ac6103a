/*
 * Checks what the WebView's chrome client asks of the system for the page. The file chooser builds
 * a GET_CONTENT intent from the page's accept types and returns the picked files, one or several,
 * to the page. Geolocation is refused at once for other origins, and for the site it follows the
 * location permission answer. A shadow supplies FileChooserParams.parseResult for Robolectric.
 */
package com.zalvelia.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Stands in for the WebView provider's parseResult, which Robolectric does not have. */
@Implements(FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class PageRequestsTest {
    // Granted, so that the setup chain's request is not pending when the page asks for location.
    private val activity = launch(notificationsAllowed = true).get()
    private val web = activity.web
    private val chrome = shadowOf(web).webChromeClient

    /**
     * Fake chooser parameters. Only the mode and the accept types vary.
     */
    private fun params(mode: Int, vararg types: String) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /** Opens the chooser for [params], answers it with [result], and gives the chooser intent and what the page got. */
    private fun choose(params: FileChooserParams, result: Int, pick: Intent?): Pair<Intent, Array<Uri>?> {
        // Starts as an empty array rather than null, so a null afterwards shows the page was
        // actually answered with null.
        var got: Array<Uri>? = emptyArray()
        chrome.onShowFileChooser(web, { got = it }, params)
        // The intent the client started for a result, which the test then answers as the picker
        // would.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, result, pick)
        idleMain()
        return asked to got
    }

    @Test
    fun fileChooserCarriesTheAcceptTypesAndHandsThePickToThePage() {
        val photo = Uri.parse("content://media/1")
        val (one, got) = choose(params(FileChooserParams.MODE_OPEN, "image/*"), Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(Intent.ACTION_GET_CONTENT, one.action)
        // A single type stays as the intent's type.
        assertEquals("image/*", one.type)
        assertArrayEquals(arrayOf(photo), got)

        val (several, cancelled) = choose(params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*, application/pdf", ""), Activity.RESULT_CANCELED, null)
        assertEquals("*/*", several.type)
        assertArrayEquals(arrayOf("image/*", "application/pdf"), several.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertEquals(true, several.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // A cancelled chooser hands null to the page.
        assertNull(cancelled)

        // A bare extension such as ".pdf" becomes its MIME type.
        assertEquals("application/pdf", choose(params(FileChooserParams.MODE_OPEN, ".pdf"), Activity.RESULT_CANCELED, null).first.type)
    }

    @Test
    fun aMultipleFilePickReachesThePageAsAllItsFilesInOrder() {
        val (a, b) = Uri.parse("content://media/2") to Uri.parse("content://media/3")
        // The two picks arrive only as clipData, with no data URI, so the shadowed parseResult
        // alone would return null.
        val pick = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        val (_, got) = choose(params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*"), Activity.RESULT_OK, pick)
        assertArrayEquals(arrayOf(a, b), got)
    }

    @Test
    fun geolocationIsAskedForSiteOriginsOnly() {
        val answers = ArrayList<Pair<String?, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        // An off-site origin is refused without a permission request.
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", callback)
        assertEquals(listOf<Pair<String?, Boolean>>("https://evil.example" to false), answers)

        chrome.onGeolocationPermissionsShowPrompt("https://zalvelia.example", callback)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        // Fine location is denied and coarse is granted, and the site is still allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals("https://zalvelia.example" to true, answers.last())
    }
}
