// The start: Robolectric hosts the app as Android would (the application made from the manifest,
// MainActivity started as the launcher starts it), runs the main looper, and prints what the
// screen shows. The site's stand-in (stubs/site) serves the app's calls: a user logs in on the site's
// page, which reports it as the page's probe would, the site offers a newer version, and a message
// waits in the user's inbox for the poll alarm. Where the screen asks something, it answers as a
// first-time user: it allows notifications and answers each dialog with its negative button.
// Run: mvn -B -q test-compile exec:exec
package com.zalvelia.app

import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalvelia.site.SiteStandIn
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("app: ${app.javaClass.simpleName} (${app.packageName})")
        val site = SiteStandIn()
        SiteStandIn.route()
        site.version = JSONObject().put("version_code", 32).put("title", "Zalvelia 1.6")
            .put("notes", "Швидше завантаження скриньки.").put("page_url", "https://zalvelia.example/app")
        CookieManager.getInstance().setCookie(MainActivity.START_URL, site.login("olena"))
        site.queue("olena", 501, "Олена", "Вітаю! Зустрінемось завтра о 10:00?", "/messages/501")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The content root is expected to hold the WebView as its first child, and the cast fails
        // otherwise.
        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        idle()
        println("screen: WebView at ${shadowOf(web).lastLoadedUrl}")
        // Robolectric's WebView renders nothing, so page-finished is called by hand to make the
        // client run its login probe.
        shadowOf(web).webViewClient.onPageFinished(web, MainActivity.START_URL)
        println("page: login probe ran: ${shadowOf(web).lastEvaluatedJavascript != null}")
        // The site's page shows the logged-in user, so its probe reports "1".
        val bridge = shadowOf(web).getJavascriptInterface("ZalveliaAndroid")
        // Called by reflection on the object registered under that interface name, the way the
        // page's JavaScript would call it.
        bridge.javaClass.getMethod("setLoggedIn", String::class.java).apply { isAccessible = true }.invoke(bridge, "1")
        idle()
        println("site: push token registered for olena: ${site.tokens["olena"]}")

        // Present only if the app asked for a permission during setup. The grant is written to the
        // shadow before the result callback, so checks inside the callback see it.
        shadowOf(activity).lastRequestedPermission?.let { request ->
            println("asks: ${request.requestedPermissions.joinToString()} -> allowed")
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        val answered = HashSet<Dialog>()
        // Answers dialogs newest first until none is left showing. answered keeps a dialog that
        // still shows after its click from being pressed again and looping forever.
        while (true) {
            idle()
            val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it !in answered } ?: break
            answered += dialog
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
            val message = dialog.findViewById<TextView>(android.R.id.message)?.text
            // Every dialog met here is taken to be an AlertDialog with a negative button, since
            // the cast and click depend on it.
            val later = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
            println("dialog: $title | $message -> ${later.text}")
            later.performClick()
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Fires each scheduled alarm once, whatever its trigger time, so the queued inbox message
        // is polled without waiting.
        alarms.scheduledAlarms.forEach { alarm ->
            println("alarm fires: ${shadowOf(alarm.operation).savedIntent.action}")
            alarms.fireAlarm(alarm)
        }
        idle()
        val nm = app.getSystemService(NotificationManager::class.java)
        // Title and text are read from the standard notification extras keys.
        shadowOf(nm).allNotifications.forEach { n ->
            println("notification: ${n.extras.getCharSequence("android.title")} | " +
                "${n.extras.getCharSequence("android.text")} (channel ${n.channelId})")
        }
        println("screen: WebView at ${shadowOf(web).lastLoadedUrl}")
        site.stop()
    }

    /** Runs the main looper, giving work on other threads (the update check) time to post back. */
    private fun idle() {
        // Ten rounds with 100 ms sleeps give background work about one second in all to post back.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs this class through JUnit from main so that Robolectric's runner builds the
            // Android environment. Exit code 1 on any failure lets the build see it.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
