/*
 * Hosts one site in a full-screen WebView and routes the page's navigations, popups, downloads,
 * file choosers, JavaScript dialogs and location prompts to Android or to other apps. The page
 * reports login state through a JavaScript bridge; the activity stores it in the "zalvelia_watch"
 * preferences, and that flag decides when ZalveliaPush is armed and when inbox scheduling is
 * turned off. Links that arrive in intents are checked, held in pendingOpenUrl and loaded on
 * create, on a new intent or on resume. After the first layout a fixed chain of prompts runs:
 * notification permission, channels, a lock-screen guide, battery exemption, then an update check.
 * The awaitingSettings flag resumes that chain in onResume when the user comes back from a
 * settings screen.
 */
package com.zalvelia.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat

class MainActivity : AppCompatActivity() {
    private var webView: WebView? = null

    /**
     * Holds the page's open file-chooser request until filePicker returns. WebView expects every
     * callback to be answered exactly once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Together with geoCallback, this is the single location prompt that is waiting on the system
     * permission dialog. While it is set, any further prompts are denied.
     */
    private var geoOrigin: String? = null
    private var geoCallback: GeolocationPermissions.Callback? = null

    /**
     * Set when a dialog sends the user to a settings screen. onResume clears it and continues the
     * chain, and the dialogs' dismiss listeners skip their next step while it is true, so the
     * chain does not advance twice.
     */
    private var awaitingSettings = false
    /**
     * Holds the lock-screen guide while it is showing and is null after it is dismissed. It stops
     * the guide from stacking and holds back the update prompt.
     */
    private var lockDialog: AlertDialog? = null
    /**
     * Set by the guide's "later" button. It lives only in memory, so a new activity instance can
     * show the guide again.
     */
    private var lockSkippedThisSession = false
    /**
     * A link that passed ZalveliaWatchService.allowedSiteUrl and has not been loaded yet.
     */
    private var pendingOpenUrl: String? = null
    private var sessionLoggedIn = false

