package com.zalvelia.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import com.zalvelia.site.SiteStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Getters, so each access reads the current test's application rather than one captured earlier.
 */
val app: ZalveliaApp get() = RuntimeEnvironment.getApplication() as ZalveliaApp
val prefs: SharedPreferences get() = app.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [what] gives a value, for work that other threads post back. */
fun <T : Any> waitFor(what: () -> T?): T {
    // 250 rounds of 20 ms give about five seconds before the assertion error.
    repeat(250) {
        idleMain()
        what()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Lets work that other threads began (a token sync after the site's answer) finish, then runs the main looper. */
fun settle() {
    // A fixed 300 ms pause suits work that leaves nothing to wait for, such as a follow-up sync.
    Thread.sleep(300)
    idleMain()
}

/** The components that the alarms now set would start. */
fun alarmTargets(): List<String?> =
    alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.component?.shortClassName }

/** MainActivity started as the launcher (or a notification) starts it. */
fun launch(
    intent: Intent = Intent(app, MainActivity::class.java),
    notificationsAllowed: Boolean = false,
): ActivityController<MainActivity> {
    // A granted permission makes the setup chain skip its notification request.
    if (notificationsAllowed) shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/**
 * Assumes the WebView is the first child of the content view.
 */
val MainActivity.web: WebView get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** The site's stand-in, with "olena" logged in there and her session cookie where the page's login leaves it. */
fun siteWithOlena(): SiteStandIn = SiteStandIn().also {
    SiteStandIn.route()
    // The session cookie goes under START_URL, where fetchInbox and the token post look for it.
    CookieManager.getInstance().setCookie(MainActivity.START_URL, it.login("olena"))
}

/** What the site's page reports through the app's JavaScript interface. */
fun MainActivity.pageReportsLoggedIn(flag: String) {
    val bridge = shadowOf(web).getJavascriptInterface("ZalveliaAndroid")
    // Reflection reaches setLoggedIn as the page would call it. isAccessible is set first so the
    // invoke is permitted.
    bridge.javaClass.getMethod("setLoggedIn", String::class.java).apply { isAccessible = true }.invoke(bridge, flag)
    // Runs the main looper so that posted effects are in place before the caller asserts.
    idleMain()
}

/** Lets the next alert through: the debounce time lives in an object that outlasts each test. */
fun allowNextAlert() =
    ZalveliaAlertSound::class.java.getDeclaredField("lastAt").apply { isAccessible = true }.setLong(null, 0L)

/** A request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : android.webkit.WebResourceRequest {
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The newest activity that [activity] started, after the main looper has run. */
fun lastStarted(activity: android.app.Activity): Intent? {
    // Runs the main looper first so that starts posted there have happened.
    idleMain()
    return shadowOf(activity).nextStartedActivity
}
