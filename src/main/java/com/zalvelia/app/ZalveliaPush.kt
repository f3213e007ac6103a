/*
 * Keeps server-side push registration in step with the login flag kept in the "zalvelia_watch"
 * preferences. arm reads that flag: when it is set, arm enables the inbox scheduler, calls
 * onLoggedIn and can queue two more attempts; when it is clear, arm cancels pending attempts and
 * disables the scheduler. onLoggedIn and onLoggedOut reach ZalveliaFcm through reflection, and
 * postToken sends the token over HTTP with the WebView's cookies. For a registration, postToken
 * also records in "fcm_ok" whether the server accepted the token.
 */
package com.zalvelia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Регистрирует FCM-токен на сервере после входа и удаляет его при выходе.
 */
object ZalveliaPush {

    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Every queued retry is tagged with this object, so removeCallbacksAndMessages(retryToken)
     * drops only these callbacks and leaves other main-looper work alone.
     */
    private val retryToken = Any()

    fun arm(context: Context, retry: Boolean = false) {
        val app = context.applicationContext
        val p = app.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
        val loggedIn = p.getBoolean("logged_in", false)
        if (!loggedIn) {
            retryHandler.removeCallbacksAndMessages(retryToken)
            ZalveliaInboxScheduler.disable(app)
            return
        }
        ZalveliaInboxScheduler.enable(app)
        onLoggedIn(app)
        if (retry) {
            // Earlier retries are cleared first, so repeated calls leave at most two pending; with
            // base 1000 ms they run at uptime 4000 and 16000 ms.
            retryHandler.removeCallbacksAndMessages(retryToken)
            val base = SystemClock.uptimeMillis()
            retryHandler.postAtTime({ onLoggedIn(app) }, retryToken, base + 3000L)
            retryHandler.postAtTime({ onLoggedIn(app) }, retryToken, base + 15000L)
        }
    }

    // ZalveliaFcm is looked up by name so the app still runs without it.
    fun onLoggedIn(context: Context) {
        try {
            Class.forName("com.zalvelia.app.ZalveliaFcm")
                .getMethod("sync", Context::class.java)
                .invoke(null, context.applicationContext)
        } catch (e: Exception) {
        }
    }

    fun onLoggedOut(context: Context) {
        // Pending retries are cancelled before clearing, so a queued sync cannot run after logout.
        retryHandler.removeCallbacksAndMessages(retryToken)
        try {
            Class.forName("com.zalvelia.app.ZalveliaFcm")
                .getMethod("clear", Context::class.java)
                .invoke(null, context.applicationContext)
        } catch (e: Exception) {
        }
    }

    fun postToken(context: Context, token: String, register: Boolean) {
        val app = context.applicationContext
        val base = MainActivity.START_URL.trimEnd('/')
        val path = if (register) "/api/app_push_register.php" else "/api/app_push_unregister.php"
        val cookieMgr = CookieManager.getInstance()
        // Pending cookies are flushed, then the cookie is looked up under the base with a trailing
        // slash and, if that is blank, without it; a blank result sends no Cookie header.
        cookieMgr.flush()
        val cookieHeader = cookieMgr.getCookie("$base/").orEmpty()
            .ifBlank { cookieMgr.getCookie(base).orEmpty() }
        val body = "token=" + URLEncoder.encode(token, "UTF-8")
        val url = URL(base + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            if (cookieHeader.isNotBlank()) setRequestProperty("Cookie", cookieHeader)
        }
        try {
            // The call is synchronous, so the calling thread blocks until the write and the
            // response finish or a 12-second timeout ends them.
            conn.outputStream.use { out ->
                out.write(body.toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The body is scanned as text rather than parsed, so fcm_ok becomes true only when it
            // contains "ok":true and "fcm":true and lacks "logged_in":false; an empty, error or
            // other body stores false.
            if (register) {
                val p = app.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
                val loggedOut = response.contains("\"logged_in\":false")
                val pushReady = response.contains("\"fcm\":true")
                val registered = response.contains("\"ok\":true")
                if (!loggedOut && registered && pushReady) {
                    p.edit().putBoolean("fcm_ok", true).apply()
                } else {
                    p.edit().putBoolean("fcm_ok", false).apply()
                }
                if (p.getBoolean("logged_in", false)) {
                    ZalveliaInboxScheduler.enable(app)
                }
            }
        } catch (e: Exception) {
            // When the request throws, fcm_ok is not changed and the scheduler is enabled without
            // reading the login flag.
            if (register) ZalveliaInboxScheduler.enable(app)
        } finally {
            conn.disconnect()
        }
    }
}
