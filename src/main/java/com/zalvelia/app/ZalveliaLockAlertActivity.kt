/*
 * Shows a full-screen card over the lock screen for an incoming message and closes it when the
 * device unlocks, when the card is tapped, or after SHOW_MS. Three paths lead to finish: the
 * dismiss timer, the ACTION_USER_PRESENT receiver, and a 250 ms poll of the keyguard and screen
 * state. The companion's show starts the card directly and also arms an alarm 350 ms later through
 * the REQ_LOCK PendingIntent, but only while the device is locked. Because the launch intent is
 * SINGLE_TOP, a repeat launch reaches onNewIntent, which rebuilds the card and restarts the timer.
 * Tapping the card opens MainActivity with the card's open_url.
 */
package com.zalvelia.app

import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class ZalveliaLockAlertActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The isFinishing guard skips a second finish when another path has already closed the card.
     */
    private val dismiss = Runnable { if (!isFinishing) finish() }
    /**
     * This holds the wall time of the latest card and is reset in onNewIntent; watchUnlock uses it
     * as a grace period.
     */
    private var shownAt = 0L
    private val unlockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_USER_PRESENT) finish()
        }
    }
    // احتياطي: نراقب حالة القفل ونُغلق الكارت عند فتح الجهاز.
    private val watchUnlock = object : Runnable {
        override fun run() {
            // The first check runs 800 ms after onCreate, past the 500 ms grace. After onNewIntent
            // resets shownAt, ticks within 500 ms skip the check, so a card just delivered is not
            // closed by a momentary unlocked reading.
            if (System.currentTimeMillis() - shownAt > 500L && !locked()) {
                finish()
                return
            }
            // Reposts itself every 250 ms until the device reads unlocked or onDestroy removes it.
            handler.postDelayed(this, 250L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shownAt = System.currentTimeMillis()
        showOverLock()
        setContentView(buildCard(intent))
        registerUnlock()
        // The card closes after 12000 ms unless it closes sooner.
        handler.postDelayed(dismiss, SHOW_MS)
        handler.postDelayed(watchUnlock, 800L)
    }

    /**
     * SINGLE_TOP brings a repeat launch here instead of stacking a second card.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // إشعار جديد والكارت مفتوح: حدّث المحتوى بدل كدس شاشات.
        setIntent(intent)
        shownAt = System.currentTimeMillis()
        showOverLock()
        setContentView(buildCard(intent))
        // Removing the old callback restarts the full timer. A card shown at 0 s and refreshed at
        // 10 s closes at 22 s, not 12 s.
        handler.removeCallbacks(dismiss)
        handler.postDelayed(dismiss, SHOW_MS)
    }

    override fun onDestroy() {
        // Passing null removes all pending callbacks, which stops both dismiss and watchUnlock
        // from touching a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        // unregisterReceiver throws if the receiver was never registered, so the exception is
        // swallowed.
        try { unregisterReceiver(unlockReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun registerUnlock() {
        val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
        // The overload that takes an export flag exists from API 33, so older versions use the
        // plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(unlockReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(unlockReceiver, filter)
        }
    }

    private fun locked(): Boolean {
        val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val power = getSystemService(POWER_SERVICE) as PowerManager
        // A screen that is off counts as locked, so the card stays while the display sleeps even
        // if the keyguard is dismissed.
        return keyguard.isKeyguardLocked || !power.isInteractive
    }

    @Suppress("DEPRECATION")
    private fun showOverLock() {
        // From API 27 the activity methods are set; the window flags below are added on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        )
        // Sets vendor-specific extraFlags bits via reflection where the field exists.
        try {
            // getField throws where the field is absent, and the catch then leaves the window
            // unchanged.
            val field = WindowManager.LayoutParams::class.java.getField("extraFlags")
            val params = window.attributes
            val flags = field.getInt(params) or 0x00000008 or 0x00000010 or 0x00000080
            field.setInt(params, flags)
            // Reassigning the attributes applies the modified params to the window.
            window.attributes = params
        } catch (_: Exception) {
        }
    }

    private fun buildCard(source: Intent): FrameLayout {
        // A missing or blank title falls back to the app name; a missing body becomes empty and
        // its line is omitted.
        val title = source.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: getString(R.string.app_name)
        val body = source.getStringExtra(EXTRA_BODY).orEmpty()
        // الرابط يُلتقط بالقيمة ليبقى مرتبطاً بهذا الكارت.
        val openUrl = source.getStringExtra("open_url")
        val page = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            setPadding(dp(16), dp(16), dp(16), dp(16))
            background = GradientDrawable().apply {
                cornerRadius = dp(22).toFloat()
                setColor(0xFFF4F4F5.toInt())
            }
            elevation = dp(12).toFloat()
            // The listener uses the openUrl captured from this intent, so a later onNewIntent
            // builds a new card with its own URL.
            setOnClickListener { openMessage(openUrl) }
        }
        card.addView(
            ImageView(this).apply {
                setImageResource(R.mipmap.ic_launcher_round)
                layoutParams = LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(12) }
            },
        )
        val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        text.addView(TextView(this).apply {
            setText(R.string.lock_app_now)
            setTextColor(0xFF6B6B70.toInt())
            textSize = 12f
        })
        text.addView(TextView(this).apply {
            this.text = title
            setTextColor(0xFF1C1C1E.toInt())
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(2), 0, 0)
        })
        if (body.isNotBlank()) {
            text.addView(TextView(this).apply {
                this.text = body
                setTextColor(0xFF3A3A3C.toInt())
                textSize = 18f
                maxLines = 4
                setPadding(0, dp(4), 0, 0)
            })
        }
        // Width 0 with weight 1 gives the text column the width left after the 36 dp icon and its
        // 12 dp margin.
        card.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The card spans the width minus 20dp each side and is centred vertically.
        page.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            leftMargin = dp(20)
            rightMargin = dp(20)
        })
        return page
    }

    private fun openMessage(openUrl: String?) {
        startActivity(Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity at the top of its task
            // receives the intent instead of a new instance being created.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A null or blank URL adds no extra.
            if (!openUrl.isNullOrBlank()) putExtra("open_url", openUrl)
        })
        // The card closes right after handing off to MainActivity.
        finish()
    }

    /**
     * Converts dp to pixels and truncates. At density 2.0, dp(16) gives 32 px; at density 1.5,
     * dp(22) gives 33 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    companion object {
        const val EXTRA_TITLE = "lock_title"
        const val EXTRA_BODY = "lock_body"
        private const val REQ_LOCK = 71005
        private const val SHOW_MS = 12_000L

        // Performs the same check as locked(), but from any Context, without an activity instance.
        fun deviceLocked(context: Context): Boolean {
            val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return keyguard.isKeyguardLocked || !power.isInteractive
        }

        // The URL travels under the "open_url" key, which buildCard reads back.
        fun intent(context: Context, title: String, body: String, url: String): Intent =
            Intent(context, ZalveliaLockAlertActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_NO_ANIMATION,
                )
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
                .putExtra("open_url", url)

        fun cancel(context: Context) {
            val app = context.applicationContext
            val alarms = app.getSystemService(AlarmManager::class.java) ?: return
            // Intent matching ignores extras and flags, so this bare intent finds the
            // PendingIntent created by schedule. FLAG_NO_CREATE returns null when none exists, and
            // the method then exits.
            val pending = PendingIntent.getActivity(
                app,
                REQ_LOCK,
                Intent(app, ZalveliaLockAlertActivity::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            ) ?: return
            alarms.cancel(pending)
            // The alarm is cancelled, and then the PendingIntent itself is dropped.
            pending.cancel()
        }

        /** بدء مباشر للكارت ثم منبّه احتياطي ما دام الجهاز مقفولاً. */
        fun show(context: Context, title: String, body: String, url: String) {
            // Nothing happens when the device is unlocked.
            if (!deviceLocked(context)) return
            val app = context.applicationContext
            // A direct start can throw from the background; the exception is swallowed, and the
            // alarm below still follows.
            try { app.startActivity(intent(app, title, body, url)) } catch (_: Exception) {}
            // If the direct start succeeded, the alarm 350 ms later reaches onNewIntent and
            // refreshes the same card.
            schedule(app, title, body, url)
        }

        /**
         * يجدول فتح الكارت عبر AlarmManager بعد لحظة قصيرة، مع الرجوع إلى
         * منبّه دقيق إن تعذّر setAlarmClock.
         */
        fun schedule(context: Context, title: String, body: String, url: String) {
            if (!deviceLocked(context)) return
            val app = context.applicationContext
            val alarms = app.getSystemService(AlarmManager::class.java) ?: return
            // The same request code with FLAG_UPDATE_CURRENT replaces the extras with the newest
            // title, body and URL, and any earlier pending alarm is replaced.
            val pending = PendingIntent.getActivity(
                app,
                REQ_LOCK,
                intent(app, title, body, url),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val at = System.currentTimeMillis() + 350L
            try {
                // One PendingIntent serves both as the alarm's show intent and as the operation it
                // fires.
                alarms.setAlarmClock(AlarmManager.AlarmClockInfo(at, pending), pending)
            } catch (_: Exception) {
                try {
                    // RTC_WAKEUP matches the wall-clock value held in at.
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
                } catch (_: Exception) {}
            }
        }

        /**
         * هل يحظر MIUI إظهار نافذة فوق شاشة القفل للتطبيق؟ يفحص appops 10020
         * على أجهزة Xiaomi/Redmi/Poco.
         * يرجع false حين لا ينطبق (ليس Xiaomi) أو يتعذر قياس الوضع.
         */
        fun miuiBlocksLockView(context: Context): Boolean {
            val maker = Build.MANUFACTURER.lowercase()
            // Matching is on the lowercased manufacturer string, so "Redmi" or "POCO" also match.
            if (!maker.contains("xiaomi") && !maker.contains("redmi") && !maker.contains("poco")) return false
            return try {
                val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                // The method is looked up by reflection. A missing method or an unexpected return
                // type ends in the catch, which returns false.
                val method = ops.javaClass.getMethod("checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
                val mode = method.invoke(ops, 10020, android.os.Process.myUid(), context.packageName) as Int
                // Any mode other than MODE_ALLOWED counts as blocked.
                mode != AppOpsManager.MODE_ALLOWED
            } catch (_: Exception) { false }
        }
    }
}
