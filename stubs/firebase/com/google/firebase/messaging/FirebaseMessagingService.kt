// Stand-in for Firebase Cloud Messaging's service base class: an Android Service whose callbacks
// the app overrides. Nothing here talks to Firebase; a run or test hands messages and tokens in.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Receives nothing itself; the real service dispatches intents from Play services.
 */
abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
