/*
 * Gets the current FCM token asynchronously and reports it through ZalveliaPush.postToken on a new
 * thread: register=true from sync, register=false from clear. The completion listeners run on the
 * main thread, which is why the post is moved off it.
 */
package com.zalvelia.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

object ZalveliaFcm {

    @JvmStatic
    fun sync(context: Context) {
        val app = context.applicationContext
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            if (!token.isNullOrBlank()) {
                Thread { ZalveliaPush.postToken(app, token, register = true) }.start()
            } else {
                // Without a token, a logged-in user gets ZalveliaInboxScheduler enabled instead.
                val prefs = app.getSharedPreferences("zalvelia_watch", Context.MODE_PRIVATE)
                // Reads the logged_in flag from the same "zalvelia_watch" preferences file used by
                // the update prompt.
                if (prefs.getBoolean("logged_in", false)) {
                    ZalveliaInboxScheduler.enable(app)
                }
            }
        }
    }

    @JvmStatic
    fun clear(context: Context) {
        // Does nothing when no token is available, otherwise reports it with register=false.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            if (!token.isNullOrBlank()) {
                Thread { ZalveliaPush.postToken(context.applicationContext, token, register = false) }
                    .start()
            }
        }
    }
}
