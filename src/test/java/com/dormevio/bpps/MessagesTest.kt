/*
 * Checks the messages screen of MainActivity under Robolectric: opening it from the main screen's
 * menu or from the notification intent, the empty state, the list of stored messages newest first,
 * and marking an unread message read once it has been selected for a while. Messages go straight
 * into messageDb off the main thread, and the screen is checked after the main looper has run long
 * enough for its updates to show. Each test gets a newly started app from start, and stop
 * terminates it.
 */
package com.dormevio.bpps

import com.dormevio.bpps.AppStart.Companion.offMain
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dormevio.bpps.ui.main.MainFragment
import com.dormevio.bpps.ui.main.MessagesFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val app = RuntimeEnvironment.getApplication() as BppsApp
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = AppStart.start(app, mapOf("serverUri" to "tcp://127.0.0.1:1"))
    }

    @After
    fun stop() {
        app.setState(BppsApp.State.Terminate)
        app.stepCounter?.terminate()
    }

    /**
     * The fragment now in the container; the cast throws if another screen is shown.
     */
    private fun main() = activity.supportFragmentManager.findFragmentById(R.id.container) as MainFragment

    /**
     * The message text views of the rows the RecyclerView has laid out, from top to bottom.
     */
    private fun rows(): List<TextView> {
        val list = activity.findViewById<RecyclerView>(R.id.messagesList)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById(R.id.messageText) }
    }

    /** The screens' update timers that are running. */
    private fun timers() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name.startsWith("Timer-") }

    @Test
    fun withoutMessagesTheScreenSaysSoUntilOneArrives() {
        // Timer threads alive before the screen opens; the count must come back to this at the
        // end.
        val timers = timers()
        main().onOptionsItemSelected(RoboMenuItem(R.id.action_messages))
        AppStart.runMainLooper(500)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noMessagesText).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.messagesLayout).visibility)
        // Recreated, as after a rotation: the screen comes back, and a message arriving is shown.
        activity = AppStart.recreate()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MessagesFragment)
        offMain { app.messageDb!!.onMessageReceived("первое", 1) }
        AppStart.runMainLooper(1000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noMessagesText).visibility)
        assertEquals(listOf("первое"), rows().map { it.text.toString() })
        // The up arrow goes back to the main screen; the stopped screens' timers have ended.
        activity.onSupportNavigateUp()
        AppStart.runMainLooper(300)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MainFragment)
        // java.util.Timer names its threads Timer-N, so the count falls back once the stopped
        // screens' timers have ended.
        AppStart.waitFor("the timers of the stopped screens to end") { timers() == timers }
    }

    @Test
    fun theMessageNotificationOpensTheMessages() {
        val intent = Intent(app, MainActivity::class.java).putExtra("Notification", "ok")
        // The Notification extra marks the start as coming from the message notification.
        val opened = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        AppStart.runMainLooper(500)
        assertTrue(opened.supportFragmentManager.findFragmentById(R.id.container) is MessagesFragment)
        assertFalse(app.newMessagesShow)
    }

    @Test
    fun unreadMessagesAreShownBoldSelectedMarkedReadAndNewOnesAppear() {
        offMain {
            app.messageDb!!.onMessageReceived("первое", 1)
            app.messageDb!!.onMessageReceived("второе", 2)
            // getAll()[0] is the first message received, so only the second one stays unread.
            app.messageDb!!.onMessageRead(app.messageDb!!.getAll()[0])
        }
        app.newMessages = true
        main().onOptionsItemSelected(RoboMenuItem(R.id.action_new_messages))
        AppStart.runMainLooper(500)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MessagesFragment)
        // Newest first; the unread one is bold, selected, and its text is shown below the list.
        assertEquals(listOf("второе", "первое"), rows().map { it.text.toString() })
        assertEquals(Typeface.DEFAULT_BOLD, rows()[0].typeface)
        assertEquals(Typeface.DEFAULT, rows()[1].typeface)
        assertEquals("второе", activity.findViewById<TextView>(R.id.messageText).text.toString())

        // Selected for a second: stored as read, a read event queued, and no unread left.
        AppStart.runMainLooper(1500)
        val deadline = System.currentTimeMillis() + 5000
        while (app.newMessages && System.currentTimeMillis() < deadline)
            AppStart.runMainLooper(100)
        assertFalse(app.newMessages)
        assertTrue(offMain { app.messageDb!!.getNotReadMessages() }.isEmpty())
        // The read event names the message by imi 2, the id it was received with.
        assertTrue(offMain { app.messageEvtDb!!.getAll() }.any { it.eventType == MessageEvtDb.EVT_READ && it.imi == 2 })
        assertEquals(Typeface.DEFAULT, rows()[0].typeface)

        offMain { app.messageDb!!.onMessageReceived("третье", 3) }
        AppStart.runMainLooper(1000)
        // A new message goes to the top of the list.
        assertEquals("третье", rows()[0].text.toString())
    }
}
