/*
 * Drives the app's sensor handling under Robolectric and reads the results from the main screen,
 * the location database and the app object. The test feeds fake step-counter and accelerometer
 * events straight to the registered listeners. Setup adds both sensors and a sticky battery
 * broadcast before any test calls start(), so the app finds them when it registers. Teardown
 * terminates the app, stops its step counter and puts StepCounter.dayShift back to zero.
 */
package com.dormevio.bpps

import com.dormevio.bpps.AppStart.Companion.offMain
import com.dormevio.bpps.AppStart.Companion.waitFor
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class SensorsTest {
    private val app = RuntimeEnvironment.getApplication() as BppsApp
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private lateinit var activity: MainActivity

    @Before
    fun sensorsAndBattery() {
        // The sensors must exist before start(), so that getDefaultSensor finds them and the app
        // can register its listeners on them.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        // A sticky broadcast reaches a receiver registered later at once. Level 45 of scale 50 is
        // the 90 % and the charging flag that the location row reports below.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
    }

    @After
    fun stop() {
        app.setState(BppsApp.State.Terminate)
        app.stepCounter?.terminate()
        // dayShift is set on StepCounter itself, not on an instance, so without this reset the
        // next test would begin a day ahead.
        StepCounter.dayShift = 0
    }

    private fun start(settings: Map<String, String> = mapOf()) {
        // In map +, the right-hand map wins on equal keys, so a test's own setting replaces this
        // default serverUri.
        activity = AppStart.start(app, mapOf("serverUri" to "tcp://127.0.0.1:1") + settings)
    }

    private fun send(type: Int, vararg values: Float) {
        val sensor = sensors.getDefaultSensor(type)
        // The given values get two zeros appended and are then cut to three, so send(type, 5f)
        // gives [5, 0, 0] and three values give just those three.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(*values, 0f, 0f).copyOf(3)).build(), sensor)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun stepsAreCountedPerDayAndShownOnTheMainScreen() {
        start()
        // The sensor reports its total since the device started; the first report is the base.
        for (total in 100..103) send(Sensor.TYPE_STEP_COUNTER, total.toFloat())
        // The first total, 100, is the base, so 103 − 100 gives today's 3.
        waitFor("today's 3 steps") { text(R.id.stepCtrVal0) == "3" }
        assertEquals("3", text(R.id.stepTableSteps0))
        // Created again, as after a rotation: the steps are still counted.
        activity = AppStart.recreate()
        // Moves the StepCounter clock forward one day (86 400 000 ms), so the next totals fall on
        // a new day.
        StepCounter.dayShift += 24 * 60 * 60 * 1000L
        for (total in 104..105) send(Sensor.TYPE_STEP_COUNTER, total.toFloat())
        // 105 − 103 gives the new day's 2, and yesterday's 3 moves to the second slot.
        waitFor("a new day") { text(R.id.stepCtrVal0) == "2" && text(R.id.stepCtrVal1) == "3" }
        assertEquals(listOf("2", "3", "--"), listOf(text(R.id.stepTableSteps0), text(R.id.stepTableSteps1), text(R.id.stepTableSteps2)))
        val bars = activity.findViewById<BarChart>(R.id.stepBars).data!!.dataSets[0].entries.map { it.y }
        // Seven bars, oldest first: five days without steps, then yesterday's 3 and today's 2.
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 3f, 2f), bars)
    }

    @Test
    fun movementAndBatteryReachTheLocationRows() {
        start(mapOf("locationPeriod" to "1"))
        // The movement filters settle for 40 s after a reset.
        app.movAcc.lastResetTick -= 41_000
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        // A change of 3 on the x axis between two readings counts as movement.
        send(Sensor.TYPE_ACCELEROMETER, 3f, 0f, 9.8f)
        var rows = listOf<LocationDb.Location>()
        waitFor("a location row with movement") {
            // Each stored row keeps its Location as JSON in jsonData, which stringToLocation turns
            // back into an object.
            rows = offMain { app.locationDb!!.getAll() }.map { LocationDb.stringToLocation(it.jsonData!!) }
            rows.any { it.movInfo?.moving == true }
        }
        val row = rows.first { it.movInfo?.moving == true }
        assertEquals(false, row.movInfo!!.notMoving40)
        assertEquals(90, row.batteryInfo!!.percentage)
        assertTrue(row.batteryInfo!!.charge)
        // Still: a small change is no movement.
        send(Sensor.TYPE_ACCELEROMETER, 3.1f, 0f, 9.8f)
        // After 1.2 s on the main looper, the 0.1 change from the last reading leaves moving
        // false.
        AppStart.runMainLooper(1200)
        assertEquals(false, app.movAcc.getMoveInfo()!!.moving)
    }

    @Test
    fun aLongFreeFallGivesOneEventAndAShortDipNone() {
        start(mapOf("freeFallEnable" to "1", "freeFallThreshold" to "100", "freeFallDuration" to "6"))
        // 0.1 on z for about 20 ms, then 9.8, is a short dip and writes nothing to the free-fall
        // buffer, so ffBufferWIndx stays 0.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 0.1f)
        // The sleeps put real time between readings, and the length of the low stretch decides the
        // outcome.
        Thread.sleep(20)
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        Thread.sleep(100)
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        assertEquals(0, app.ffBufferWIndx)
        // Low readings held for about 200 ms make one event, which moves the buffer's write index
        // to 1.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 0.1f)
        Thread.sleep(100)
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 0.2f)
        Thread.sleep(100)
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 0.1f)
        assertEquals(1, app.ffBufferWIndx)
    }

}