    /**
     * A multi-file pick arrives in clipData and is mapped to one Uri per item; otherwise
     * parseResult reads the single data Uri. Any result other than RESULT_OK sends null, which
     * tells the page the chooser was dismissed.
     */
    private val filePicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = fileCallback
            // Cleared before the answer is sent, so onDestroy or a later chooser cannot answer the
            // same callback again.
            fileCallback = null
            val uris = if (result.resultCode == Activity.RESULT_OK)
                result.data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                    ?: WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            else null
            cb?.onReceiveValue(uris)
        }

    /**
     * Either a fine or a coarse grant counts as allowed, the same rule locationGranted uses.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            finishGeoRequest(granted)
        }

    /**
     * The answer itself is ignored. The setup chain continues whether the permission was granted
     * or denied.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            continuePermissionSetup()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read before onStart, which uses the flag to call ZalveliaPush.onLoggedIn.
        sessionLoggedIn = getSharedPreferences("zalvelia_watch", MODE_PRIVATE)
            .getBoolean("logged_in", false)

        applyGoldStatusBar()

        val web = createWebView()
        webView = web

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are turned on for this one WebView, because the call takes the
            // view as an argument.
            setAcceptThirdPartyCookies(web, true)
        }

        setContentView(web)

        // Back steps through the WebView's history first and closes the activity only when there
        // is no page to go back to.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val view = webView ?: run { finish(); return }
                if (view.canGoBack()) view.goBack() else finish()
            }
        })

        rememberOpenUrl(intent)
        // restoreState returns null when the bundle holds no WebView state, so restored is true
        // only for a real restore.
        val restored = savedInstanceState != null && web.restoreState(savedInstanceState) != null
        // Precedence: an intent link wins over restored history, and START_URL is loaded only when
        // there is neither. For example, after a rotation with no link, the history is restored
        // and nothing new is loaded.
        when {
            pendingOpenUrl != null -> web.loadUrl(pendingOpenUrl!!)
            !restored -> web.loadUrl(START_URL)
        }

        // Posted to the decor view so the prompts start after the content view is attached and
        // laid out.
        window.decorView.post { startPermissionSetup() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(intent)
        rememberOpenUrl(intent)
        pendingOpenUrl?.let { webView?.loadUrl(it) }
    }

    override fun onStart() {
        super.onStart()
        if (sessionLoggedIn) {
            ZalveliaPush.onLoggedIn(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        // The link is cleared before it is loaded, so each held link is loaded at most once by
        // this path.
        val url = pendingOpenUrl
        if (url != null && webView != null) {
            pendingOpenUrl = null
            webView?.loadUrl(url)
        }
        webView?.onResume()

        if (awaitingSettings) {
            awaitingSettings = false
            continuePermissionSetup()
        }
    }

    override fun onPause() {
        webView?.onPause()
        // Rotations and a finishing activity are skipped. Cookies are written to disk before
        // ZalveliaPush.arm runs, while the app leaves the foreground.
        if (!isChangingConfigurations && !isFinishing && sessionLoggedIn) {
            CookieManager.getInstance().flush()
            armDelivery()
        }
        super.onPause()
    }

    private fun armDelivery() {
        ZalveliaPush.arm(applicationContext)
    }

    override fun onStop() {
        // Unlike onPause, this does not check isFinishing, so it also arms delivery when the
        // activity is being closed.
        if (!isChangingConfigurations && sessionLoggedIn) {
            CookieManager.getInstance().flush()
            armDelivery()
        }
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the WebView history into the bundle that onCreate later passes to restoreState.
        webView?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Pending location and file requests are answered with a denial or null before the WebView
        // is destroyed, so the page is never left waiting.
        finishGeoRequest(false)
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        webView?.apply {
            stopLoading()
            destroy()
        }
        super.onDestroy()
    }

    private fun rememberOpenUrl(source: Intent?) {
        // A new valid link replaces the held one. An intent with no valid link keeps the link that
        // was held before.
        pendingOpenUrl = consumeOpenUrl(source) ?: pendingOpenUrl
    }

    private fun consumeOpenUrl(source: Intent?): String? {
        if (source == null) return null
        // "open_url" takes precedence over "url". Only values accepted by
        // ZalveliaWatchService.allowedSiteUrl are used.
        val rawValue = source.getStringExtra("open_url") ?: source.getStringExtra("url")
        // A raw value of null, or any value the check rejects, gives null here and is never
        // loaded.
        val url = ZalveliaWatchService.allowedSiteUrl(rawValue)
        if (url != null) {
            // The extras are removed only after a link is accepted, so reading the same intent
            // object again yields no link.
            source.removeExtra("open_url")
            source.removeExtra("url")
        }
        return url
    }

    private fun applyGoldStatusBar() {
        window.statusBarColor = ContextCompat.getColor(this, R.color.gold)
        // isAppearanceLightStatusBars true draws dark status-bar icons so they stay visible on the
        // gold bar.
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = true
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        val web = WebView(this)
        // Uses the same color as the offline page background.
        web.setBackgroundColor(Color.parseColor(WINDOW_COLOR))
        web.isFocusable = true
        web.isFocusableInTouchMode = true
        web.overScrollMode = View.OVER_SCROLL_NEVER

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Together with multiple-window support, this sends window.open calls and
            // target=_blank links to SiteChromeClient.onCreateWindow instead of loading them in
            // place.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            setGeolocationEnabled(true)
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            val ua = userAgentString ?: ""
            // The app marker is appended only if it is missing, so the user-agent string never
            // carries it twice.
            if (!ua.contains("ZalveliaApp/")) {
                userAgentString = "$ua ZalveliaApp/1.5.16/31"
            }
        }

        // Exposed to page script as window.ZalveliaAndroid. LOGIN_PROBE calls setLoggedIn on it.
        web.addJavascriptInterface(ZalveliaBridge(), "ZalveliaAndroid")
        web.webViewClient = SiteWebViewClient()
        web.webChromeClient = SiteChromeClient()
        // Downloads with an http or https URL are handed to another app along with their MIME
        // type. Blank URLs and every other scheme are dropped.
        web.setDownloadListener { url, _, _, mimeType, _ ->
            if (url.isNullOrBlank()) return@setDownloadListener
            val uri = url.toUri()
            when (uri.scheme?.lowercase()) {
                "http", "https" -> openExternal(uri, mimeType)
                else -> return@setDownloadListener
            }
        }
        return web
    }

    private inner class ZalveliaBridge {
        @JavascriptInterface
        fun setLoggedIn(flag: String) {
            // Only the exact string "1" means logged in. Any other value, including "0", is
            // treated as logged out.
            val value = flag == "1"
            runOnUiThread {
                sessionLoggedIn = value
                getSharedPreferences("zalvelia_watch", MODE_PRIVATE).edit()
                    .putBoolean("logged_in", value).apply()
                // Logging in arms push at once. Logging out stops push and turns off the inbox
                // scheduler.
                if (value) {
                    ZalveliaPush.arm(applicationContext, true)
                } else {
                    ZalveliaPush.onLoggedOut(applicationContext)
                    ZalveliaInboxScheduler.disable(applicationContext)
                }
            }
        }
    }

    private inner class SiteWebViewClient : WebViewClient() {

        override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
            // Every client-certificate request is declined, so no certificate is ever sent.
            request.ignore()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // If the error URL has no readable host, the load is cancelled. Otherwise
            // ZalveliaTrust.allows makes the decision.
            val host = runCatching { error.url.toUri().host }.getOrNull()
            if (host != null && ZalveliaTrust.allows(this@MainActivity, host, error)) {
                handler.proceed()
            } else {
                handler.cancel()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url ?: return false
            val scheme = uri.scheme?.lowercase() ?: return false
            // Web, about: and data: URLs stay in the WebView (false). intent: URLs are parsed into
            // an Intent. Any other scheme, such as mailto: or tel:, is sent to an external app.
            return when (scheme) {
                "http", "https", "about", "data" -> false
                "intent" -> { openIntentUri(uri); true }
                else -> { openExternal(uri); true }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            // The login probe runs only on pages whose host matches START_URL's host, compared
            // without regard to case.
            val host = runCatching { url.toUri().host }.getOrNull() ?: return
            if (!host.equals(siteHost, ignoreCase = true)) return
            view.evaluateJavascript(LOGIN_PROBE, null)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Only failures of the main page are handled, and only while the activity is alive.
            // ERR_ABORTED (a load that was cancelled) and failures of non-web URLs are left alone.
            if (!request.isForMainFrame || isFinishing) return
            val description = error.description?.toString().orEmpty()
            if (description.contains("ERR_ABORTED", ignoreCase = true)) return
            val failedUrl = request.url?.toString().orEmpty()
            if (!failedUrl.startsWith("http://") && !failedUrl.startsWith("https://")) return
            // The offline page is loaded with START_URL as its base URL, and its retry link points
            // at the URL that failed.
            view.loadDataWithBaseURL(
                START_URL,
                offlineHtml(failedUrl),
                "text/html",
                "UTF-8",
                null
            )
        }
    }

    private inner class SiteChromeClient : WebChromeClient() {

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
            // Returning true means the app handles the dialog. Every path then confirms or cancels
            // the JsResult, because the page's script stays blocked until one of them happens.
            if (isFinishing) { result.cancel(); return true }
            AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                .setOnCancelListener { result.cancel() }
                .show()
            return true
        }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
            if (isFinishing) { result.cancel(); return true }
            AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
                .setOnCancelListener { result.cancel() }
                .show()
            return true
        }

        override fun onShowFileChooser(
            view: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Any earlier unanswered chooser is answered with null before the new callback
            // replaces it.
            fileCallback?.onReceiveValue(null)
            fileCallback = filePathCallback
            return try {
                filePicker.launch(fileChooserIntent(fileChooserParams))
                true
            } catch (e: Exception) {
                fileCallback = null
                filePathCallback?.onReceiveValue(null)
                false
            }
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            if (callback == null) return
            // Order of checks: deny while finishing or for an origin that is not the site's; grant
            // if the permission is already held; deny if another request is pending; otherwise ask
            // the system, and finishGeoRequest gives the answer. The false retain flag tells
            // WebView not to remember the answer.
            if (isFinishing || !isSiteOrigin(origin)) {
                callback.invoke(origin, false, false)
                return
            }
            if (locationGranted()) {
                callback.invoke(origin, true, false)
                return
            }
            if (geoCallback != null) {
                callback.invoke(origin, false, false)
                return
            }
            geoOrigin = origin
            geoCallback = callback
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }

        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            val hit = view?.hitTestResult
            // A tapped link is routed directly, and returning false means no window is created. A
            // protocol-relative target such as "//host/x" gets "https:" added only to read its
            // scheme. Relative links (no scheme) count as web links.
            if (hit?.type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                val target = hit.extra
                if (!target.isNullOrBlank()) {
                    val scheme = (if (target.startsWith("//")) "https:$target" else target)
                        .toUri().scheme?.lowercase()
                    if (scheme == null || scheme == "http" || scheme == "https") {
                        routePopup(target)
                        return false
                    }
                }
            }
            if (resultMsg == null) return false
            val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false

            // For any other window request, a hidden WebView with JavaScript off is given to the
            // page. PopupClient picks up the first real URL it tries to load.
            val popup = WebView(this@MainActivity)
            popup.settings.apply {
                javaScriptEnabled = false
            }
            popup.webViewClient = PopupClient(popup)
            transport.webView = popup
            resultMsg.sendToTarget()
            return true
        }
    }

    /**
     * Turns a popup window into one routed URL and then destroys it. consumed makes sure this
     * happens only once, whether take or the timeout runs first.
     */
    private inner class PopupClient(private val popup: WebView) : WebViewClient() {
        private var consumed = false

        init {
            // A popup that never reports a URL is destroyed after POPUP_TIMEOUT_MS (4 seconds).
            Handler(Looper.getMainLooper()).postDelayed({
                if (!consumed) {
                    consumed = true
                    popup.stopLoading()
                    popup.destroy()
                }
            }, POPUP_TIMEOUT_MS)
        }

        private fun take(url: String?): Boolean {
            // about:blank is skipped because a new window can load it before its real target.
            // Returning false lets that load go ahead.
            if (consumed || url.isNullOrBlank() || url.startsWith("about:blank")) return false
            consumed = true
            routePopup(url)
            // Destroying is posted to the main looper, so it runs after the popup's current
            // callback has returned.
            Handler(Looper.getMainLooper()).post {
                popup.stopLoading()
                popup.destroy()
            }
            return true
        }

        @Deprecated("Use the WebResourceRequest overload")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = take(url)

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            take(request.url?.toString())

        /**
         * Also takes the URL when a load starts, in case no override callback has seen it first.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            take(url)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Even a failed main-frame load still hands its URL on to routePopup.
            if (request.isForMainFrame) take(request.url?.toString())
        }
    }

    private fun locationGranted(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The fields are cleared before invoke, so later calls such as the one in onDestroy find
     * nothing pending. The method does nothing when no request is waiting.
     */
    private fun finishGeoRequest(allow: Boolean) {
        val callback = geoCallback ?: return
        val origin = geoOrigin
        geoCallback = null
        geoOrigin = null
        callback.invoke(origin, allow, false)
    }

    private fun isSiteOrigin(origin: String?): Boolean {
        // If siteHost is empty, every origin is rejected.
        if (origin.isNullOrBlank() || siteHost.isEmpty()) return false
        val host = origin.toUri().host ?: return false
        return host.equals(siteHost, ignoreCase = true)
    }

    private fun isGoogleMaps(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        val path = uri.path ?: ""
        if (host == "maps.app.goo.gl" || host == "maps.google.com" ||
            host.startsWith("maps.google.")
        ) {
            return true
        }
        val isGoogle = host == "google.com" || host.startsWith("www.google.")
        return isGoogle && (path == "/maps" || path.startsWith("/maps/"))
    }

    private fun routePopup(raw: String) {
        // "//host/path" is read as https. Any other string is parsed as it stands.
        val uri = if (raw.startsWith("//")) "https:$raw".toUri() else raw.toUri()
        val scheme = uri.scheme?.lowercase()
        when {
            // Maps links open in an external app. A Maps URI that has no scheme gets "https:"
            // added before it is sent.
            isGoogleMaps(uri) -> openExternal(
                if (uri.scheme.isNullOrBlank()) "https:$raw".toUri() else uri
            )
            scheme == "intent" -> openIntentUri(uri)
            // Web links and links with no scheme load in the main WebView using the raw string.
            // For example, "/about" loads relative to the current page.
            scheme == null || scheme == "http" || scheme == "https" -> webView?.loadUrl(raw)
            else -> openExternal(uri)
        }
    }

    /**
     * Parse failures are ignored. The component and selector are cleared and BROWSABLE is added,
     * so the intent can only resolve to activities that accept browsable links, never to a named
     * component.
     */
    private fun openIntentUri(uri: Uri) {
        val intent = try {
            Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
        } catch (e: Exception) {
            return
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        val fallback = intent.getStringExtra("browser_fallback_url")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no app handles the intent, browser_fallback_url is followed only if it is http
            // or https, through routePopup.
            if (fallback.isNullOrBlank()) return
            val fallbackScheme = fallback.toUri().scheme?.lowercase()
            if (fallbackScheme == "http" || fallbackScheme == "https") routePopup(fallback)
        }
    }

    /**
     * With a MIME type, the typed view intent is tried first, and if no app matches it is tried
     * again with the type left out. If the untyped attempt finds no handler, the request is
     * dropped.
     */
    private fun openExternal(uri: Uri, mimeType: String? = null) {
        val typed = !mimeType.isNullOrBlank()
        try {
            startActivity(viewIntent(mimeType, uri, typed))
        } catch (e: ActivityNotFoundException) {
            if (!typed) return
            try {
                startActivity(viewIntent(mimeType, uri, false))
            } catch (e2: ActivityNotFoundException) {
                // Nothing can handle it — give up quietly.
            }
        }
    }

    private fun viewIntent(mimeType: String?, uri: Uri, typed: Boolean): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        if (typed && !mimeType.isNullOrBlank()) intent.setDataAndType(uri, mimeType)
        else intent.data = uri
        return intent
    }

    private fun fileChooserIntent(params: FileChooserParams?): Intent {
        val accept = (params?.acceptTypes ?: emptyArray())
            .flatMap { it.split(',') }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            // An extension such as ".pdf" becomes its MIME type; an unknown one allows any file.
            .map { if (it.startsWith('.')) MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.substring(1)) ?: "*/*" else it }
            .distinct()
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = when {
                // Exactly one accepted type becomes the intent's type directly.
                accept.size == 1 -> accept[0]
                else -> "*/*"
            }
            if (accept.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, accept.toTypedArray())
            // Multiple selection is allowed only when the page asks for MODE_OPEN_MULTIPLE. The
            // results then come back through clipData in filePicker.
            if (params?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
    }

    private fun offlineHtml(retryUrl: String): String {
        val title = TextUtils.htmlEncode(getString(R.string.offline_title))
        val message = TextUtils.htmlEncode(getString(R.string.offline_message))
        val retry = TextUtils.htmlEncode(getString(R.string.offline_retry))
        // Every inserted string is HTML-encoded, including the failed URL placed in href, so
        // quotes or angle brackets in it cannot end the attribute or the markup.
        val safeRetry = TextUtils.htmlEncode(retryUrl)
        return """
            <!DOCTYPE html>
            <html lang="uk">
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>$title</title>
            <style>
              html, body { height: 100%; margin: 0; background: $WINDOW_COLOR; color: #f4efe4; font-family: sans-serif; }
              body { display: flex; align-items: center; justify-content: center; text-align: center; }
              main { padding: 32px 24px; max-width: 360px; }
              h1 { font-size: 22px; font-weight: 600; margin: 0 0 8px; }
              p { margin: 0; color: #b7b0a4; line-height: 1.45; }
              a { display: inline-block; margin-top: 22px; padding: 12px 22px; background: #d4af37; color: #0f0e0d; text-decoration: none; font-weight: 700; border-radius: 8px; }
            </style>
            </head>
            <body>
            <main>
              <h1>$title</h1>
              <p>$message</p>
              <a href="$safeRetry">$retry</a>
            </main>
            </body>
            </html>
        """.trimIndent()
    }

    private fun hasNotificationPermission(): Boolean {
        // Below Android 13 (TIRAMISU), posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun startPermissionSetup() {
        if (isFinishing) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hasNotificationPermission()) {
            continuePermissionSetup()
            return
        }
        val prefs = getSharedPreferences("zalvelia_watch", MODE_PRIVATE)
        // The permission is requested at most once per install, because "notif_asked" is saved
        // before the request is launched. In every other case the chain moves straight on.
        if (prefs.getBoolean("notif_asked", false)) {
            continuePermissionSetup()
            return
        }
        prefs.edit().putBoolean("notif_asked", true).apply()
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun continuePermissionSetup() {
        if (isFinishing) return
        // Channels are ensured every time the chain runs. A shown lock-screen guide stops the
        // chain here, and its dismiss listener or onResume continues it.
        ZalveliaInboxNotifications.ensureChannels(this)
        if (maybeAskLockScreen()) return
        askBatteryOnce()
    }

    private fun maybeAskLockScreen(): Boolean {
        // A guide that is already showing returns true so the caller waits. While finishing with
        // no guide showing, it returns false.
        if (isFinishing || lockDialog?.isShowing == true) return lockDialog?.isShowing == true
        if (lockSkippedThisSession) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false

        val prefs = getSharedPreferences("zalvelia_watch", MODE_PRIVATE)
        val hidden = ZalveliaInboxNotifications.lockScreenHidden(this)
        val guideOpened = prefs.getBoolean("lock_guide_opened", false)
        // The guide is never shown again once it has been opened. Otherwise it needs Android 8 or
        // later, and either hidden lock-screen notifications or a Xiaomi, Redmi or Poco device.
        if (guideOpened) return false
        if (!hidden && !isXiaomi()) return false

        lockDialog = AlertDialog.Builder(this)
            .setTitle(R.string.float_title)
            .setMessage(R.string.float_message)
            .setPositiveButton(R.string.float_open) { _, _ ->
                awaitingSettings = true
                // Choosing "open" marks the guide as opened and sets awaitingSettings, so the
                // dismiss listener does not go on to the battery prompt; onResume continues the
                // chain instead.
                prefs.edit().putBoolean("lock_guide_opened", true).apply()
                openNotificationSettings()
            }
            .setNegativeButton(R.string.battery_later) { _, _ ->
                lockSkippedThisSession = true
            }
            .setOnDismissListener {
                lockDialog = null
                // The "later" button and a plain dismiss both go on to the battery prompt.
                if (!awaitingSettings) askBatteryOnce()
            }
            .show()
        return true
    }

    private fun openNotificationSettings() {
        // Besides the standard EXTRA_APP_PACKAGE, the "app_package" and "app_uid" extras are
        // added. If no app handles this intent, the app-details screen is tried, and if that fails
        // too, nothing opens.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            putExtra("app_package", packageName)
            putExtra("app_uid", applicationInfo.uid)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:$packageName".toUri())
                )
            } catch (e2: ActivityNotFoundException) {
            }
        }
    }

    private fun isXiaomi(): Boolean {
        val maker = Build.MANUFACTURER.orEmpty().lowercase()
        val brand = Build.BRAND.orEmpty().lowercase()
        // Matches a substring in either the manufacturer or the brand. For example, a brand of
        // "Redmi" matches "redmi".
        return listOf("xiaomi", "redmi", "poco").any { maker.contains(it) || brand.contains(it) }
    }

    private fun askBatteryOnce() {
        if (isFinishing) return
        val prefs = getSharedPreferences("zalvelia_watch", MODE_PRIVATE)
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The exemption dialog is skipped if it was asked before or if the app is already exempt,
        // and the chain goes on to the update check.
        val already = prefs.getBoolean("battery_asked", false) ||
            power.isIgnoringBatteryOptimizations(packageName)
        if (already) {
            maybeAskAppUpdate()
            return
        }
        // Saved before the dialog is shown, so this dialog appears at most once per install.
        prefs.edit().putBoolean("battery_asked", true).apply()

        AlertDialog.Builder(this)
            .setTitle(R.string.battery_title)
            .setMessage(R.string.battery_message)
            .setPositiveButton(R.string.battery_allow) { _, _ ->
                awaitingSettings = true
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            "package:$packageName".toUri()
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    // If no system screen handles the request, the flag is reset, so the dismiss
                    // listener that follows goes on to the update check.
                    awaitingSettings = false
                }
            }
            .setNegativeButton(R.string.battery_later, null)
            .setOnDismissListener {
                if (!awaitingSettings) maybeAskAppUpdate()
            }
            .show()
    }

    private fun maybeAskAppUpdate() {
        // Skipped while the lock-screen guide is showing. The link that ZalveliaAppUpdate provides
        // is opened with openExternal.
        if (isFinishing || lockDialog?.isShowing == true) return
        ZalveliaAppUpdate.maybePrompt(this) { uri -> openExternal(uri) }
    }

    companion object {
        const val START_URL = "https://zalvelia.example/"
        private const val POPUP_TIMEOUT_MS = 4_000L
        private const val WINDOW_COLOR = "#0f0e0d"
        /**
         * The host of START_URL, used to check page hosts, location origins and which pages run
         * the login probe.
         */
        val siteHost: String = START_URL.toUri().host.orEmpty()

        /**
         * Reports "1" when the page has a .user-info element, and otherwise "0" when it has a
         * .site-header-auth-bar element. It sends nothing when neither element is present or when
         * the bridge is missing.
         */
        private const val LOGIN_PROBE = "(function(){if(!window.ZalveliaAndroid||!window.ZalveliaAndroid.setLoggedIn)return;if(document.querySelector('.user-info')){window.ZalveliaAndroid.setLoggedIn('1');return;}if(document.querySelector('.site-header-auth-bar')){window.ZalveliaAndroid.setLoggedIn('0');}})();"
    }
}
