/*
 * Runs one inbox poll and turns its answer into notifications and the next alarm. startPoll reads
 * the generation counter, then fetches the inbox on a new thread, but only when the logged_in flag
 * is set, and posts the result to deliver on the main looper. deliver drops a result whose run
 * stop has since moved past, or one that arrives after logout. On a failed fetch it schedules a
 * retry. Otherwise it posts the batch, sounds the alert and shows the lock card when postBatch
 * returns one, then schedules the next poll. The counter and the "zalvelia_watch" preferences are
 * the only state shared between the calling thread and the fetch thread.
 */
package com.zalvelia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import androidx.core.net.toUri
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Polls the site's inbox for the logged-in user and posts what is new. An object, not an Android
 * Service: the poll alarm's receiver starts it, and a receiver could not start a background
 * service on Android 8+.
 */
object ZalveliaWatchService {

    /**
     * Bound to the main looper, so deliver and everything it starts run on the main thread,
     * whichever thread the fetch used.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** stop moves this on, so a poll begun before it posts and schedules nothing. */
    private val generation = AtomicInteger()

    /** The URL when it is an http(s) URL on the site's host, else null. */
    fun allowedSiteUrl(raw: String?): String? {
        // Null, empty and whitespace-only input are all refused before parsing.
        if (raw.isNullOrBlank()) return null
        val uri = raw.toUri()
        // Lowercased, so "HTTPS" passes while schemes such as "javascript" or "content" give null.
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        return if (uri.host.equals(MainActivity.siteHost, ignoreCase = true)) raw else null
    }

    /** A site path resolves against the site and a blank value gives its start page. */
    fun resolveInboxUrl(raw: String): String? {
        // A blank value falls back to the start page without passing through allowedSiteUrl.
        if (raw.isBlank()) return MainActivity.START_URL
        val url = runCatching { URI(MainActivity.START_URL).resolve(raw.trim()).toString() }
            .getOrNull()
        return allowedSiteUrl(url)
    }

    /** Returns at once: the fetch runs on its own thread, and its result is posted on the main one. */
    fun startPoll(context: Context) {
        val app = context.applicationContext
        // Captured before the thread starts, so a stop at any point after this call makes deliver
        // discard this run.
        val run = generation.get()
        Thread {
            // A logged-out start skips the network and hands null on. deliver then returns at its
            // logged-in check without scheduling anything.
            val inbox = if (loggedIn(app)) fetchInbox() else null
            mainHandler.post { deliver(app, run, inbox) }
        }.start()
    }

    fun stop(context: Context) {
        // Incrementing makes the run value held by every poll already under way differ from the
        // counter, so none of them posts or schedules.
        generation.incrementAndGet()
    }

    private fun loggedIn(app: Context): Boolean =
        app.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE).getBoolean("logged_in", false)

    private fun deliver(app: Context, run: Int, inbox: JSONObject?) {
        // Both checks run again on the main thread because logout or stop may happen while the
        // fetch is still on its thread.
        if (run != generation.get() || !loggedIn(app)) return
        if (inbox == null) {
            // A null inbox means the request, status or JSON failed, so the shorter retry interval
            // is used instead of nextInterval.
            ZalveliaInboxScheduler.schedule(app, ZalveliaInboxScheduler.RETRY_INTERVAL_MS)
            return
        }
        // A reply without an "items" array counts as an empty batch, and a missing "summary" is
        // passed on as null.
        val alert = ZalveliaInboxNotifications.postBatch(
            context = app,
            items = inbox.optJSONArray("items") ?: JSONArray(),
            summary = inbox.optJSONObject("summary"),
            openIntent = ZalveliaFirebaseService.openIntent(app),
        )
        // The sound and the lock card come only when postBatch returns an alert. The title, body
        // and url of that alert fill the card.
        if (alert != null) {
            ZalveliaAlertSound.alert(app)
            ZalveliaLockAlertActivity.show(app, alert.title, alert.body, alert.url)
        }
        // Every delivered poll re-arms the alarm, so polling continues only through this call or
        // the retry above.
        ZalveliaInboxScheduler.schedule(app, ZalveliaInboxScheduler.nextInterval(app))
    }

    /** The user's new inbox items, with the same site and cookies as ZalveliaPush.postToken; null on failure. */
    private fun fetchInbox(): JSONObject? {
        val base = MainActivity.START_URL.trimEnd('/')
        val cookies = CookieManager.getInstance()
        // The cookie lookup tries the start URL with a trailing slash and then without one. No
        // cookie at all gives an empty string, and the request then goes out with no Cookie
        // header.
        val cookie = cookies.getCookie("$base/").orEmpty().ifBlank { cookies.getCookie(base).orEmpty() }
        // Declared outside try so that finally can disconnect even when openConnection or the
        // status read throws.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$base/api/app_inbox.php").openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 12_000
                setRequestProperty("Accept", "application/json")
                if (cookie.isNotBlank()) setRequestProperty("Cookie", cookie)
            }
            // Any status outside 2xx gives null. finally still runs on this early return.
            if (conn.responseCode !in 200..299) return null
            // The body must be a JSON object whose "ok" is true. An "ok" of false or missing gives
            // null, and a parse or I/O exception reaches the catch and also gives null.
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                .takeIf { it.optBoolean("ok", false) }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
