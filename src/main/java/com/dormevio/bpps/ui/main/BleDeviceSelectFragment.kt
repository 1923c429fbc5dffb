/*
 * Runs a BLE scan while this picker screen is resumed and fills the list adapter with advertising
 * devices whose names pass the include and exclude substring filters. onResume gets the default
 * adapter, turns it on if needed, builds low-latency scan settings and starts the scan. onPause
 * stops the scan and drops the scanner references. The scan callback appends unseen addresses to
 * the adapter's scanList and refreshes rssi and tick for known ones, while updateInterface redraws
 * the list and enables the select button only once a row is selected.
 */
package com.dormevio.bpps.ui.main

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager

import com.dormevio.bpps.R
import com.dormevio.bpps.databinding.BleDeviceSelectFragmentBinding
import com.dormevio.gdevs.ui.main.BleScanItem
import com.dormevio.gdevs.ui.main.BleScanListArrayAdapter

/**
 * Shows a live BLE scan list filtered by device name. The select button reports the chosen address
 * and name to notify, tagged with notifyId. The defaults give the no-argument constructor that the
 * framework recreates the screen with; a recreated picker has no notify and reports nothing.
 */
class BleDeviceSelectFragment(notifyId:Int = 0, notify:BleDeviceSelectNotify? = null, filterInclude: Array<String>? = null, filterExclude: Array<String>? = null):UpdateSettingsFragment() {
    var notifyId:Int = notifyId
    var notify:BleDeviceSelectNotify? = notify
    var bluetoothAdapter:BluetoothAdapter? = null
    var bleScanner: BluetoothLeScanner? = null
    var scanCallback: ScanCallback? = null
    /**
     * Set true only after startScan is issued and false in onPause; updateInterface mirrors it
     * onto the progress indicator.
     */
    var scanStarted:Boolean = false
    /**
     * A null include filter accepts every name; otherwise the name must contain at least one
     * entry, and it is then rejected if it contains any filterExclude entry.
     */
    var filterInclude: Array<String>? = filterInclude
    var filterExclude: Array<String>? = filterExclude
    private val scanListArrayAdapter = BleScanListArrayAdapter()
    private lateinit var binding: BleDeviceSelectFragmentBinding

    override fun getSettingsTitle(): String ="Сканирование"
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached to the container here, because the fragment framework attaches the returned
        // root itself.
        binding = DataBindingUtil.inflate(
            inflater, R.layout.ble_device_select_fragment, container,
            false
        )
        onViewCreated(binding.root)
        binding.bleDeviceSelect.setOnClickListener{
            // The screen is popped first and then the selection is reported; with no selected row
            // the screen still closes and notify is not called.
            activity?.supportFragmentManager?.popBackStack()
            scanListArrayAdapter.getSelectedItem()?.let {notify?.onBleDeviceSelected(notifyId, it.addr, it.name)}
        }

        binding.bleScanRecyclerView.layoutManager = LinearLayoutManager(context)
        binding.bleScanRecyclerView.adapter = scanListArrayAdapter

        return binding.root
    }

    override fun onResume() {
        // With no default adapter no scan is started, and scanStarted keeps its false value, so
        // the progress indicator stays disabled.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if(bluetoothAdapter == null) {
            super.onResume()
            return
        }
        if(!bluetoothAdapter!!.isEnabled)
        {
            bluetoothAdapter?.enable()
            // Wait up to 2 s for the LE scanner to become available
            val tick0 = System.currentTimeMillis()
            while ( bluetoothAdapter?.bluetoothLeScanner == null)
            {
                if(System.currentTimeMillis()-tick0 > 2000) {
                    super.onResume()
                    return
                }
                // The polling blocks the calling thread in 100 ms steps, about 20 checks before
                // the 2000 ms limit gives up without a scan.
                Thread.sleep(100)
            }
        }
        bleScanner = bluetoothAdapter?.bluetoothLeScanner
        scanCallback = object: ScanCallback(){
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                // Results without a device or without an advertised name are dropped, so unnamed
                // devices never appear in the list.
                result?:return
                val device = result.device?: return
                val devName = device.name?:return
                // Example: with filterInclude ["BP"], "BP-12" passes to the exclude check while
                // "Scale" is rejected here.
                if(filterInclude != null)
                {
                    var incl = false
                    for(f in filterInclude!!)
                    {
                        if(devName.contains(f))
                        {
                            incl = true
                            break
                        }
                    }
                    if(!incl)return
                }
                filterExclude?.let {
                    for(f in it)
                    {
                        if(devName.contains(f)) return
                    }
                }

                // Linear search by address keeps one row per device; a repeat sighting only
                // refreshes signal strength and timestamp, and the stored name stays as first
                // seen.
                val l = scanListArrayAdapter.scanList.size
                for(i in 0 until l)
                {
                    val item = scanListArrayAdapter.scanList.get(i)
                    if(item.addr == device.address)
                    {
                        item.rssi = result.rssi
                        item.tick = System.currentTimeMillis()
                        return
                    }
                }
                // The row is only added here; the list is redrawn later by updateInterface.
                scanListArrayAdapter.scanList.add(BleScanItem(devName, device.address, result.rssi, System.currentTimeMillis()))
                super.onScanResult(callbackType, result)
            }
            override fun onScanFailed(errorCode: Int) {
            }
        }
        // CALLBACK_TYPE_ALL_MATCHES and MATCH_NUM_ONE_ADVERTISEMENT need API 23 (M), so they are
        // set only there; report delay 0 delivers each result at once instead of batching.
        var ssb: ScanSettings.Builder =    ScanSettings.Builder()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ssb = ssb.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }

        ssb = ssb.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ssb = ssb.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
        }

        ssb = ssb.setReportDelay(0);

        val settings = ssb.build()

        // No hardware scan filters are passed, so all name filtering happens in the callback
        // above.
        bleScanner?.startScan(null, settings, scanCallback)
        scanStarted = true
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        scanStarted = false
        if(bluetoothAdapter?.isEnabled?:false)
        {
            // stopScan is called only while the adapter is still enabled.
            bleScanner?.stopScan(scanCallback)
        }
        // Clearing these makes the next onResume fetch the adapter and scanner again and register
        // a fresh callback.
        bleScanner = null
        bluetoothAdapter = null
    }

    override fun updateInterface(updateCtr: Int) {
        binding.bleScanProgress.isEnabled = scanStarted
        binding.bleDeviceSelect.isEnabled = scanListArrayAdapter.getSelectedItem() != null
        // Example: counters 10 and 20 redraw the list, 11 to 19 do not, while the button and
        // progress states update on every call.
        if(updateCtr %10 == 0){
            scanListArrayAdapter.notifyDataSetChanged()
        }
        super.updateInterface(updateCtr)
    }
    /**
     * notifyId lets one receiver tell apart several pickers it opened.
     */
    interface BleDeviceSelectNotify
    {
        fun onBleDeviceSelected(notifyId: Int, addr: String, name:String);
    }

}
