/*
 * Plays advertising BLE devices by handing the app's scan callback ScanResults built from raw
 * advertisement bytes, then checks how the app classifies, lists, links and forwards them. start
 * launches the app and waits until the scanner has the app's callback; advertise, manufacturer,
 * eddystone and instance build the records, while texts, text and popup read and drive the
 * screens. One test also subscribes to an MQTT broker on localhost port 1883 to see the frames the
 * app publishes. stop terminates the app after every test.
 */
package com.dormevio.bpps

import com.dormevio.bpps.AppStart.Companion.offMain
import com.dormevio.bpps.AppStart.Companion.waitFor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dormevio.bpps.ui.main.SensorListArrayAdapter
import java.util.Collections
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The test plays the devices: it hands the app's scan callback results with advertisement bytes. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val app = RuntimeEnvironment.getApplication() as BppsApp
    private lateinit var activity: MainActivity
    private val hub = "AA:BB:CC:DD:EE:01"
    private val bracelet = "AA:BB:CC:DD:EE:02"
    /**
     * A ten-byte Eddystone namespace; under it, the instance's first byte decides between beacon
     * and token, as the first test asserts.
     */
    private val namespace = byteArrayOf(0xFF.toByte(), 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88.toByte())

    @After
    fun stop() {
        app.setState(BppsApp.State.Terminate)
        app.stepCounter?.terminate()
    }

    /**
     * In a map sum the right side wins, so a setting passed here replaces the default server
     * address.
     */
    private fun start(settings: Map<String, String>) {
        activity = AppStart.start(app, mapOf("serverUri" to "tcp://127.0.0.1:1") + settings)
        waitFor("scanning") { callback() != null }
    }

    private fun callback(): ScanCallback? {
        // Robolectric's shadow of the LE scanner keeps the callbacks handed to it; the first one
        // is the app's.
        val scanner = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        return shadowOf(scanner).scanCallbacks.firstOrNull()
    }

    private fun advertise(addr: String, name: String?, rssi: Int, record: ByteArray) {
        val device = ShadowBluetoothDevice.newInstance(addr)
        shadowOf(device).setName(name)
        // Called straight from the test thread; callback type 1 is CALLBACK_TYPE_ALL_MATCHES.
        callback()!!.onScanResult(1, ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L))
    }

    /**
     * One AD structure: its length byte counts the type byte and everything after it, so 4 data
     * bytes give 7; type 0xFF is manufacturer data, followed here by two 0xFF company bytes.
     */
    private fun manufacturer(data: ByteArray) = byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + data

    /**
     * The 16-bit service UUID list with 0xFEAA, then service data of length 23: type, the two UUID
     * bytes, frame 0, tx power, the 10-byte namespace, the 6-byte instance and 2 reserved bytes.
     */
    private fun eddystone(ns: ByteArray, instance: ByteArray) =
        byteArrayOf(3, 3, 0xAA.toByte(), 0xFE.toByte(), 23, 0x16, 0xAA.toByte(), 0xFE.toByte(), 0, 0xEE.toByte()) + ns + instance + byteArrayOf(0, 0)

    /**
     * Six instance bytes: top first, low last, zeros between.
     */
    private fun instance(top: Int, low: Int) = byteArrayOf(top.toByte(), 0, 0, 0, 0, low.toByte())

    /**
     * Each row's TextViews joined by spaces, so an empty name leaves two spaces, as in the hub's
     * row.
     */
    private fun texts(id: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(id)
        return (0 until list.childCount).map { row ->
            val group = list.getChildAt(row) as android.view.ViewGroup
            (0 until group.childCount).joinToString(" ") { (group.getChildAt(it) as TextView).text.toString() }
        }
    }

    /**
     * Clicking the row opens its popup menu; the chosen action runs, and the looper gets 1.2 s to
     * apply it.
     */
    private fun popup(list: Int, row: Int, action: Int) {
        activity.findViewById<RecyclerView>(list).getChildAt(row).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(action, 0)
        AppStart.runMainLooper(1200)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun devicesAreClassifiedListedStrongestFirstAndLinkedFromTheList() {
        start(mapOf("gashubAddr" to hub))
        advertise(hub, null, -50, manufacturer(byteArrayOf(1, 2, 3, 4, 5, 6, 90, 0)))
        // AD type 9 with length 7: the type byte plus six letters.
        advertise(bracelet, "GBraFe", -40, byteArrayOf(7, 9) + "GBraFe".toByteArray())
        advertise("AA:BB:CC:DD:EE:03", null, -70, eddystone(namespace, instance(0x01, 5)))
        advertise("AA:BB:CC:DD:EE:04", null, -60, eddystone(namespace, instance(0xFF, 7)))
        advertise("AA:BB:CC:DD:EE:05", "Other", -30, byteArrayOf(6, 9) + "Other".toByteArray())
        // The strongest signal of all, but under another namespace.
        advertise("AA:BB:CC:DD:EE:06", null, -20, eddystone(ByteArray(10), instance(0x01, 6)))
        // Only four of the six are kept: the device named Other and the one under the other
        // namespace are missing from scanList.
        assertEquals(mapOf(hub to BppsApp.DeviceType.Gashub, bracelet to BppsApp.DeviceType.GBraFe,
            "AA:BB:CC:DD:EE:03" to BppsApp.DeviceType.Beacon, "AA:BB:CC:DD:EE:04" to BppsApp.DeviceType.GToken),
            app.scanList.mapValues { it.value.deviceType })
        waitFor("the scan list") { texts(R.id.scanList).size == 4 }
        // Strongest first: -40, -50, -60, -70.
        assertEquals(listOf("GB $bracelet GBraFe -40", "GH $hub  -50", "GT AA:BB:CC:DD:EE:04  -60", "BC AA:BB:CC:DD:EE:03  -70"),
            texts(R.id.scanList))

        // Row 3 is the beacon, which is not linked; the toast names its type.
        popup(R.id.scanList, 3, R.id.action_scan_item_link)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Beacon"))
        popup(R.id.scanList, 2, R.id.action_scan_item_link)
        waitFor("the linked token") { texts(R.id.linkedList).any { it.startsWith("GToken AA:BB:CC:DD:EE:04") } }
        // Saved, and read back at the next start, which keeps only the configured addresses.
        val saved = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).all.values.filterIsInstance<String>()
        assertTrue(saved.any { it.contains("AA:BB:CC:DD:EE:04") })

        // From the linked devices list: process now, then unlink, which deletes its history.
        val token = app.linkList["AA:BB:CC:DD:EE:04"]!!
        // A history row for the token, so that unlinking has one to delete.
        offMain { app.hardwareHistoryDb.insert(HardwareHistoryDb.HardwareHistory(0, token.persist.addr, "{}")) }
        val row = texts(R.id.linkedList).indexOfFirst { it.startsWith("GToken") }
        popup(R.id.linkedList, row, R.id.action_link_item_process)
        // Either the request is still pending or the app has already begun to connect.
        assertTrue(token.forceProc || token.status == BppsApp.DeviceProcStatus.Connecting)
        // The row is looked up again, since the list may have changed after the process action.
        popup(R.id.linkedList, texts(R.id.linkedList).indexOfFirst { it.startsWith("GToken") }, R.id.action_link_item_unlink)
        assertTrue(token.persist.addr !in app.linkList)
        waitFor("the history deleted") { offMain { app.hardwareHistoryDb.loadByAddr(token.persist.addr) } == null }
        app.loadLinkList()
        assertEquals(setOf(hub), app.linkList.keys)
    }

    @Test
    fun theHubAndBeaconsReachTheMainScreenTheLocationRowAndTheServer() {
        // A unique client id and topic suffix for each run, so frames from other runs do not mix
        // in.
        val id = "s" + System.nanoTime()
        val broker = MqttClient("tcp://127.0.0.1:1883", "test$id", MemoryPersistence())
        val frames = Collections.synchronizedList(ArrayList<ByteArray>())
        val rawFrames = Collections.synchronizedList(ArrayList<ByteArray>())
        broker.connect()
        // gdw_raw carries the app's frames and gdw_raw1 the hub's raw packets, both under the
        // app's id.
        broker.subscribe("gdw_raw/$id", 1, IMqttMessageListener { _, message -> frames.add(message.payload) })
        broker.subscribe("gdw_raw1/$id", 1, IMqttMessageListener { _, message -> rawFrames.add(message.payload) })
        try {
            // Sticky, so the app can read the 30 of 100 when it starts.
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 100))
            start(mapOf("gashubAddr" to hub, "serverUri" to "tcp://127.0.0.1:1883", "id" to id, "locationPeriod" to "2", "serverSendPause" to "1"))
            // Hub header (versions, charge 87, one sensor), then type 1, 1234 with two decimals, low alarm.
            val hubData = byteArrayOf(1, 2, 3, 4, 5, 6, 87, 1, 1, 0xD2.toByte(), 0x04, 0x01, 0x20, 0, 0)
            // After a service data record with a 0xFF byte, which is no manufacturer data.
            advertise(hub, null, -50, byteArrayOf(6, 0x16, 0xFF.toByte(), 1, 2, 3, 4) + manufacturer(hubData))
            for (n in 1..6)
                // RSSI rises by 10 with n: -90 for instance 1 up to -40 for instance 6.
                advertise("AA:BB:CC:DD:EE:1$n", null, -100 + 10 * n, eddystone(namespace, instance(0x01, n)))
            assertEquals(87.toByte(), app.gashubData!!.charge)
            waitFor("the gas panel") { text(R.id.gasanValue0) == "12.34" }
            assertEquals(SensorListArrayAdapter.getGasTypeShort(1), text(R.id.gasanGasType0))
            assertEquals(" ppm", text(R.id.gasanDimension0))
            assertEquals("Низкий порог (Low Alarm)", text(R.id.gasanAlarm0))
            assertEquals(listOf("1", "2", "4", "87 %"), listOf(text(R.id.gashubBleHwVer), text(R.id.gashubBleFwVer), text(R.id.gashubDevId),
                text(R.id.gashubCharge)))

            // The next location row carries the hub bytes and the beacons; the server gets the
            // five strongest beacons.
            waitFor("the location frames") { synchronized(frames) { frames.any { it[0].toInt() and 0x3f == 0x31 && it[1].toInt() and 0x0f == 5 } } }
            // The location frame is told by the mask 0x31 on its first byte and the beacon count 5
            // in the low nibble of its second.
            val location = synchronized(frames) { frames.first { it[0].toInt() and 0x3f == 0x31 && it[1].toInt() and 0x0f == 5 } }
            // Beacons take three bytes each from offset 2, with the instance's low byte second;
            // keeping the five strongest gives instances 2 to 6 (-80 to -40) and drops instance 1
            // at -90.
            val ids = (0 until 5).map { location[2 + 3 * it + 1].toInt() and 0xff }.toSet()
            assertEquals(setOf(2, 3, 4, 5, 6), ids)
            assertTrue(synchronized(frames) { frames.any { it[0] == 0x02.toByte() && it[2].toInt() and 0x0C == 0x0C } })
            // The hub's packet, as it came, once.
            assertEquals(listOf(hubData.toList()), synchronized(rawFrames) { rawFrames.map { it.toList() } })
        } finally {
            // Disconnects even when an assertion fails, so the client never stays connected to the
            // broker.
            broker.disconnect()
        }
    }

    @Test
    fun theBraceletsAdvertisementsReachItsPanelAndAreStored() {
        // gbrafeAdvertising gives the bracelet a GBraFeAdvProcessor, as the cast below demands.
        start(mapOf("gbrafeAddr" to bracelet, "gbrafeAdvertising" to "1"))
        val processor = app.linkList[bracelet]!!.processor as GBraFeAdvProcessor
        // Waits until the processor has taken up the bracelet's address before anything is
        // advertised.
        waitFor("the bracelet's processor") { processor.address == bracelet }
        // Charge 76 and pulse 131 sit at fixed offsets; status goes low byte first, so 0x2110
        // becomes 0x10, 0x21.
        fun adv(poxAge: Int, status: Int) = byteArrayOf(76, poxAge.toByte(), 0, 131.toByte(), 90, 0, 97, 80, (status and 0xff).toByte(),
            (status shr 8).toByte(), 0, 0, 0, 0, 0)
        advertise(bracelet, "GBraFe", -40, manufacturer(adv(10, 0x2000)))
        // A newer measurement, a fall counter step and a button counter step.
        advertise(bracelet, "GBraFe", -40, manufacturer(adv(2, 0x2110)))
        waitFor("the bracelet panel") { text(R.id.gbrafePulse) == "131 уд/мин" }
        assertEquals(listOf("76 %", "Надет", "131"), listOf(text(R.id.gbrafeCharge), text(R.id.gbrafeState), text(R.id.pulseValue)))
        // One pulse sample plus one event for each counter step makes three rows.
        waitFor("the stored sample and events") { offMain { app.gbrafeDb!!.getAll() }.size == 3 }
        // The same measurement advertised again, a second older each time: nothing more is stored.
        for (age in 3..7) {
            // lastPoxAgeTick is moved back a second before each repeat; the test expects each
            // repeat to count as the measurement already stored.
            processor.lastPoxAgeTick = processor.lastPoxAgeTick!! - 1000
            advertise(bracelet, "GBraFe", -40, manufacturer(adv(age, 0x2110)))
        }
        AppStart.runMainLooper(500)
        val stored = offMain { app.gbrafeDb!!.getAll() }
        assertEquals(3, stored.size)
        assertEquals(131f, GBraFeProcessor.PoxSample.deserialize(stored.single { it.type == "POX" }.data).hr)
        // Event ids 1 and 2 come from the two counter steps between the statuses.
        assertEquals(setOf(1.toByte(), 2.toByte()), stored.filter { it.type == "EVENT" }.map { GBraFeProcessor.Event.deserialize(it.data).eventId }.toSet())
        // No temperature row comes from advertisements.
        assertNull(stored.firstOrNull { it.type == "TMPR" })
    }
}
