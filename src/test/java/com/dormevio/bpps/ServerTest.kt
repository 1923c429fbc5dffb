/*
 * Runs the app against a real MQTT broker on the loopback address and checks what the app
 * publishes and how it handles messages sent to it. Before the app starts, a second Paho client in
 * the test subscribes to every topic under gdw_raw/<id>. That client stamps each arrival with the
 * wall-clock time in a synchronized list, which frames and gaps read back by topic. Each test
 * waits for ServerProc to reach a state, then seeds the app's databases or publishes to
 * gdw_in/<id>, and asserts on the captured frames, the queues and the UI.
 */
package com.dormevio.bpps

import com.dormevio.bpps.AppStart.Companion.offMain
import com.dormevio.bpps.AppStart.Companion.waitFor
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.view.View
import android.widget.ImageView
import com.dormevio.bpps.ui.main.MainFragment
import java.util.Collections
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Against the broker that scripts/broker.sh starts on 127.0.0.1 (1883 open, 1884 with a login). */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app = RuntimeEnvironment.getApplication() as BppsApp
    /**
     * A fresh id per run keeps the topics and the test client's id apart from earlier runs on the
     * same broker.
     */
    private val id = "t" + System.nanoTime()
    /** Topic, payload and the time it arrived. */
    private val received = Collections.synchronizedList(ArrayList<Triple<String, ByteArray, Long>>())
    /**
     * MemoryPersistence keeps the client's in-flight messages in memory, so nothing is written to
     * disk.
     */
    private val broker = MqttClient("tcp://127.0.0.1:1883", "test$id", MemoryPersistence())
    private lateinit var activity: MainActivity

    private fun startApp(settings: Map<String, String> = mapOf()) {
        broker.connect(MqttConnectOptions().apply { isCleanSession = true })
        // The listener runs on Paho's thread, which is why received is a synchronized list and its
        // readers take its lock.
        broker.subscribe("gdw_raw/$id/#", 1, IMqttMessageListener { topic, message -> received.add(Triple(topic, message.payload, System.currentTimeMillis())) })
        // serverSendPause 1 keeps the app's send rounds short enough for the waits below.
        activity = AppStart.start(app, mapOf("serverUri" to "tcp://127.0.0.1:1883", "id" to id, "serverSendPause" to "1") + settings)
    }

    @After
    fun stop() {
        app.setState(BppsApp.State.Terminate)
        app.stepCounter?.terminate()
        if (broker.isConnected) broker.disconnect()
    }

    /**
     * Iterating a synchronized list needs its lock held, or an arrival during the filter could
     * throw a concurrent modification error.
     */
    private fun frames(topic: String = "gdw_raw/$id") = synchronized(received) { received.filter { it.first == topic }.map { it.second } }

    /** Milliseconds between frames on gdw_raw/<id> that match, in the order they came. */
    private fun gaps(match: (ByteArray) -> Boolean) =
        synchronized(received) { received.filter { it.first == "gdw_raw/$id" && match(it.second) }.map { it.third } }.zipWithNext { a, b -> b - a }

    private fun statusIcon() = activity.findViewById<ImageView>(R.id.statusImage)

    /**
     * Gives the four big-endian bytes of a seconds value. For example, 1_700_000_000 is
     * 0x6553F100, which gives 0x65, 0x53, 0xF1, 0x00; the mask keeps one byte per shift.
     */
    private fun timeBytes(seconds: Long) = listOf(seconds ushr 24, seconds ushr 16, seconds ushr 8, seconds).map { (it and 0xff).toByte() }

    @Test
    fun withTheRightLoginTheAppSubscribesAndShowsTheLink() {
        startApp(mapOf("serverUri" to "tcp://127.0.0.1:1884", "serverLogin" to "bpps", "serverPassword" to "bpps-secret"))
        // After ProcPause, 300 ms on the main looper lets the status icon update before it is
        // read.
        waitFor("ProcPause") { app.serverProc?.state == ServerProc.State.ProcPause }
        AppStart.runMainLooper(300)
        assertEquals(View.VISIBLE, statusIcon().visibility)
        assertEquals(R.drawable.ic_status_ok_24, shadowOf(statusIcon().drawable).createdFromResId)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as MainFragment
        assertTrue(fragment.serverLinkState)
        // Subscribed: a message to gdw_in/<id> reaches the app.
        broker.publish("gdw_in/$id", byteArrayOf(0x01, 0x41), 1, false)
        waitFor("the message") { offMain { app.messageDb!!.getAll() }.isNotEmpty() }
    }

    @Test
    fun aWrongPasswordShowsTheFailureAndIsRetriedAfterTheRetryPeriod() {
        startApp(mapOf("serverUri" to "tcp://127.0.0.1:1884", "serverLogin" to "bpps", "serverPassword" to "wrong"))
        waitFor("the failure") { app.serverProc!!.connStatus == ServerProc.ConnStatus.Failed }
        // connFailedTick is set on each failed attempt, so a later change means the app retried.
        val firstFailure = app.serverProc!!.connFailedTick
        waitFor("ConnectPause") { app.serverProc!!.state == ServerProc.State.ConnectPause }
        AppStart.runMainLooper(300)
        assertEquals(R.drawable.ic_status_failed_24, shadowOf(statusIcon().drawable).createdFromResId)
        waitFor("the retry", 25) { app.serverProc!!.connFailedTick != firstFailure }
        // The retry came at least 10 s after the first failure.
        assertTrue(app.serverProc!!.connFailedTick - firstFailure >= 10000)
    }

    /** Local ends of the established connections from this machine to the broker's port 1883 (0x075B). */
    private fun brokerConnections() = listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { java.io.File(it).readLines().drop(1) }
        .map { it.trim().split(Regex("\\s+")) }.filter { it[2].endsWith(":075B") && it[3] == "01" }.map { it[1] }.toSet()

    @Test
    fun aChangedServerAddressMakesItReconnect() {
        startApp()
        waitFor("ProcPause") { app.serverProc?.state == ServerProc.State.ProcPause }
        // The snapshot also holds the test client's own connection, which stays open, so the check
        // below only asks that the set is no longer fully present.
        val connections = brokerConnections()
        // localhost reaches the same broker under a different URI string, so only the address text
        // changes.
        app.settings.serverUri = "tcp://localhost:1883"
        waitFor("the new address") { app.serverProc!!.serverUri == "tcp://localhost:1883" }
        waitFor("ProcPause again") { app.serverProc!!.connStatus == ServerProc.ConnStatus.Connected }
        // The old connection was closed.
        waitFor("the old connection closed") { !brokerConnections().containsAll(connections) }
    }

    @Test
    fun queuedDataGoesOutAndLeavesItsQueue() {
        startApp()
        waitFor("ProcPause") { app.serverProc?.state == ServerProc.State.ProcPause }
        // After each connect the bracelet alarm frame goes out: no battery news for 30 s sets 0x01.
        waitFor("the bracelet alarm frame") { frames().any { it.size == 10 && it[0] == 20.toByte() && it[1] == 32.toByte() && it[3] == 1.toByte() } }
        // Its second, 1_700_000_000, comes back as the four time bytes after the 0x10 lead byte
        // asserted below.
        val event = GBraFeProcessor.Event().apply { eventId = 0x02; second = 1_700_000_000L }
        offMain {
            // The time is in milliseconds, 1_700_000_000_000, and the location frame ends with the
            // seconds, 1_700_000_000.
            app.locationDb!!.insert(LocationDb.Location(LocationAcc.GpsLocationInfo(55.5, 37.25), null, MovAcc.MovInfo(false, true),
                1_700_000_000_000L, null, LocationAcc.BatteryInfo(80, false, 1L), null, null))
            // The two archive items differ in their last field. The DEFAULT item goes out as JSON
            // on ContArch/EVENT and the SYSTEM item on ContArch/SYSTEM_EVENT.
            app.contarchDb!!.insert(ContArchDb.Item(0, byteArrayOf(1, 0, 1, 2, 3, 4, 5, 6), 10L, 20L, "DEFAULT"))
            app.contarchDb!!.insert(ContArchDb.Item(0, byteArrayOf(6, 0, 0, 0, 0, 0, 0, 9), 30L, 30L, "SYSTEM"))
            app.gbrafeDb!!.insert(GBrafeDb.Item(0, event.serialize(), 0L, "EVENT"))
        }
        // The test takes all three tables being empty as the sign that their rows were sent.
        waitFor("the queues to empty") {
            offMain { app.locationDb!!.getAll().isEmpty() &&
                app.contarchDb!!.getAll().isEmpty() && app.gbrafeDb!!.getAll().isEmpty() }
        }
        // Gives the last frames time to reach the test client before they are counted.
        AppStart.runMainLooper(500)
        val location = frames().single { it[0] == 0x71.toByte() }
        assertEquals(0x50.toByte(), location[1])
        assertEquals(timeBytes(1_700_000_000L), location.takeLast(4))
        assertTrue(frames().any { it[0] == 0x02.toByte() && it[2] == 0x08.toByte() })
        assertEquals(listOf(0x10.toByte()) + timeBytes(1_700_000_000L), frames().single { it[0] == 0x10.toByte() }.toList())
        val contact = String(frames("gdw_raw/$id/ContArch/EVENT").single())
        assertTrue(contact, contact.contains("\"timeStart\":10") && contact.contains("\"type\":1"))
        assertTrue(String(frames("gdw_raw/$id/ContArch/SYSTEM_EVENT").single()).contains("\"time\":30"))

        // A sensor's alarm flags: the first snapshot, then a frame only for the change.
        val hubData = GashubProcessor.HubData.parse(byteArrayOf(1, 2, 3, 4, 5, 6, 90, 1, 1, 100, 0, 0, 0, 0, 0), 0)!!
        app.onGetGashubData(hubData)
        // In Kotlin, + binds tighter than shl, so this lead byte is ((sensor count + 1) shl 4) +
        // 4.
        waitFor("the first alarm snapshot") { frames().any { it[0] == ((hubData.sensorData.size + 1 shl 4) + 4).toByte() } }
        hubData.sensorData[0].stateChannel = 0x01
        // (1 shl 4) + 4 is 0x14, which is 20, the same lead byte as the bracelet alarm frame. The
        // it[1] != 32 test keeps that frame from matching.
        waitFor("the alarm change") { frames().any { it[0] == ((1 shl 4) + 4).toByte() && it[1] != 32.toByte() } }
    }

    @Test
    fun sosAndFreeFallGoOutOnceEach() {
        startApp()
        waitFor("ProcPause") { app.serverProc?.state == ServerProc.State.ProcPause }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as MainFragment
        // Takes the same path as a tap on the SOS menu item.
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.action_sos))
        app.putFf()
        waitFor("both frames") { frames().any { it[0] == 0x10.toByte() } && frames().any { it[0] == 0x20.toByte() } }
        // Three more seconds of send rounds would reveal any repeat of either frame.
        AppStart.runMainLooper(3000)
        val sos = frames().filter { it[0] == 0x10.toByte() }
        assertEquals(1, sos.size)
        assertEquals(5, sos[0].size)
        // sosBuffer holds milliseconds, so / 1000 gives the seconds carried in the frame's last
        // four bytes.
        assertEquals(timeBytes(app.sosBuffer[0] / 1000), sos[0].drop(1))
        assertEquals(1, frames().count { it[0] == 0x20.toByte() })
    }

    @Test
    fun serverMessagesAreStoredAcknowledgedAndNotifiedOnce() {
        startApp()
        waitFor("ProcPause") { app.serverProc?.state == ServerProc.State.ProcPause }
        assertFalse(app.newMessages)
        // Info type 0, imi 1: text; info type 1, imi 2: preset message 1.
        broker.publish("gdw_in/$id", byteArrayOf(0x11) + "Привет".toByteArray(), 1, false)
        // The same payload is sent twice, yet the stored list below holds the text once.
        broker.publish("gdw_in/$id", byteArrayOf(0x11) + "Привет".toByteArray(), 1, false)
        broker.publish("gdw_in/$id", byteArrayOf(0xA1.toByte(), 0x01), 1, false)
        waitFor("both messages") { offMain { app.messageDb!!.getAll() }.size >= 2 }
        AppStart.runMainLooper(1000)
        // The duplicate is stored once, and the 0x01 of the second payload is replaced by its
        // preset text.
        assertEquals(listOf("Привет", "ВСЕМ НА ВЫХОД"), offMain { app.messageDb!!.getAll() }.map { it.message })
        assertTrue(app.newMessages)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertNotNull(notifications.getNotification(2))
        // Masking with 0x0f keeps the low nibble even after toInt sign-extends a negative byte;
        // 0x23 and 0x0f is 3. Two such frames arrive, one per stored message, with none for the
        // duplicate.
        waitFor("the received events") { frames().count { it[0].toInt() and 0x0f == 3 } == 2 }
        AppStart.runMainLooper(1000)
        assertEquals(listOf(0x13.toByte(), 0x23.toByte()), frames().filter { it[0].toInt() and 0x0f == 3 }.map { it[0] })
    }

    @Test
    fun withEventsAckAnEventIsResentEachRoundUntilTheServerAcknowledgesIt() {
        // The phone's battery at 30 %; no location rows (the first is an hour away).
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
            .putExtra(BatteryManager.EXTRA_SCALE, 100))
        // locationPeriod 3600 keeps location rows out, while serverSendPause 2 and
        // batterySendPeriod 6 set the two spacings asserted below.
        startApp(mapOf("serverEventsAck" to "1", "serverSendPause" to "2", "batterySendPeriod" to "6", "locationPeriod" to "3600"))
        waitFor("ProcPause") { app.serverProc?.state == ServerProc.State.ProcPause }
        val event = GBraFeProcessor.Event().apply { eventId = 0x01; second = 1_700_000_100L }
        offMain { app.gbrafeDb!!.insert(GBrafeDb.Item(0, event.serialize(), 0L, "EVENT")) }
        waitFor("the event sent twice") { frames().count { it[0] == 0x20.toByte() } >= 2 }
        // With a 2 s pause, each resend comes at least 1.5 s after the previous one, leaving slack
        // for timing.
        assertTrue(gaps { it[0] == 0x20.toByte() }.all { it >= 1500 })
        // Resending leaves the row in gbrafeDb.
        assertEquals(1, offMain { app.gbrafeDb!!.getAll() }.size)
        // The acknowledgement payload is the event frame's lead byte, 0x20.
        broker.publish("gdw_in/$id", byteArrayOf(0x20), 1, false)
        waitFor("the event deleted") { offMain { app.gbrafeDb!!.getAll() }.isEmpty() }
        val sent = frames().count { it[0] == 0x20.toByte() }
        // 2.5 s covers more than one send round, so an unchanged count shows the resends stopped.
        AppStart.runMainLooper(2500)
        assertEquals(sent, frames().count { it[0] == 0x20.toByte() })

        // The battery frame went out at the connect and again once batterySendPeriod had passed.
        val battery: (ByteArray) -> Boolean = { it[0] == 0x02.toByte() }
        waitFor("the battery frame twice") { frames().count(battery) >= 2 }
        // The 30 is the battery percentage from the 30-of-100 broadcast above.
        assertEquals(listOf<Byte>(0x02, 0x08, 0x08, 30), frames().first(battery).take(4))
        // For a 6 s period, every gap between battery frames is at least 5.5 s.
        assertTrue(gaps(battery).all { it >= 5500 })
    }
}
