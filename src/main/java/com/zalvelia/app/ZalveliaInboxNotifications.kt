/*
 * Turns server-supplied message and summary JSON into high-priority notifications on one channel,
 * and skips anything already shown. postBatch checks the posting permission and recreates the
 * channel with ensureChannels. It maps each server id to a notification id with noteId, builds
 * each notification with buildAlert and hands the list to deliver. deliver records the posted ids
 * in the same SharedPreferences file that seenIds reads. The seen list is a comma-separated string
 * capped at the 40 newest ids, so an item is posted once unless its mark is pushed out. Reflection
 * helpers try optional channel and notification setters and swallow any failure.
 */
package com.zalvelia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

/** Каналы и пуши «Мои сообщения». */
object ZalveliaInboxNotifications {

    /**
     * ensureChannels deletes only the ids in legacyChannels, so a channel under a changed id stays
     * on the device unless it is listed there.
     */
    const val CHANNEL_ID = "zalvelia_messages_v10"
    /** noteId never gives a shown item 0, so the summary cannot take a message's place or seen mark. */
    private const val SUMMARY_NOTE_ID = 0

    private val legacyChannels = arrayOf(
        "zalvelia_watch", "zalvelia_inbox", "zalvelia_inbox_v2", "zalvelia_inbox_v3",
        "zalvelia_messages_v2", "zalvelia_messages_v3", "zalvelia_messages_v4",
        "zalvelia_messages", "zalvelia_messages_v5", "zalvelia_messages_v6",
        "zalvelia_messages_v7", "zalvelia_messages_v8", "zalvelia_messages_v9",
        "zalvelia_tech",
    )

    /**
     * Deletes each listed old channel, then creates the current one; below API 26 channels do not
     * exist and nothing happens. The platform keeps user-changed settings when an existing channel
     * id is created again, so calling this on every batch does not undo the user's choices.
     */
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        legacyChannels.forEach { nm.deleteNotificationChannel(it) }

