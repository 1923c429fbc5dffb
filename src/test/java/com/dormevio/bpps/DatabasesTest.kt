/*
 * Checks the app's databases against a Robolectric application. Database work goes through
 * AppStart.offMain, because Room refuses it on the main thread, which is the test's thread here.
 * roundTrip drives insert, read-back, check and delete for one table and expects that table to
 * start and end empty. The other tests cover MessageDb's 100-row limit, filtering by type,
 * StepCounter's daily rows under a shifted clock, and HardwareHistoryDb lookups by address.
 */
package com.dormevio.bpps

import com.dormevio.bpps.AppStart.Companion.offMain
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabasesTest {
    /**
     * The Robolectric application, cast to the app's class so its database fields can be reached.
     */
    private val app = RuntimeEnvironment.getApplication() as BppsApp

    /** Stores one row, reads it back, deletes it and finds the table empty. */
    private fun <T> roundTrip(insert: () -> Unit, getAll: () -> List<T>, delete: (T) -> Unit, check: (T) -> Unit) = offMain {
        insert()
        val rows = getAll()
        // Exactly one row after the insert shows the table was empty before it.
        assertEquals(1, rows.size)
        // The check receives the stored row as read back.
        check(rows[0])
        delete(rows[0])
        // Reads the whole table again to confirm the delete.
        assertTrue(getAll().isEmpty())
    }

    @After
    fun resetClock() {
        // dayShift is a shared static clock offset that stepCounterStoresTwoDaysInARow moves;
        // resetting it puts later tests back on the real date.
        StepCounter.dayShift = 0
    }

    @Test
    fun eachDatabaseStoresReadsBackAndDeletesARow() {
        val gasan = GasanDb().apply { init(app) }
        roundTrip({ gasan.insert(GasanDb.Item(0, byteArrayOf(1, 2), 5L)) }, gasan::getAll, gasan::delete) {
            // The bytes are compared as a list because arrays compare by reference.
            assertEquals(listOf<Byte>(1, 2), it.data.toList()); assertEquals(5L, it.time)
        }
        val gbrafe = GBrafeDb().apply { init(app) }
        roundTrip({ gbrafe.insert(GBrafeDb.Item(0, byteArrayOf(3), 6L, "POX")) }, gbrafe::getAll, gbrafe::delete) {
            assertEquals("POX", it.type); assertEquals(6L, it.time)
        }
        val contarch = ContArchDb().apply { init(app) }
        roundTrip({ contarch.insert(ContArchDb.Item(0, byteArrayOf(4), 7L, 8L, "DEFAULT")) }, contarch::getAll, contarch::delete) {
            assertEquals(7L, it.timeStart); assertEquals(8L, it.timeFinish)
        }
        val history = HardwareHistoryDb().apply { init(app) }
        roundTrip({ history.insert(HardwareHistoryDb.HardwareHistory(0, "AA:BB:CC:DD:EE:FF", "{}")) }, history::getAll, history::delete) {
            assertEquals("{}", it.jsonData)
        }
        val location = LocationDb().apply { init(app) }
        roundTrip({ location.insert(LocationDb.Location(null, null, MovAcc.MovInfo(true, false), 9L, null, null, null, null)) },
            location::getAll, location::delete) {
            // The row keeps the location as JSON; parsing it back must give the time 9 passed in.
            assertEquals(9L, LocationDb.stringToLocation(it.jsonData!!).time)
        }
        val messages = MessageDb().apply { init(app) }
        roundTrip({ messages.onMessageReceived("текст", 3) }, messages::getAll, messages::delete) {
            // onMessageReceived builds the row itself; a new message starts with read 0 and keeps
            // the imi passed in.
            assertEquals("текст", it.message); assertEquals(0, it.read); assertEquals(3, it.imi)
        }
        val steps = StepDb().apply { init(app) }
        roundTrip({ steps.insert(StepDb.Item(0, 12, 100)) }, steps::getAll, steps::delete) {
            assertEquals(12, it.stepCtr); assertEquals(100, it.day)
        }
        val events = MessageEvtDb().apply { init(app) }
        // MessageEvtDb inserts on a thread of its own.
        events.onMessageRead(5)
        // Polls for up to 5 seconds, reading off the main thread each time; roundTrip then gets an
        // empty insert, because the row is already there.
        val deadline = System.currentTimeMillis() + 5000
        while (offMain { events.getAll() }.isEmpty() && System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        roundTrip({}, events::getAll, events::delete) {
            assertEquals(MessageEvtDb.EVT_READ, it.eventType); assertEquals(5, it.imi)
        }
    }

    @Test
    fun messageDbKeepsTheNewest100Messages() = offMain {
        val messages = MessageDb().apply { init(app) }
        // 105 messages, with imi running through 0 to 7.
        for (i in 1..105)
            messages.onMessageReceived("m$i", i % 8)
        val all = messages.getAll()
        assertEquals(100, all.size)
        // The smallest uid left holds m6, so the five oldest, m1 to m5, are gone.
        assertEquals("m6", all.minByOrNull { it.uid }!!.message)
        // getLastMessage returns the newest message.
        assertEquals("m105", messages.getLastMessage().message)
    }

    @Test
    fun loadByTypeReturnsOnlyThatType() = offMain {
        val contarch = ContArchDb().apply { init(app) }
        contarch.insert(ContArchDb.Item(0, byteArrayOf(1), 1L, 2L, ContArchDb.EventType.DEFAULT.toString()))
        contarch.insert(ContArchDb.Item(0, byteArrayOf(2), 3L, 4L, ContArchDb.EventType.SYSTEM.toString()))
        // Only the SYSTEM row, with timeStart 3, comes back.
        assertEquals(listOf(3L), contarch.loadByType("SYSTEM").map { it.timeStart })
        val gbrafe = GBrafeDb().apply { init(app) }
        gbrafe.insert(GBrafeDb.Item(0, byteArrayOf(1), 1L, GBrafeDb.DataType.POX.toString()))
        gbrafe.insert(GBrafeDb.Item(0, byteArrayOf(2), 2L, GBrafeDb.DataType.EVENT.toString()))
        // Only the EVENT row, with time 2, comes back.
        assertEquals(listOf(2L), gbrafe.loadByType("EVENT").map { it.time })
    }

    @Test
    fun stepCounterStoresTwoDaysInARow() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val counter = StepCounter()
        counter.start(activity)
        // Its own polling thread is stopped; the test drives process() and moves the clock.
        counter.terminate()
        Thread.sleep(700)
        // Read once; the later days are reached by adding to it.
        val day = StepCounter.currentDay
        // Sensor totals: the first is the base.
        for (total in 10..13) counter.onStep(total)
        // Totals 10 to 13 with 10 as the base give 13 - 10 = 3 steps for the first day.
        counter.process()
        // Moves the counter's clock one day ahead, in milliseconds.
        StepCounter.dayShift += 24 * 60 * 60 * 1000L
        for (total in 14..18) counter.onStep(total)
        // Counting picks up from the last total: 18 - 13 = 5 steps for the second day.
        counter.process()
        StepCounter.dayShift += 24 * 60 * 60 * 1000L
        // A third day passes with no new totals.
        counter.process()
        assertEquals(3, counter.getStepCounterVal(day))
        assertEquals(5, counter.getStepCounterVal(day + 1))
        // A day without steps reads as 0.
        assertEquals(0, counter.getStepCounterVal(day + 2))
        // Only two rows exist, so the empty third day stored no row.
        assertEquals(2, counter.stepDb!!.getAll().size)
    }

    @Test
    fun hardwareHistoryIsCreatedForANewDeviceAndFoundForAKnownOne() = offMain {
        app.hardwareHistoryDb = HardwareHistoryDb().apply { init(app) }
        val processor = DeviceProcessor()
        // The first lookup for an address not yet stored creates a row with that address.
        val first = processor.getHardwareHistoryDb(app, "AA:BB:CC:DD:EE:01", "")
        assertEquals("AA:BB:CC:DD:EE:01", first.addr)
        val again = processor.getHardwareHistoryDb(app, "AA:BB:CC:DD:EE:01", "")
        // The same uid shows the second call found the stored row; the count of 1 below confirms
        // no duplicate was added.
        assertEquals(first.uid, again.uid)
        assertEquals(1, app.hardwareHistoryDb.getAll().size)
        assertNotNull(app.hardwareHistoryDb.loadByAddr("AA:BB:CC:DD:EE:01"))
    }
}
