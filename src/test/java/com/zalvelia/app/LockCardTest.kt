/*
 * Checks the lock-screen card. It appears only while the keyguard is locked, a tap opens the
 * message in MainActivity, it closes 12 s after the newest message and it closes when the user
 * unlocks. Helpers build the card from an intent and collect every text shown in its content view.
 */
package com.zalvelia.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockCardTest {
    private val url = "https://zalvelia.example/m/1"

    private fun lock() = shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

    /**
     * Builds and resumes the card directly from its intent, without going through show.
     */
    private fun card(title: String) =
        Robolectric.buildActivity(ZalveliaLockAlertActivity::class.java, ZalveliaLockAlertActivity.intent(app, title, "b", url)).setup()

    /**
     * Walks the view tree depth first and collects the text of every TextView.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun Activity.content(): ViewGroup = findViewById(android.R.id.content)

    @Test
    fun cardShowsOnlyWhileLockedAndATapOpensTheMessage() {
        // With the keyguard unlocked, show starts nothing.
        ZalveliaLockAlertActivity.show(app, "Олена", "Привіт", url)
        assertNull(shadowOf(app).nextStartedActivity)
        lock()
        ZalveliaLockAlertActivity.show(app, "Олена", "Привіт", url)
        // When locked, show also leaves an alarm for the card, which cancel later removes.
        assertEquals(listOf(".ZalveliaLockAlertActivity"), alarmTargets())
        val card = Robolectric.buildActivity(ZalveliaLockAlertActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(texts(card.content()).containsAll(listOf("Олена", "Привіт")))

        (card.content().getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        val open = shadowOf(card).nextStartedActivity
        assertEquals(".MainActivity", open.component?.shortClassName)
        assertEquals(url, open.getStringExtra("open_url"))
        assertTrue(card.isFinishing)
        ZalveliaLockAlertActivity.cancel(app)
        assertEquals(emptyList<String>(), alarmTargets())
    }

    @Test
    fun cardClosesTwelveSecondsAfterTheNewestMessageOrOnUnlock() {
        lock()
        val main = shadowOf(Looper.getMainLooper())
        val controller = card("A")
        // The timer restarts with each new message. "B" arrives at 10 s, and at 21 s, eleven
        // seconds after "B", the card is still open. At 22 s, twelve seconds after "B", it closes.
        main.idleFor(Duration.ofSeconds(10))
        controller.newIntent(ZalveliaLockAlertActivity.intent(app, "B", "b", url))
        assertTrue("B" in texts(controller.get().content()))
        main.idleFor(Duration.ofSeconds(11))
        assertFalse(controller.get().isFinishing)
        main.idleFor(Duration.ofSeconds(1))
        assertTrue(controller.get().isFinishing)

        val other = card("C").get()
        // The unlock broadcast closes a card that is still inside its 12 s.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idleMain()
        assertTrue(other.isFinishing)
    }
}
