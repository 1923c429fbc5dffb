/*
 * Works the settings screens under Robolectric as a user would: it taps rows, types into the
 * dialog each row opens, toggles switches and saves. After saving, the test reads the values from
 * app.settings, and again after loadSettings rebuilds them from storage. The picker test feeds
 * fake BLE scan results to the picker fragment's callback. It then follows the chosen address back
 * to its row and into the linked-device list. Each test begins on the main screen, and teardown
 * terminates the app and its step counter.
 */
package com.dormevio.bpps

import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dormevio.bpps.ui.main.BleDeviceSelectFragment
import com.dormevio.bpps.ui.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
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
     * The container holds whichever screen is showing, so the cast in each caller checks which
     * screen that is.
     */
    private fun screen(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    private fun open(menuItem: Int) {
        (screen() as MainFragment).onOptionsItemSelected(RoboMenuItem(menuItem))
        // The screen change is committed on the main looper, so 300 ms there lets it finish before
        // the screen is used.
        AppStart.runMainLooper(300)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Taps the row, types into its dialog and presses OK. */
    private fun edit(row: Int, input: String) {
        activity.findViewById<android.view.View>(row).performClick()
        // The latest dialog is the one this click just opened.
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edittext).setText(input)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A short looper run lets the row show the value it accepted.
        AppStart.runMainLooper(50)
    }

    private fun save() {
        activity.findViewById<android.view.View>(R.id.settings_save).performClick()
        AppStart.runMainLooper(300)
        // Saving returns to the main screen, so this fails if the save did not go through.
        assertTrue(screen() is MainFragment)
    }

    @Test
    fun theSettingsScreenEditsEveryRowRefusesOutOfRangeNumbersAndSaves() {
        open(R.id.action_app_settings)
        // Each triple is the row to tap, the view that shows its value and the input to type.
        val rows = listOf(
            Triple(R.id.settings_id_layout, R.id.settings_id_value, "worker7"),
            Triple(R.id.settings_beacon_namespace_layout, R.id.settings_beacon_namespace_value, "00112233445566778899"),
            Triple(R.id.settings_server_uri_layout, R.id.settings_server_uri_value, "tcp://127.0.0.1:2"),
            Triple(R.id.settings_server_login_layout, R.id.settings_server_login_value, "user"),
            Triple(R.id.settings_server_password_layout, R.id.settings_server_password_value, "pw"),
            Triple(R.id.settings_location_period_layout, R.id.settings_location_period_value, "7"),
            Triple(R.id.settings_server_send_pause_layout, R.id.settings_server_send_pause_value, "3"),
            Triple(R.id.settings_battery_send_period_layout, R.id.settings_battery_send_period_value, "90"),
            Triple(R.id.settings_move_thresh_layout, R.id.settings_move_thresh_value, "300"),
            Triple(R.id.settings_hr_actuality_layout, R.id.settings_hr_actuality_value, "100"),
            Triple(R.id.settings_batt_actuality_layout, R.id.settings_batt_actuality_value, "110"),
            Triple(R.id.settings_gasan_actuality_layout, R.id.settings_gasan_actuality_value, "130"),
            Triple(R.id.freefall_threshold_layout, R.id.freefall_threshold_value, "150"),
            Triple(R.id.freefall_duration_layout, R.id.freefall_duration_value, "8"))
        for ((row, value, input) in rows) {
            edit(row, input)
            assertEquals(input, text(value))
        }
        // Out of range (1..1200) and not a number: refused, the row keeps its value.
        edit(R.id.settings_location_period_layout, "1201")
        // Text that is not a number is refused as well.
        edit(R.id.settings_location_period_layout, "abc")
        // Both refused inputs left the 7 typed earlier.
        assertEquals("7", text(R.id.settings_location_period_value))
        // Tapping the row toggles its switch; one tap leaves both on, so both start off.
        activity.findViewById<android.view.View>(R.id.settings_events_ack_layout).performClick()
        activity.findViewById<android.view.View>(R.id.settings_freefall_enable_layout).performClick()
        assertTrue(activity.findViewById<CompoundButton>(R.id.settings_events_ack).isChecked)
        save()

        with(app.settings) {
            assertEquals(listOf("worker7", "tcp://127.0.0.1:2", "user", "pw"), listOf(id, serverUri, serverLogin, serverPassword))
            // beaconNameSpace is held as bytes, and this turns it back into the 20 hex digits
            // typed above.
            assertEquals("00112233445566778899", app.beaconNameSpaceBytesToString(beaconNameSpace))
            assertEquals(listOf(7, 3, 90, 300, 100, 110, 130, 150, 8),
                listOf(locationPeriod, serverSendPause, batterySendPeriod, moveThresh, hrActuality, battActuality, gasanActuality,
                    freeFallThreshold, freeFallDuration))
            assertTrue(serverEventsAck && freeFallEnable)
        }
        // Saved: the settings come back when they are loaded at the next start.
        app.settings = BppsApp.Settings()
        app.loadSettings(activity)
        assertEquals("worker7", app.settings.id)
        assertEquals(8, app.settings.freeFallDuration)
        assertTrue(app.settings.serverEventsAck)
    }

    @Test
    fun theBraceletAndTokenScreensEditEveryRowAndSwitch() {
        open(R.id.action_settings_gbrafe)
        // The freefall row ids are reused here, but on this screen they feed
        // gbrafeFreefallThreshold and gbrafeFreefallDuration, not the app-level freeFallThreshold.
        val gbrafeRows = listOf(R.id.auto_measure_pause_success_layout to R.id.auto_measure_pause_success_value,
            R.id.auto_measure_pause_failed_layout to R.id.auto_measure_pause_failed_value,
            R.id.auto_measure_duration_layout to R.id.auto_measure_duration_value,
            R.id.auto_measure_hr_conf_layout to R.id.auto_measure_hr_conf_value,
            R.id.auto_measure_spo2_conf_layout to R.id.auto_measure_spo2_conf_value,
            R.id.auto_measure_continuous_removed_pause_layout to R.id.auto_measure_continuous_removed_pause_value,
            R.id.auto_measure_activity_period_layout to R.id.auto_measure_activity_period_value,
            R.id.auto_measure_tmpr_period_layout to R.id.auto_measure_tmpr_period_value,
            R.id.hit_threshold_layout to R.id.hit_threshold_value, R.id.hit_duration_layout to R.id.hit_duration_value,
            R.id.freefall_threshold_layout to R.id.freefall_threshold_value, R.id.freefall_duration_layout to R.id.freefall_duration_value,
            R.id.gbrafe_poll_period_layout to R.id.gbrafe_poll_period_value)
        // Row i gets 20 + i, so the thirteen rows get 20 to 32 in list order, the order asserted
        // after save.
        for ((i, row) in gbrafeRows.withIndex()) {
            edit(row.first, "${20 + i}")
            assertEquals("${20 + i}", text(row.second))
        }
        // One click each turns all seven from 0 to 1, as the stored values show.
        for (box in listOf(R.id.programEnable, R.id.advertisingMode, R.id.auto_measure, R.id.auto_measure_continuous,
                R.id.auto_measure_spo2, R.id.auto_measure_activity, R.id.auto_measure_tmpr))
            activity.findViewById<CompoundButton>(box).performClick()
        save()
        with(app.settings) {
            assertEquals((20..32).toList(), listOf(gbrafeAutoMeasurePauseSuccess, gbrafeAutoMeasurePauseFailed, gbrafeAutoMeasureDuration,
                gbrafeAutoMeasureHrConfThresh, gbrafeAutoMeasureSpo2ConfThresh, gbrafeContinuosRemovedPause, gbrafeAutoMeasureActivityPeriod,
                gbrafeAutoMeasureTemperaturePeriod, gbrafeHitThreshold, gbrafeHitDuration, gbrafeFreefallThreshold, gbrafeFreefallDuration,
                gbrafePollPeriod))
            assertEquals(listOf(1, 1, 1, 1, 1, 1, 1), listOf(gbrafeProgramEnable, gbrafeAdvertising, gbrafeAutoMeasureEnable,
                gbrafeAutoMeasureContinuous, gbrafeAutoMeasureSpO2Enable, gbrafeAutoMeasureActivityEnable, gbrafeAutoMeasureTemperatureEnable))
        }

        open(R.id.action_settings_contarch)
        edit(R.id.settings_rssi_threshold_layout, "-70")
        edit(R.id.settings_rssi_hysteresis_layout, "5")
        edit(R.id.settings_time_in_layout, "60")
        edit(R.id.settings_time_out_layout, "61")
        // A threshold of 10 is refused, so the row keeps −70.
        edit(R.id.settings_rssi_threshold_layout, "10")
        assertEquals("-70", text(R.id.settings_rssi_thresh_value))
        // On this screen the programEnable id sets contarchProgramEnable.
        activity.findViewById<CompoundButton>(R.id.programEnable).performClick()
        save()
        with(app.settings) {
            assertEquals(listOf(-70, 5, 60, 61, 1), listOf(contarchRssiThreshold, contarchRssiHysteresis, contarchTimeIn, contarchTimeOut,
                contarchProgramEnable))
        }
        app.settings = BppsApp.Settings()
        app.loadSettings(activity)
        assertEquals(-70, app.settings.contarchRssiThreshold)
        // 32 came from the last bracelet row, so this value survived the later save on the contact
        // screen.
        assertEquals(32, app.settings.gbrafePollPeriod)
    }

    private fun advertise(picker: BleDeviceSelectFragment, name: String, addr: String) {
        val device = ShadowBluetoothDevice.newInstance(addr)
        shadowOf(device).setName(name)
        // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES; the result has no scan
        // record, RSSI −50 and timestamp 0.
        picker.scanCallback!!.onScanResult(1, ScanResult(device, null, -50, 0L))
    }

    @Test
    fun thePickerListsFilteredDevicesAndHandsTheChosenAddressToTheRow() {
        open(R.id.action_app_settings)
        // include selects the expected address: GBraFe's for the bracelet row, and Hub-7's for the
        // hub row.
        for ((row, value, include) in listOf(Triple(R.id.settings_gbrafe_layout, R.id.settings_gbrafe_value, true),
                Triple(R.id.settings_gashub_layout, R.id.settings_gashub_value, false))) {
            activity.findViewById<android.view.View>(row).performClick()
            AppStart.runMainLooper(300)
            val picker = screen() as BleDeviceSelectFragment
            val scanner = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
            // The picker registered its callback with the shadowed LE scanner.
            assertTrue(shadowOf(scanner).scanCallbacks.contains(picker.scanCallback))
            advertise(picker, "GBraFe", "AA:BB:CC:DD:EE:02")
            advertise(picker, "Hub-7", "AA:BB:CC:DD:EE:01")
            AppStart.runMainLooper(1200)
            val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.bleScanRecyclerView)
            // Only one of the two advertised devices is listed, the one that fits the row being
            // edited.
            assertEquals(1, list.childCount)
            val expected = if (include) "AA:BB:CC:DD:EE:02" else "AA:BB:CC:DD:EE:01"
            assertEquals(expected, list.getChildAt(0).findViewById<TextView>(R.id.bleAddr).text.toString())
            // Select stays disabled until a listed device is tapped.
            assertFalse(activity.findViewById<android.view.View>(R.id.bleDeviceSelect).isEnabled)
            list.getChildAt(0).performClick()
            AppStart.runMainLooper(300)
            activity.findViewById<android.view.View>(R.id.bleDeviceSelect).performClick()
            AppStart.runMainLooper(300)
            assertEquals(expected, text(value))
        }
        // Recreated with the picker open, as after a rotation: the picker comes back.
        activity.findViewById<android.view.View>(R.id.settings_gbrafe_layout).performClick()
        AppStart.runMainLooper(300)
        // The picker still holds the last chosen bracelet address while it is recreated.
        activity = AppStart.recreate()
        assertTrue(screen() is BleDeviceSelectFragment)
        // Going back without selecting leaves gbrafeAddr as chosen in the loop.
        activity.onSupportNavigateUp()
        AppStart.runMainLooper(300)
        save()
        assertEquals("AA:BB:CC:DD:EE:02", app.settings.gbrafeAddr)
        // Saved addresses are the linked devices, now and after the next start.
        assertEquals(setOf("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"), app.linkList.keys)
        // After reloading from storage, each address keeps the device type of the row it was
        // chosen for.
        app.loadLinkList()
        assertEquals(BppsApp.DeviceType.Gashub, app.linkList["AA:BB:CC:DD:EE:01"]!!.persist.deviceType)
        assertEquals(BppsApp.DeviceType.GBraFe, app.linkList["AA:BB:CC:DD:EE:02"]!!.persist.deviceType)
    }
}
