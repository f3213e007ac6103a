// Stand-in for Firebase Cloud Messaging's client entry point. The real client needs Google Play
// services and Firebase's servers, which can't be had here; this one makes a device token itself
// and keeps it for the life of the process, handed out as a real play-services Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val deviceToken: String = "stub-" + UUID.randomUUID()

    /**
     * Completes at once with a locally made token; the real task waits for Firebase.
     */
    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
