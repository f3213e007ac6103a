/*
 * Asks a remote version endpoint on a background thread whether a newer version code exists, then
 * shows an update dialog on the main thread. The "zalvelia_watch" preferences store the last
 * prompted code and the time Later was pressed. The same code is not offered again within 24 h of
 * a Later. The shared dialogShown flag is set when the dialog opens and cleared on dismiss, so
 * dialogs do not stack.
 */
package com.zalvelia.app

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object ZalveliaAppUpdate {

    private const val PREF_SEEN_CODE = "update_seen_code"
    private const val PREF_LATER_AT = "update_later_at"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
     */
    private const val INTERVAL_MS = 24L * 60 * 60 * 1000

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Checked before the fetch and again in show(), because another dialog may open while the
     * request runs.
     */
    private var dialogShown = false

    fun maybePrompt(activity: Activity, openUrl: (Uri) -> Unit) {
        if (activity.isFinishing || dialogShown) return
        Thread {
            val json = fetch() ?: return@Thread
            if (!json.optBoolean("ok", false)) return@Thread
            val code = json.optInt("version_code", 0)
            // A missing version_code reads as 0, so it is ignored like any code at or below 31.
            if (code <= 31) return@Thread

            val prefs = activity.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
            val seen = prefs.getInt(PREF_SEEN_CODE, 0)
            val laterAt = prefs.getLong(PREF_LATER_AT, 0L)
            // Example: Later is pressed at T for code 35. A check at T+23h is skipped, one at
            // T+25h prompts again, and a new code 36 prompts at once. "Update now" stores the code
            // but no time, so it suppresses the prompt only while an earlier Later for that code
            // is under 24 h old.
            if (seen == code && System.currentTimeMillis() - laterAt < INTERVAL_MS) {
                return@Thread
            }

            mainHandler.post { show(activity, json, code, openUrl) }
        }.start()
    }

    private fun show(
        activity: Activity,
        json: JSONObject,
        code: Int,
        openUrl: (Uri) -> Unit,
    ) {
        // The activity may have finished during the fetch, so the state is rechecked on the main
        // thread.
        if (activity.isFinishing || dialogShown) return
        dialogShown = true
        val title = json.optString("title").ifBlank { activity.getString(R.string.update_title) }
        val notes = json.optString("notes").ifBlank {
            activity.getString(R.string.update_message)
        }
        // Prefers page_url and falls back to apk_url; if both are blank, "Update now" only records
        // the code.
        val url = json.optString("page_url").ifBlank { json.optString("apk_url") }

        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(notes)
            .setPositiveButton(R.string.update_now) { _, _ ->
                remember(activity, code, later = false)
                if (url.isNotBlank()) openUrl(Uri.parse(url))
            }
            .setNegativeButton(R.string.update_later) { _, _ ->
                remember(activity, code, later = true)
            }
            .setOnDismissListener { dialogShown = false }
            .show()
    }

    private fun remember(activity: Activity, code: Int, later: Boolean) {
        activity.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
            .edit()
            .putInt(PREF_SEEN_CODE, code)
            .apply {
                // This apply is Kotlin's scope function on the Editor, so putLong runs only for
                // Later. The .apply() after it is the Editor's own asynchronous write.
                if (later) putLong(PREF_LATER_AT, System.currentTimeMillis())
            }
            .apply()
    }

    /**
     * Returns null on a non-2xx status, a blank body or any exception, including malformed JSON.
     * The connection is disconnected in every case.
     */
    private fun fetch(): JSONObject? {
        val url = URL("https://app-site.example/api/app_version.php")
        var conn: HttpURLConnection? = null
        return try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
            }
            // HTTP_OK is 200, so only statuses 200 through 299 are read.
            if (conn.responseCode !in HttpURLConnection.HTTP_OK..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            if (body.isNullOrBlank()) null else JSONObject(body)
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
