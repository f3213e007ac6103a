/*
 * Feeds data and notification messages to ZalveliaFirebaseService and checks the notifications it
 * posts. A repeated message_id gives one notification, the relative url opens on the site in
 * MainActivity, a notification payload with a blank title posts nothing and a titled one posts
 * under its message id.
 */
package com.zalvelia.app

import android.Manifest
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    @Test
    fun pushedMessageBecomesOneNotificationThatOpensItsUrl() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(ZalveliaFirebaseService::class.java)
        val message = RemoteMessage(mapOf("title" to "Олена", "body" to "Привіт", "url" to "/m/5", "message_id" to "5"))
        service.onMessageReceived(message)
        // The same message twice still leaves a single notification.
        service.onMessageReceived(message)
        val note = notifications.allNotifications.single()
        assertEquals(ZalveliaInboxNotifications.CHANNEL_ID, note.channelId)
        assertEquals("Олена", note.extras.getString("android.title"))
        val tap = shadowOf(note.contentIntent).savedIntent
        assertEquals(".MainActivity", tap.component?.shortClassName)
        assertEquals("https://zalvelia.example/m/5", tap.getStringExtra("open_url"))

        // A notification payload whose title is only a space is dropped.
        service.onMessageReceived(RemoteMessage(mapOf("message_id" to "6"), RemoteMessage.Notification(" ", null)))
        assertEquals(1, notifications.allNotifications.size)
        service.onMessageReceived(RemoteMessage(mapOf("message_id" to "7"), RemoteMessage.Notification("Новина", "Текст")))
        // The notification is looked up under id 7, the message's message_id.
        assertEquals("Новина", notifications.getNotification(7).extras.getString("android.title"))
    }
}
