// Stand-in for Firebase Cloud Messaging's RemoteMessage: a pushed message's data fields and its
// optional notification block.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
) {
    /**
     * Only title and body here; the real Notification carries more fields.
     */
    class Notification(val title: String?, val body: String?)
}
