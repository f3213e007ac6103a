/*
 * At process start, creates the notification channels, cancels any lock alert, then arms push with
 * retry.
 */
package com.zalvelia.app

import android.app.Application

class ZalveliaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        ZalveliaInboxNotifications.ensureChannels(this)
        ZalveliaLockAlertActivity.cancel(this)
        ZalveliaPush.arm(this, retry = true)
    }
}
