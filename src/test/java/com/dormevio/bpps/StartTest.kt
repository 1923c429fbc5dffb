/*
 * Robolectric test that starts the app through AppStart.start with a server URI and an id. It then
 * checks that the app reports its permissions as granted, that notification 1001 is posted, that a
 * Bluetooth LE scan is registered, and that the activity's server name view shows that URI. After
 * each test the app is set to Terminate and its step counter, if any, is terminated.
 */
package com.dormevio.bpps

import android.bluetooth.BluetoothManager
import android.content.Context
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication() as BppsApp

    @After
    fun stop() {
        app.setState(BppsApp.State.Terminate)
        app.stepCounter?.terminate()
    }

    @Test
    fun theAppStartsInTheForegroundShowsItsServerAndScans() {
        val activity = AppStart.start(app, mapOf("serverUri" to "tcp://127.0.0.1:1", "id" to "w1"))

        assertTrue(app.permissionsOk)
        assertNotNull(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
            .getNotification(1001))
        val scanner = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        // The main looper is pumped until a scan callback is registered or ten seconds of
        // wall-clock time have passed; on a timeout the list stays empty and the assertion below
        // fails.
        val deadline = System.currentTimeMillis() + 10000
        while (shadowOf(scanner).scanCallbacks.isEmpty() && System.currentTimeMillis() < deadline)
            AppStart.runMainLooper(100)
        assertTrue(shadowOf(scanner).scanCallbacks.isNotEmpty())
        assertEquals("tcp://127.0.0.1:1", activity.findViewById<TextView>(R.id.serverName).text.toString())
    }
}
