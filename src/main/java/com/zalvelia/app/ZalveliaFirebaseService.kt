/*
 * Handles FCM callbacks. A new token is posted with register=true on a background thread. Each
 * incoming message becomes a one-item JSON batch for ZalveliaInboxNotifications.postBatch,
 * together with a factory for the tap intent. A partial wake lock of up to 20 s keeps the CPU
 * awake; it is never released explicitly and ends when its timeout runs out.
 */
package com.zalvelia.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject

class ZalveliaFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Thread { ZalveliaPush.postToken(this, token, register = true) }.start()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalvelia:fcm").apply {
            setReferenceCounted(false)
            try {
                acquire(20_000L)
            } catch (_: Exception) {
            }
        }

        val data = message.data
        // Data-payload fields win; a blank data title or body falls back to the notification
        // payload.
        val title = data["title"].orEmpty().ifBlank { message.notification?.title.orEmpty() }
        val body = data["body"].orEmpty().ifBlank { message.notification?.body.orEmpty() }
        val link = data["url"].orEmpty()
        // A message with neither a title nor a body posts nothing, and the wake lock is left to
        // time out.
        if (title.isBlank() && body.isBlank()) return

        // A missing or non-numeric message_id, such as "abc", is replaced by the current time in
        // ms.
        val id = data["message_id"]?.toLongOrNull() ?: System.currentTimeMillis()
        val item = JSONObject()
            .put("id", id)
            .put("title", title)
            .put("body", body)
            .put("url", link)

        ZalveliaInboxNotifications.postBatch(
            context = this,
            items = JSONArray().put(item),
            summary = null,
            openIntent = openIntent(this),
        )
    }

    companion object {
        const val ACTION_OPEN = "OPEN_ZALVELIA_INBOX"

        /** The tap of each message notification: MainActivity on the message's URL. */
        fun openIntent(context: Context): (String, Int) -> PendingIntent = { url, noteId ->
            Intent(context, MainActivity::class.java).apply {
                // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top receives the intent
                // instead of a new copy being created.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                action = ACTION_OPEN
                if (url.isNotBlank()) {
                    putExtra("open_url", url)
                }
            }.let { intent ->
                PendingIntent.getActivity(
                    context,
                    noteId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        }
    }
}
