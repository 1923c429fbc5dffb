/*
 * Drives the app's BLE processors end to end against devices the test plays through GattDevice: a
 * bracelet that answers text commands ending in CR LF, and a token that answers JSON commands with
 * numbered packets. Each test starts the app with AppStart, waits in accept for the app to
 * connect, and then checks the commands the device logged, the rows the app stored and the link's
 * last result. Device replies go out on threads of their own, so onWrite returns to the write
 * callback before the notifications arrive.
 */
package com.dormevio.bpps

import com.dormevio.bpps.AppStart.Companion.offMain
import com.dormevio.bpps.AppStart.Companion.waitFor
import android.util.Base64
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.Collections
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GattTest {
    private val app = RuntimeEnvironment.getApplication() as BppsApp

    @After
    fun stop() {
        // JUnit runs this after each test, a failing one included, so the app is left in Terminate
        // before the next test starts it again.
        app.setState(BppsApp.State.Terminate)
        app.stepCounter?.terminate()
    }

    /**
     * Little-endian, low byte first: 47000 is 0xB798, so le32(47000) gives 0x98, 0xB7, 0, 0.
     */
    private fun le32(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte())

    /** The bracelet: text commands ending in CR LF on 461D0001, replies "ok,..." on 461D0002. */
    private inner class Bracelet : GattDevice(BRACELET, "461deced-fd3d-4f93-b797-5ce425f86e1d",
            "461d0001-fd3d-4f93-b797-5ce425f86e1d", "461d0002-fd3d-4f93-b797-5ce425f86e1d") {
        // Every complete command, trimmed, in the order it arrived; synchronized because the test
        // reads it while the app's writes add to it.
        val commands: MutableList<String> = Collections.synchronizedList(ArrayList())
        // Returned by getVersion; the test switches it to 2 to check a pass without events.
        @Volatile var version = 3
        /** Has a sample waiting and cuts its reply short. */
        @Volatile var cutShort = false
        // Holds the write fragments until a whole line has arrived.
        private val line = StringBuilder()
        private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // One pulse sample 3 s before the time stamp (81.2 bpm, 97.5 %) and one SOS event 1 s before.
        private val pox = byteArrayOf(0x2C, 0x03, 90, 0xCF.toByte(), 0x03, 80, 0) + le32(47000)
        // Event id 2, then its time stamp, 1000 below getTimeStamp's 50000.
        private val event = byteArrayOf(2) + le32(49000)

        // Writes arrive in fragments, so a command such as setParam,9,1500 is only handled once
        // its CR LF has been appended; the reply is chosen by the word before the first comma.
        override fun onWrite(bytes: ByteArray) {
            line.append(String(bytes))
            if (!line.endsWith("\r\n")) return
            val command = line.trim().toString()
            line.clear()
            commands.add(command)
            // A command without a comma gets no argument here, so it matches none of the id checks
            // below.
            val arg = command.substringAfter(',', "")
            // The sample counts are non-zero only for getPoxSampleIdNum,4 and getEventIdNum,1, so
            // a pass reads one pulse sample and one event, unless cutShort makes every pulse count
            // 1. An unknown command gets error.
            val reply = when (command.substringBefore(',')) {
                "getNextPoxId" -> "ok,5"
                "getNextActvtId" -> "ok,3"
                "getNextTmprId" -> "ok,1"
                "getNextEventId" -> "ok,2"
                "getVersion" -> "ok,$version"
                "getTimeStamp" -> "ok,50000"
                "setParam", "saveNvs" -> "ok"
                "getBatteryLeft" -> "ok,64"
                "getWearState" -> "ok," + b64(byteArrayOf(2))
                "getPoxSampleIdNum" -> if (arg == "4" || cutShort) "ok,1" else "ok,0"
                "getEventIdNum" -> if (arg == "1") "ok,1" else "ok,0"
                "getActvtSampleIdNum", "getTmprSampleIdNum" -> "ok,0"
                "getPoxSamplesId" -> if (cutShort) "ok,LAMBW" else "ok," + b64(pox) + ",5"
                "getEventsId" -> "ok," + b64(event) + ",2"
                else -> "error"
            }
            // With cutShort the sample reply loses its CR LF, so that reply never ends for the
            // app.
            val end = if (cutShort && command.startsWith("getPoxSamplesId")) "" else "\r\n"
            // notifyChunked cuts the reply into notifications of at most 20 bytes; ok,50000 with
            // its CR LF is 10 bytes and goes out as one.
            thread { notifyChunked("$reply$end".toByteArray()) }
        }
    }

    @Test
    fun theBraceletIsProgrammedAndReadAndAFailedPassIsRetriedLater() {
        AppStart.start(app, mapOf("serverUri" to "tcp://127.0.0.1:1", "gbrafeAddr" to BRACELET, "gbrafeProgramEnable" to "1",
            "gbrafeHitThreshold" to "1500", "gbrafePollPeriod" to "1"))
        val bracelet = Bracelet()
        bracelet.accept(15000)
        val link = app.linkList[BRACELET]!!
        waitFor("the first pass") { link.persist.lastResult == BppsApp.DeviceProcResult.Ok }
        // The pass opens by reading the four next ids, the version and the time stamp, before
        // asking for any sample.
        assertEquals(listOf("getNextPoxId", "getNextActvtId", "getNextTmprId", "getNextEventId", "getVersion", "getTimeStamp"),
            bracelet.commands.take(6))
        assertTrue(bracelet.commands.contains("setParam,9,1500"))
        // saveNvs must come right after setParam,12,6.
        assertEquals("saveNvs", bracelet.commands[bracelet.commands.indexOf("setParam,12,6") + 1])

        val stored = offMain { app.gbrafeDb!!.getAll() }
        val sample = GBraFeProcessor.PoxSample.deserialize(stored.single { it.type == "POX" }.data)
        assertEquals(81.2f, sample.hr)
        assertEquals(97.5f, sample.spo2)
        val event = GBraFeProcessor.Event.deserialize(stored.single { it.type == "EVENT" }.data)
        assertEquals(2.toByte(), event.eventId)
        // The device's 50000 is taken as now, so the event, 1000 earlier, lands about a second
        // before the current time; 2 s of slack covers the pass.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - 1 - event.second) <= 2)
        // 47000 and 49000 are 2000 apart on the device's clock, stored as 2 s.
        assertEquals(event.second - 2, sample.second)
        assertEquals(64, app.curDevicesState.gbrafeBattery)
        assertEquals(2, app.curDevicesState.gbrafeWearState)
        val history = Gson().fromJson(offMain { app.hardwareHistoryDb.loadByAddr(BRACELET)!!.jsonData },
            GBraFeProcessor.HardwareHistory::class.java)
        // The pulse and event ids are the 5 and 2 that end the sample replies; the activity and
        // temperature ids are one below their next ids, 3 - 1 = 2 and 1 - 1 = 0, as those had no
        // samples.
        assertEquals(listOf(5, 2, 2, 0), listOf(history.poxSampleId, history.actvtSampleId, history.eventSampleId, history.tmprSampleId))

        // The device stops answering: the pass fails, and the next one connects after the retry period.
        bracelet.answering = false
        waitFor("the failed pass") { link.persist.lastResult == BppsApp.DeviceProcResult.Failed }
        val failedAt = System.currentTimeMillis()
        // It answers again, as version 2, which has no events: its passes still end Ok.
        bracelet.version = 2
        bracelet.answering = true
        bracelet.accept(20000)
        // The reconnect must come no sooner than 9 s after the failure.
        assertTrue(System.currentTimeMillis() - failedAt >= 9000)
        waitFor("a pass of version 2") { link.persist.lastResult == BppsApp.DeviceProcResult.Ok }
        // takeLastWhile keeps only the commands after the last getVersion, which belong to the
        // latest pass; version 2 must not ask for events from id 2, the id the first pass stored.
        assertFalse(bracelet.commands.takeLastWhile { it != "getVersion" }.contains("getEventIdNum,2"))
        // A sample reply cut short: the processor goes on with its next command.
        bracelet.cutShort = true
        waitFor("the cut-off reply") { bracelet.commands.last().startsWith("getPoxSamplesId") }
        val sent = bracelet.commands.size
        // Any further command shows the processor gave up waiting for the reply that never ends.
        waitFor("the next command") { bracelet.commands.size > sent }
        // The scan state started its processor, and stops it when it ends.
        app.setState(BppsApp.State.Idle)
        waitFor("the processor stopped") { !link.processor!!.started }
    }

    /** The token: JSON commands on 6E400002, numbered packets on 6E400003, events in binary with CRC-8. */
    private inner class Token(addr: String = TOKEN) : GattDevice(addr, "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e") {
        /**
         * Each JSON command as its quoted words, the first one dropped, such as [srt, -55].
         */
        val commands: MutableList<List<String>> = Collections.synchronizedList(ArrayList())
        /**
         * The events the next gel2 sends, each without its CRC byte, which withCrc adds.
         */
        var events: List<ByteArray> = listOf()
        var corruptLast = false
        /** Sends the first event in the status's last packet. */
        var eventInStatus = false
        private val text = ByteArrayOutputStream()
        /**
         * Notification counter from 0 to 15.
         */
        private var packet = 0

        private fun send(payload: ByteArray) {
            // The counter goes first as a single hex digit character, from 0 to f, and wraps back
            // to 0 after f.
            notify(byteArrayOf("0123456789abcdef"[packet].code.toByte()) + payload)
            packet = (packet + 1) % 16
        }

        private fun sendText(s: String, tail: ByteArray = byteArrayOf()) {
            val bytes = s.toByteArray()
            // 19 payload bytes plus the counter byte make a 20-byte packet; a 45-byte text goes
            // out as 19, 19 and 7 bytes, and tail is added only to the last.
            for (from in bytes.indices step 19)
                send(bytes.copyOfRange(from, minOf(from + 19, bytes.size)) + if (from + 19 >= bytes.size) tail else byteArrayOf())
        }

        private fun withCrc(event: ByteArray, corrupt: Boolean): ByteArray {
            // Polynomial 7, the same one checked against 123456789 at the start of the token test;
            // the event is preceded by one zero byte.
            val crc = Crc8(7).Process(byteArrayOf(0) + event, 1, event.size + 1)
            // Adding one to the right CRC gives a wrong byte for any event.
            return event + byteArrayOf(if (corrupt) (crc + 1).toByte() else crc)
        }

        override fun onWrite(bytes: ByteArray) {
            text.write(bytes)
            val s = text.toString()
            if (!s.endsWith("]}")) return
            text.reset()
            // Quoted strings are taken in order and the first is dropped: for {"c": ["srt",
            // "-55"]} the words are c, srt and -55, which leaves [srt, -55].
            val words = Regex("\"([^\"]*)\"").findAll(s).map { it.groupValues[1] }.toList().drop(1)
            commands.add(words)
            thread {
                // The reply comes a connection interval or so after the write's response.
                Thread.sleep(100)
                when (words[0]) {
                    "gtl" -> sendText("{\"tl\": \"1000\"}")
                    "srt" -> sendText("{\"rt\": \"${words[1]}\"}")
                    "srh" -> sendText("{\"rh\": \"${words[1]}\"}")
                    "sti" -> sendText("{\"ti\": \"${words[1]}\"}")
                    "sto" -> sendText("{\"to\": \"${words[1]}\"}")
                    "gel2" -> {
                        // With eventInStatus the first event, CRC included, rides in the status's
                        // last packet, and the loop below skips it.
                        val first = if (eventInStatus) withCrc(events[0], false) else byteArrayOf()
                        sendText("{\"s\": [\"elb\", \"${words[1]}\", \"${events.size}\"]}", first)
                        // One packet a connection interval or so, as the token streams them.
                        for ((i, e) in events.withIndex().drop(if (eventInStatus) 1 else 0)) {
                            Thread.sleep(300)
                            // Each remaining event is its own packet; corruptLast spoils only the
                            // one at the final index.
                            send(withCrc(e, corruptLast && i == events.size - 1))
                        }
                        sendText("{\"s\": \"ele\"}")
                    }
                }
            }
        }
    }

    @Test
    fun theTokenIsProgrammedAndItsContactEventsAreStoredWhenDueOrAskedFor() {
        // CRC-8 with polynomial 7 of "123456789" is 0xF4.
        assertEquals(0xF4.toByte(), Crc8(7).Process("123456789".toByteArray(), 0, 9))
        // The RSSI threshold -55 must reach the token as srt,-55.
        AppStart.start(app, mapOf("serverUri" to "tcp://127.0.0.1:1", "contarchProgramEnable" to "1", "contarchRssiThreshold" to "-55"))
        val token = Token()
        // A contact event: the eight bytes shown, then start 1010 and finish 1020 on the token's
        // clock.
        val contact = byteArrayOf(1, 0, 1, 2, 3, 4, 5, 6) + le32(1010) + le32(1020)
        val system = byteArrayOf(6, 0) + le32(1030) + byteArrayOf(0, 9)
        token.events = listOf(contact, system)
        // Seen in the scan and linked: due at once. The first contact with a token discards its backlog.
        val item = BppsApp.ScanItem(null, TOKEN).apply { deviceType = BppsApp.DeviceType.GToken; lastSeen = System.currentTimeMillis() }
        app.scanList[TOKEN] = item
        app.linkDevice(item)
        token.accept(15000)
        val link = app.linkList[TOKEN]!!
        waitFor("the first pass") { link.persist.lastResult == BppsApp.DeviceProcResult.Ok }
        // The first pass sets four values and then asks for events from 1.
        assertEquals(listOf(listOf("gtl"), listOf("srt", "-55"), listOf("srh", "10"), listOf("sti", "180"), listOf("sto", "180"),
            listOf("gel2", "1")), token.commands.toList())
        assertTrue(offMain { app.contarchDb!!.getAll() }.isEmpty())

        // Process now: the events land as DEFAULT and SYSTEM; a packet with a wrong CRC is not stored.
        token.events = listOf(contact, system, contact)
        token.corruptLast = true
        link.forceProc = true
        token.accept(15000)
        // Requiring Idle as well as the second gel2 makes sure the pass, storing included, has
        // finished.
        waitFor("the second pass") { token.commands.count { it[0] == "gel2" } == 2 && link.status == BppsApp.DeviceProcStatus.Idle }
        assertEquals(listOf("gel2", "3"), token.commands.last())
        val stored = offMain { app.contarchDb!!.getAll() }
        assertEquals(listOf("DEFAULT", "SYSTEM"), stored.map { it.type })
        val start = stored[0].timeStart
        // 1020 - 1010 gives 10_000 ms; the system event at 1030 starts 20 s, 20_000 ms, after the
        // contact.
        assertEquals(10_000L, stored[0].timeFinish - start)
        assertEquals(20_000L, stored[1].timeStart - start)
        // The rejected packet makes the pass Failed even though two events were stored.
        assertEquals(BppsApp.DeviceProcResult.Failed, link.persist.lastResult)

        // Two tokens asked for at once are processed one after the other. An event in the status's
        // last packet is stored as it came.
        val second = Token(TOKEN2)
        app.linkDevice(BppsApp.ScanItem(null, TOKEN2).apply { deviceType = BppsApp.DeviceType.GToken })
        val system2 = byteArrayOf(6, 0) + le32(1040) + byteArrayOf(0, 7)
        token.events = listOf(system2)
        token.corruptLast = false
        token.eventInStatus = true
        link.forceProc = true
        app.linkList[TOKEN2]!!.forceProc = true
        // Each accept waits for the connect to that device, so the tokens are accepted in
        // linkList's key order, which the test takes as the order the app connects them in.
        for (addr in app.linkList.keys.filter { it == TOKEN || it == TOKEN2 })
            (if (addr == TOKEN) token else second).accept(15000)
        waitFor("the third pass") { token.commands.count { it[0] == "gel2" } == 3 && link.status == BppsApp.DeviceProcStatus.Idle }
        // The event sent inside the status packet is stored byte for byte as the newest row.
        assertEquals(system2.toList(), offMain { app.contarchDb!!.getAll() }.last().data.toList())
    }

    companion object {
        const val BRACELET = "AA:BB:CC:DD:EE:22"
        const val TOKEN = "AA:BB:CC:DD:EE:44"
        const val TOKEN2 = "AA:BB:CC:DD:EE:45"
    }
}