        val sound = Settings.System.DEFAULT_NOTIFICATION_URI
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val ch = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.messages_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.messages_channel_desc)
            enableVibration(true)
            // Pattern in milliseconds: 0 before the start, buzz 180, pause 80, buzz 180.
            vibrationPattern = longArrayOf(0, 180, 80, 180)
            enableLights(true)
            lightColor = ContextCompat.getColor(context, R.color.gold)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
            setSound(sound, attrs)
        }
        // Applied before createNotificationChannel, because changes made to the object after
        // registration do not reach the system.
        enableXiaomiChannel(ch)
        nm.createNotificationChannel(ch)
    }

    /**
     * Returns true when the channel hides content on the lock screen, and also when the channel
     * has not been created yet; below API 26 there are no channels, so it returns false.
     */
    fun lockScreenHidden(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        val ch = nm.getNotificationChannel(CHANNEL_ID) ?: return true
        return ch.lockscreenVisibility == Notification.VISIBILITY_SECRET
    }

    /**
     * Показать пуши с сервера.
     * [openIntent] получает URL и id уведомления.
     */
    fun postBatch(
        context: Context,
        items: JSONArray,
        summary: JSONObject?,
        openIntent: (String, Int) -> PendingIntent,
    ): PostedAlert? {
        // Below API 33 posting needs no runtime permission; without the permission the whole batch
        // is dropped and no seen marks are written.
        if (!canPost(context)) return null
        ensureChannels(context)
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
        // Read once per batch, so two items with the same noteId in one array are both queued; the
        // second notify with that id replaces the first.
        val seen = seenIds(prefs)
        // decodeResource can return null; buildAlert passes the value straight to setLargeIcon.
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)

        val toPost = ArrayList<Pair<Int, Notification>>()
        var firstAlert: PostedAlert? = null

        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val serverId = item.optLong("id", 0)
            val title = item.optString("title", "")
            val body = item.optString("body", "")
            val url = ZalveliaWatchService.resolveInboxUrl(item.optString("url", ""))
            val noteId = noteId(serverId)
            // Skips ids whose noteId is 0, URLs that resolveInboxUrl rejects with null, and ids
            // already in the seen list.
            if (noteId == 0 || url == null || seen.contains(noteId.toString())) continue
            val n = buildAlert(app, title, body, largeIcon, openIntent(url, noteId))
            toPost.add(noteId to n)
            // Only the first queued item becomes the returned PostedAlert; a blank title falls
            // back to the app name, as in buildAlert.
            if (firstAlert == null) firstAlert = PostedAlert(title.ifBlank { app.getString(R.string.app_name) }, body, url, noteId)
        }

        if (summary != null) {
            val title = summary.optString("title", "")
            val body = summary.optString("body", "")
            val url = ZalveliaWatchService.resolveInboxUrl(summary.optString("url", ""))
            // The summary always uses id 0, so once posted it is marked "0" and later summaries
            // are skipped until that mark falls out of the 40-entry list.
            if (url != null && !seen.contains(SUMMARY_NOTE_ID.toString())) {
                val n = buildAlert(app, title, body, largeIcon, openIntent(url, SUMMARY_NOTE_ID))
                toPost.add(SUMMARY_NOTE_ID to n)
                if (firstAlert == null) {
                    firstAlert = PostedAlert(title.ifBlank { app.getString(R.string.app_name) }, body, url, SUMMARY_NOTE_ID)
                }
            }
        }

        // With nothing new there is no notification, no wake call and a null result.
        if (toPost.isEmpty()) {
            return null
        }

        val screenOff = !screenOn(app)
        if (screenOff) {
            // Экран погашен — показываем пуш и чуть позже будим экран.
            deliver(app, toPost)
            // Runs on the main looper 400 ms after delivery and calls
            // ZalveliaAlertSound.wakeScreen with 15 000; with the screen on, only deliver runs.
            Handler(Looper.getMainLooper()).postDelayed({
                ZalveliaAlertSound.wakeScreen(app, 15_000L)
            }, 400)
        } else {
            deliver(app, toPost)
        }

        return firstAlert
    }

    private fun buildAlert(
        context: Context,
        title: String,
        body: String,
        largeIcon: Bitmap?,
        contentIntent: PendingIntent,
    ): Notification {
        // A blank body falls back to the title, and a blank title falls back to the app name, so
        // the text line is never empty.
        val safeTitle = title.ifBlank { context.getString(R.string.app_name) }
        val safeBody = body.ifBlank { safeTitle }
        val now = System.currentTimeMillis()
        // Priority MAX and public visibility matter before API 26, where channel settings do not
        // apply; setOnlyAlertOnce keeps an update under the same id from sounding again.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setLargeIcon(largeIcon)
            .setColor(ContextCompat.getColor(context, R.color.gold))
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setTicker(safeBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
            .setWhen(now)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentIntent)
        val n = builder.build()
        // Called on the built object because it edits the Notification's fields and extras
        // directly.
        decorateXiaomi(n)
        return n
    }

    /**
     * Each id is marked seen only after its own notify returns; an id refused with
     * SecurityException is skipped unmarked, so the next batch can try it again.
     */
    private fun deliver(context: Context, items: List<Pair<Int, Notification>>) {
        val posted = ArrayList<String>()
        for ((id, n) in items) {
            try {
                NotificationManagerCompat.from(context).notify(id, n)
                posted.add(id.toString())
            } catch (e: SecurityException) {
            }
        }
        if (posted.isNotEmpty()) {
            rememberSeen(context, posted)
        }
    }

    private const val PREF_SEEN = "seen_note_ids"

    /**
     * The stored value looks like "12,705032705,0"; a blank or missing value gives an empty set,
     * and empty pieces are dropped.
     */
    private fun seenIds(prefs: android.content.SharedPreferences): Set<String> {
        val raw = prefs.getString(PREF_SEEN, "") ?: ""
        if (raw.isBlank()) return emptySet()
        return raw.split(',').filter { it.isNotBlank() }.toSet()
    }

    private fun rememberSeen(context: Context, ids: List<String>) {
        val prefs = context.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
        // The set union keeps existing ids first and new ones after, so takeLast(40) drops the
        // oldest: 38 stored plus 5 new gives 43, and the first 3 stored ids go.
        val merged = (seenIds(prefs) + ids).toList().takeLast(40)
        prefs.edit().putString(PREF_SEEN, merged.joinToString(",")).apply()
    }

    private fun enableXiaomiChannel(channel: NotificationChannel) {
        val setterNames = arrayOf(
            "setCanShowOnKeyguard", "setShowOnKeyguard", "enableKeyguard",
            "setCanShowFloat", "setShowFloat", "enableFloat", "setCanFloat",
            "setHeadsUp", "setCanHeadsUp",
        )
        // Calls each named setter that takes one boolean parameter with true; names the runtime
        // class lacks are skipped, and any error is ignored.
        for (name in setterNames) {
            try {
                val m = channel.javaClass.methods.firstOrNull {
                    it.name == name && it.parameterTypes.size == 1 &&
                        (it.parameterTypes[0] == java.lang.Boolean.TYPE ||
                            it.parameterTypes[0] == java.lang.Boolean::class.java)
                }
                m?.invoke(channel, true)
            } catch (_: Throwable) {
            }
        }
        // Then walks the class chain up to, but not including, Object, and sets to true every
        // boolean field whose lower-case name contains keyguard, float or headsup; fields of other
        // types are left alone.
        var c: Class<*>? = channel.javaClass
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                val n = f.name.lowercase()
                if (n.contains("keyguard") || n.contains("float") || n.contains("headsup")) {
                    try {
                        f.isAccessible = true
                        when (f.type) {
                            java.lang.Boolean.TYPE -> f.setBoolean(channel, true)
                            java.lang.Boolean::class.java -> f.set(channel, true)
                        }
                    } catch (_: Throwable) {
                    }
                }
            }
            c = c.superclass
        }
    }

    private fun decorateXiaomi(notification: Notification) {
        try {
            // Tries the public field first, then a declared one made accessible; if neither
            // exists, the outer catch ends the method silently.
            val field = try {
                notification.javaClass.getField("extraNotification")
            } catch (_: NoSuchFieldException) {
                notification.javaClass.getDeclaredField("extraNotification").apply { isAccessible = true }
            }
            // When the field is null, a new instance is created by reflection and stored back
            // before the setters run.
            val ext = field.get(notification)
                ?: Class.forName("android.app.MiuiNotification").getDeclaredConstructor().newInstance()
                    .also { field.set(notification, it) }
            invokeBool(ext, "setEnableFloat", true)
            invokeBool(ext, "setEnableKeyguard", true)
            invokeInt(ext, "setFloatTime", 10_000)
            notification.extras.putBoolean("miui.enableFloat", true)
            notification.extras.putBoolean("miui.enableKeyguard", true)
        } catch (_: Throwable) {
        }
    }

    /**
     * Does nothing when no public one-argument boolean method has this name; an exception from the
     * call itself reaches the caller.
     */
    private fun invokeBool(target: Any, name: String, value: Boolean) {
        val m = target.javaClass.methods.firstOrNull {
            it.name == name && it.parameterTypes.size == 1 &&
                (it.parameterTypes[0] == java.lang.Boolean.TYPE ||
                    it.parameterTypes[0] == java.lang.Boolean::class.java)
        } ?: return
        m.invoke(target, value)
    }

    private fun invokeInt(target: Any, name: String, value: Int) {
        val m = target.javaClass.methods.firstOrNull {
            // Matches only a primitive int parameter, not a boxed Integer.
            it.name == name && it.parameterTypes.size == 1 && it.parameterTypes[0] == Integer.TYPE
        } ?: return
        m.invoke(target, value)
    }

    private fun screenOn(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // postBatch treats a non-interactive device as screen off and schedules the delayed wake
        // call.
        return pm.isInteractive
    }

    private fun canPost(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Ids up to 1_900_000_000 fit in an Int and are used as they are. Larger ones fold the high 32
     * bits into the low ones: 5_000_000_000 (high word 1) becomes 5_000_000_001, which truncates
     * to 705_032_705. Non-positive ids give 0, which postBatch treats as unusable.
     */
    private fun noteId(messageId: Long): Int {
        if (messageId <= 0) return 0
        if (messageId <= 1_900_000_000L) return messageId.toInt()
        return (messageId xor (messageId ushr 32)).toInt()
    }

    /**
     * Returned by postBatch to describe the first notification queued in the batch.
     */
    data class PostedAlert(val title: String, val body: String, val url: String, val noteId: Int)
}
