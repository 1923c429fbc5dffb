/*
 * Shows an editable list of device and server settings, each row displaying a value from
 * viewModel.settings and opening an editor when tapped. Text and number rows open
 * DialogEditString, DialogEditStringSec or DialogEditNumber with this fragment as the listener and
 * an integer notify id. When an edit finishes, the matching callback uses that id to choose which
 * setting to write and which label to refresh. Two rows instead push BleDeviceSelectFragment onto
 * the back stack, and onBleDeviceSelected stores the chosen address. The two switch rows change
 * their setting directly, with no callback.
 */
package com.dormevio.bpps.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.dormevio.bpps.BppsApp
import com.dormevio.bpps.R
import com.dormevio.bpps.databinding.SettingsFragmentBinding

/**
 * Notify ids are only unique within each callback: string id 0 (namespace) and number id 0
 * (location period) reach different handlers, so an id must match the dialog type that sends it.
 */
class SettingsFragment : UpdateSettingsFragment(), DialogEditString.DialogEditStringNotify, DialogEditNumber.DialogEditNumberNotify, DialogEditStringSec.DialogEditStringNotify, BleDeviceSelectFragment.BleDeviceSelectNotify {

    override fun getSettingsTitle(): String = getString(R.string.settings)

    /**
     * Assigned in onCreateView; the dialog and BLE callbacks write labels through it, so they must
     * only run after the view has been created.
     */
    private lateinit var binding: SettingsFragmentBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment manager adds the returned root to
        // the container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.settings_fragment, container, false)
        // onViewCreated is called here by hand with the new root, before any row below reads
        // viewModel.settings to set up its label or listener.
        onViewCreated(binding.root)
        // The cast throws if the fragment has no context, so this relies on the fragment being
        // attached while its view is built.
        val application = context?.applicationContext as BppsApp
        with(binding) {


            // Each tap builds a new dialog from the current setting, so it always opens with the
            // latest stored value rather than the one shown when the view was built.
            settingsBeaconNamespaceLayout.setOnClickListener { _ ->
                DialogEditString(
                    this@SettingsFragment.activity,
                    getString(R.string.beaconNameSpace),
                    application.beaconNameSpaceBytesToString(viewModel.settings.beaconNameSpace),
                    this@SettingsFragment,
                    0
                )
            }
            // The namespace is stored as bytes and shown through beaconNameSpaceBytesToString, the
            // same conversion used when an edit comes back.
            settingsBeaconNamespaceValue.text =
                application.beaconNameSpaceBytesToString(viewModel.settings.beaconNameSpace)
            settingsIdLayout.setOnClickListener { _ ->
                DialogEditString(
                    this@SettingsFragment.activity,
                    getString(R.string.bppsId), viewModel.settings.id, this@SettingsFragment, 1
                )
            }
            settingsIdValue.text = viewModel.settings.id
            settingsServerUriLayout.setOnClickListener { _ ->
                DialogEditString(
                    this@SettingsFragment.activity,
                    getString(R.string.serverUri),
                    viewModel.settings.serverUri,
                    this@SettingsFragment,
                    2
                )
            }
            settingsServerUriValue.text = viewModel.settings.serverUri
            settingsServerLoginLayout.setOnClickListener { _ ->
                DialogEditString(
                    this@SettingsFragment.activity,
                    getString(R.string.serverLogin),
                    viewModel.settings.serverLogin,
                    this@SettingsFragment,
                    3
                )
            }
            settingsServerLoginValue.text = viewModel.settings.serverLogin
            // The password uses DialogEditStringSec, whose result arrives in
            // onDialogEditStringSecFinished rather than the plain string callback.
            settingsServerPasswordLayout.setOnClickListener { _ ->
                DialogEditStringSec(
                    this@SettingsFragment.activity,
                    getString(R.string.serverPassword),
                    viewModel.settings.serverPassword,
                    this@SettingsFragment,
                    4
                )
            }
            settingsServerPasswordValue.text = viewModel.settings.serverPassword
            // The two numbers after the current value are passed as 1 and 1200; the freefall rows
            // below pass 1000 and 500 as the second number instead.
            settingsLocationPeriodLayout.setOnClickListener { _ ->
                DialogEditNumber(
                    this@SettingsFragment.activity,
                    getString(R.string.locationPeriod),
                    viewModel.settings.locationPeriod,
                    1,
                    1200,
                    this@SettingsFragment,
                    0
                )
            }
            // Concatenating with an empty string turns the Int setting into label text.
            settingsLocationPeriodValue.text = "" + viewModel.settings.locationPeriod
            settingsServerSendPauseLayout.setOnClickListener { _ ->
                DialogEditNumber(
                    this@SettingsFragment.activity,
                    getString(R.string.serverSendPause),
                    viewModel.settings.serverSendPause,
                    1,
                    1200,
                    this@SettingsFragment,
                    1
                )
            }
            settingsServerSendPauseValue.text = "" + viewModel.settings.serverSendPause
            settingsBatterySendPeriodLayout.setOnClickListener { _ ->
                DialogEditNumber(
                    this@SettingsFragment.activity,
                    getString(R.string.batterySendPeriod),
                    viewModel.settings.batterySendPeriod,
                    1,
                    1200,
                    this@SettingsFragment,
                    2
                )
            }
            settingsBatterySendPeriodValue.text = "" + viewModel.settings.batterySendPeriod
            settingsMoveThreshLayout.setOnClickListener { _ ->
                DialogEditNumber(
                    this@SettingsFragment.activity,
                    getString(R.string.moveThresh),
                    viewModel.settings.moveThresh,
                    1,
                    3000,
                    this@SettingsFragment,
                    3
                )
            }
            // Labels and listeners are set in mixed order here (hrActuality before its listener,
            // moveThresh's label after battActuality); each label is still set once.
            settingsHrActualityValue.text = "" + viewModel.settings.hrActuality
            settingsHrActualityLayout.setOnClickListener { _ ->
                DialogEditNumber(
                    this@SettingsFragment.activity,
                    getString(R.string.hrActuality),
                    viewModel.settings.hrActuality,
                    1,
                    1200,
                    this@SettingsFragment,
                    4
                )
            }
            settingsBattActualityValue.text = "" + viewModel.settings.battActuality
            settingsBattActualityLayout.setOnClickListener { _ ->
                DialogEditNumber(
                    this@SettingsFragment.activity,
                    getString(R.string.battActuality),
                    viewModel.settings.battActuality,
                    1,
                    1200,
                    this@SettingsFragment,
                    5
                )
            }
            settingsMoveThreshValue.text = "" + viewModel.settings.moveThresh
            // The switch's first state is read from application.settings, while the taps below
            // read and write viewModel.settings.
            settingsEventsAck.isChecked = application.settings.serverEventsAck
            // Tapping the row flips the setting and then syncs the switch; tapping the switch
            // itself has already flipped its checked state, so that listener just copies it into
            // the setting.
            settingsEventsAckLayout.setOnClickListener { _ ->
                viewModel.settings.serverEventsAck = !viewModel.settings.serverEventsAck
                settingsEventsAck.isChecked = viewModel.settings.serverEventsAck
            }
            settingsEventsAck.setOnClickListener { _ ->
                viewModel.settings.serverEventsAck = settingsEventsAck.isChecked
            }
            // With no activity the safe calls leave the transaction null and the tap does nothing.
            settingsGbrafeLayout.setOnClickListener { _ ->
                val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                // Notify id 0 routes the result to gbrafeAddr; the array is passed as the third
                // constructor argument here, while the gashub row passes the same array as the
                // fourth.
                fragmentTransaction?.replace(R.id.container, BleDeviceSelectFragment(0, this@SettingsFragment, arrayOf("GBraFe"), null))
                // Adding to the back stack lets Back return to this settings screen after a device
                // is chosen.
                fragmentTransaction?.addToBackStack(null)
                fragmentTransaction?.commit()
            }
            settingsGbrafeValue.text = viewModel.settings.gbrafeAddr
            settingsGashubLayout.setOnClickListener { _ ->
                val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                fragmentTransaction?.replace(R.id.container, BleDeviceSelectFragment(1, this@SettingsFragment, null, arrayOf("GBraFe")))
                fragmentTransaction?.addToBackStack(null)
                fragmentTransaction?.commit()
            }
            settingsGashubValue.text = viewModel.settings.gashubAddr
            settingsGasanActualityValue.text = "" + viewModel.settings.gasanActuality
            settingsGasanActualityLayout.setOnClickListener { _ ->
                DialogEditNumber(
                    this@SettingsFragment.activity,
                    getString(R.string.gasanActuality),
                    viewModel.settings.gasanActuality,
                    1,
                    1200,
                    this@SettingsFragment,
                    8
                )
            }
            // Same pattern as the events-ack switch: state read from application.settings, then
            // row and switch listeners keep viewModel.settings in step.
            settingsFreefallEnable.isChecked = application.settings.freeFallEnable
            settingsFreefallEnableLayout.setOnClickListener { _ ->
                viewModel.settings.freeFallEnable = !viewModel.settings.freeFallEnable
                settingsFreefallEnable.isChecked = viewModel.settings.freeFallEnable
            }
            settingsFreefallEnable.setOnClickListener { _ ->
                viewModel.settings.freeFallEnable = settingsFreefallEnable.isChecked
            }
            freefallThresholdValue.text = "" + viewModel.settings.freeFallThreshold
            // Titles for the two freefall dialogs are literal strings rather than string
            // resources.
            freefallThresholdLayout.setOnClickListener { _ ->
                DialogEditNumber(
                    this@SettingsFragment.activity,
                    "Порог \"падение\"",
                    viewModel.settings.freeFallThreshold,
                    1,
                    1000,
                    this@SettingsFragment,
                    9
                )
            }
            freefallDurationValue.text = "" + viewModel.settings.freeFallDuration
            freefallDurationLayout.setOnClickListener { _ ->
                DialogEditNumber(
                    this@SettingsFragment.activity,
                    "Длительность \"падение\"",
                    viewModel.settings.freeFallDuration,
                    1,
                    500,
                    this@SettingsFragment,
                    10
                )
            }
        }
        return binding.root
    }

    /**
     * Reached from DialogEditString for ids 0 to 3, and also handles ids 6 and 7 for the two BLE
     * addresses; a null value throws at the !! in any branch that is matched.
     */
    override fun onDialogEditStringFinished(notifyParam: Int, value: String?) {
        val application = context?.applicationContext as BppsApp
        when (notifyParam) {
            0 -> {
                Log.d("BPPSL", value!!)
                // The label is rebuilt from the stored bytes rather than from the typed text, so
                // it shows what the round trip string to bytes to string actually kept.
                viewModel.settings.beaconNameSpace = application.beaconNameSpaceStringToBytes(value)
                binding.settingsBeaconNamespaceValue.text =
                    application.beaconNameSpaceBytesToString(viewModel.settings.beaconNameSpace)
            }
            1 -> {
                viewModel.settings.id = value!!
                binding.settingsIdValue.text = value
            }
            2 -> {
                viewModel.settings.serverUri = value!!
                binding.settingsServerUriValue.text = value
            }
            3 -> {
                viewModel.settings.serverLogin = value!!
                binding.settingsServerLoginValue.text = value
            }

            6 -> {
                // Upper-casing first means lower-case hex input is checked and stored in upper
                // case.
                var addr = value!!.uppercase()
                // The toast is only a notice; the lines after it run whether or not the check
                // passes.
                if (!BppsApp.checkBtAddr(addr)) {
                    Toast.makeText(context, "Неверный формат адреса!", Toast.LENGTH_LONG).show()
                }
                viewModel.settings.gbrafeAddr = addr
                binding.settingsGbrafeValue.text = addr
            }

            7 -> {
                val addr = value!!.uppercase()
                if (!BppsApp.checkBtAddr(addr)) {
                    Toast.makeText(context, "Неверный формат адреса!", Toast.LENGTH_LONG).show()
                }
                viewModel.settings.gashubAddr = addr
                binding.settingsGashubValue.text = addr
            }
        }
    }

    /**
     * Only calls super; the fragment does nothing extra at this stage.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Ids 6 and 7 are not used here; the number dialogs opened above send 0 to 5 and 8 to 10, and
     * an unmatched id changes nothing.
     */
    override fun onDialogEditNumberFinished(notifyParam: Int, value: Int) {
        when (notifyParam) {
            0 -> {
                viewModel.settings.locationPeriod = value
                binding.settingsLocationPeriodValue.text = "" + value
            }
            1 -> {
                viewModel.settings.serverSendPause = value
                binding.settingsServerSendPauseValue.text = "" + value
            }
            2 -> {
                viewModel.settings.batterySendPeriod = value
                binding.settingsBatterySendPeriodValue.text = "" + value
            }
            3 -> {
                viewModel.settings.moveThresh = value
                binding.settingsMoveThreshValue.text = "" + value
            }
            4 -> {
                viewModel.settings.hrActuality = value
                binding.settingsHrActualityValue.text = "" + value
            }
            5 -> {
                viewModel.settings.battActuality = value
                binding.settingsBattActualityValue.text = "" + value
            }
            8 -> {
                viewModel.settings.gasanActuality = value
                binding.settingsGasanActualityValue.text = "" + value
            }
            // Ids 9 and 10 come from the freefall threshold and duration rows.
            9 -> {
                viewModel.settings.freeFallThreshold = value
                binding.freefallThresholdValue.text = "" + value
            }
            10 -> {
                viewModel.settings.freeFallDuration = value
                binding.freefallDurationValue.text = "" + value
            }
        }
    }

    /**
     * Only id 4 (server password) is handled; the new value is also written to the label as plain
     * text.
     */
    override fun onDialogEditStringSecFinished(notifyParam: Int, value: String?) {
        when (notifyParam) {
            4 -> {
                viewModel.settings.serverPassword = value!!
                binding.settingsServerPasswordValue.text = value
            }
        }
    }

    /**
     * The device name is not used; only the address is stored, and the label is read back from the
     * setting just written.
     */
    override fun onBleDeviceSelected(notifyId: Int, addr: String, name: String) {
        when(notifyId){
            0 -> {
                viewModel.settings.gbrafeAddr = addr
                binding.settingsGbrafeValue.text = viewModel.settings.gbrafeAddr
            }
            1 -> {
                viewModel.settings.gashubAddr = addr
                binding.settingsGashubValue.text = viewModel.settings.gashubAddr
            }
        }
    }
}
