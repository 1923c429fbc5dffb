/*
 * Runs a Bluetooth LE scan and decides when each known device gets its turn at processing.
 * initState resets the shared app lists and starts the scan. processState then runs on the
 * caller's thread and spawns a second thread that loops over processScan. The scan callback fills
 * app.scanList, passes beacon sightings to app.locationAcc and forwards manufacturer data to
 * linked processors. processScan checks the scan, writes periodic location and battery records,
 * and sets statePending to DeviceProc when a device is forced or overdue; the outer loop then runs
 * processDeviceProc until nothing is due and returns to Scan.
 */
package com.dormevio.bpps

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import kotlin.concurrent.thread

/**
 * initState must run before processState, because processState and processScan read app and only
 * initState sets it; terminateState stops the scan.
 */
class ScanStateProc : StateProcessor() {

    lateinit var app: BppsApp
    var bluetoothAdapter: BluetoothAdapter? = null
    var bleScanner: BluetoothLeScanner? = null
    lateinit var scanCallback: ScanCallback
    lateinit var context: Context
    /**
     * state starts at Init while statePending starts at Scan, so the first processState pass sees
     * a mismatch and takes the Init branch that spawns the scan thread.
     */
    var state = State.Init
    var statePending = State.Scan
    /**
     * Start of the current location-record period; processScan advances it in fixed steps.
     */
    var lastLocationTick:Long = 0
    /**
     * Limits the scan health check in processScan to once per second.
     */
    var lastInfoTick:Long = 0
    /**
     * Time of the latest scan result, or of the latest start attempt; processScan stops the scan
     * when it is more than 20 s old.
     */
    var scanEventTick:Long = 0
    /**
     * Time of the latest startScan call, whether it succeeded or not; a new attempt is made only
     * after 2.5 s have passed since it.
     */
    var scanStartAttemptTick:Long = 0

    override fun initState(context: Context) {
        this.context = context
        this.app = context.applicationContext as BppsApp;
        lastInfoTick = System.currentTimeMillis()
        // Clearing scanStarted here sends processScan into its restart branch if startScan below
        // returns early.
        app.scanList.clear()
        app.scanStarted = false
        app.locationAcc?.reset()
        lastLocationTick = System.currentTimeMillis()
        this.startScan()
    }

    /**
     * The whole body runs under app.btSyncObj, the same lock that stopScan takes, so the two never
     * interleave; the lock stays held through the sleeps below, which can last about 3 s.
     */
    private fun startScan(){
        Log.d("BPPSL2", "startScan")
        synchronized(app.btSyncObj){
            // Both ticks are stamped before the early returns, so a failed attempt is retried by
            // processScan 2.5 s later and is not taken for a stalled scan.
            scanStartAttemptTick = System.currentTimeMillis()
            scanEventTick = scanStartAttemptTick
            if(!app.permissionsOk)
                return
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter == null)
                return
            if(bluetoothAdapter?.isEnabled == false) {
                bluetoothAdapter?.enable()

                // Wait up to 2 s for the LE scanner to become available
                val tick0 = System.currentTimeMillis();
                while (bluetoothAdapter?.getBluetoothLeScanner() == null){
                    if((System.currentTimeMillis() - tick0) > 2000)
                        // Returning here leaves scanStarted false, so processScan makes another
                        // attempt later.
                        return
                    Thread.sleep(100)
                }
            }

            // Classic discovery is cancelled and restarted after a 1 s pause while btSyncObj is
            // still held.
            bluetoothAdapter?.cancelDiscovery()
            Thread.sleep(1000)
            bluetoothAdapter?.startDiscovery()

            // bleScanner is assigned only here, just before scanCallback, under the same lock; the
            // safe call in stopScan therefore reads scanCallback only after it has been set.
            bleScanner = bluetoothAdapter?.getBluetoothLeScanner()

            // An unseen address is added to scanList only if it is the configured gashub, is named
            // GBraFe, or carries an Eddystone frame with the configured namespace; any other
            // device is ignored unless it is already listed. Listed entries get a fresh rssi and
            // lastSeen, and their type is refined from the Eddystone instance id.
            scanCallback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult?) {
                    // Refreshed for every result, even for unlisted devices; processScan relies on
                    // it to detect a stalled scan.
                    scanEventTick = System.currentTimeMillis()
                    val device = result?.device
                    var esIid: Long? = null;

                    if (device != null) {
                        if (!app.scanList.containsKey(device.address)) {
                            val item = BppsApp.ScanItem(device.name, device.address)

                            if (device.address == app.settings.gashubAddr) {
                                item.deviceType = BppsApp.DeviceType.Gashub;
                                app.scanList[device.address] = item
                            } else if (device.name != null && device.name == "GBraFe") {
                                item.deviceType = BppsApp.DeviceType.GBraFe;
                                app.scanList[device.address] = item
                            } else {
                                // The id parsed here is reused below, so the record is not parsed
                                // twice.
                                esIid = getEddystoneIid(result?.scanRecord, app.settings.beaconNameSpace)
                                if (esIid != null) {
                                    app.scanList[device.address] = item
                                }
                            }

                        }
                        app.scanList[device.address]?.rssi = result!!.rssi
                        app.scanList[device.address]?.lastSeen = System.currentTimeMillis()

                        // For an address that was listed earlier, the id has not been parsed yet
                        // in this call, so it is parsed here.
                        if(esIid == null)
                            esIid = getEddystoneIid(result?.scanRecord, app.settings.beaconNameSpace)
                        // Example: instance bytes FF 00 00 00 00 01 give esIid 0xFF0000000001;
                        // shifting right by 40 leaves 0xFF, so the entry becomes GToken and is not
                        // reported to locationAcc. Only Beacon sightings reach onBeaconMet.
                        if (esIid != null) {
                            // Instance id with 0xFF in its top byte marks a token
                            if ((esIid.ushr(40) and 0xFF) == 255L)
                                app.scanList[device.address]?.deviceType = BppsApp.DeviceType.GToken;
                            else{
                                app.scanList[device.address]?.deviceType = BppsApp.DeviceType.Beacon;
                                app.locationAcc?.onBeaconMet(device.address, result!!.rssi, esIid, 100);
                            }

                        }
                        // Linked devices receive the manufacturer payload of every advertisement,
                        // whether or not they are in scanList, as long as a processor is attached.
                        val procDevice = app.linkList[device.address]
                        if(procDevice != null){
                            val rawData = result?.scanRecord?.bytes
                            if (rawData != null) {
                                val data = getManufactureSpecificData(rawData)
                                val processor = procDevice.processor
                                if(processor != null){
                                    processor.onManufData(app, data);
                                }
                            }
                        }

                    }



                    super.onScanResult(callbackType, result)
                }

                // On failure the adapter is switched off and scanStarted is cleared 500 ms later
                // on the main looper. processScan then calls startScan once 2.5 s have passed
                // since the last attempt, and startScan switches the adapter back on.
                override fun onScanFailed(errorCode: Int) {
                    Log.d("BPPSL2", "startScanFailed")
                    super.onScanFailed(errorCode)
                    bluetoothAdapter?.disable()

                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed(
                        {app.scanStarted=false},
                        500
                    )

                }
            }

            // Low latency with a report delay of 0 delivers each match at once; on Android M and
            // later every match is reported, with one advertisement per filter match.
            var ssb = ScanSettings.Builder()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ssb = ssb.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)

            ssb = ssb.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ssb =  ssb.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            ssb = ssb.setReportDelay(0)

            val settings = ssb.build()

            // Android reports a result when it matches any filter in the list: the GBraFe name,
            // the Eddystone service UUID with a full mask, or the gashub address.
            val srList = ArrayList<ScanFilter>()

            var sr = ScanFilter.Builder()
                .setDeviceName("GBraFe")
                .build();
            srList.add(sr);

            sr = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000feaa-0000-0000-0000-000000000000"),
                    ParcelUuid.fromString("0000ffff-0000-0000-0000-000000000000"))
                .build();

            sr = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34fB"), ParcelUuid.fromString("ffffffff-ffff-ffff-ffff-ffffffffffff"))
                .build();

            srList.add(sr);

            // The address filter is added only when checkBtAddr accepts the configured gashub
            // address.
            if(BppsApp.checkBtAddr(app.settings.gashubAddr)){
                sr = ScanFilter.Builder()
                    .setDeviceAddress(app.settings.gashubAddr)
                    .build();
                srList.add(sr);
            }

            sr = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295"), ParcelUuid.fromString("ffffffff-ffff-ffff-ffff-ffffffffffff"))
                .build();

            sr = ScanFilter.Builder()
                .setDeviceName("KS01300000")
                .build();

            bleScanner?.startScan(srList, settings, scanCallback);

            app.scanStarted = true;
        }

    }

    // Returns the 6-byte Eddystone instance id if the 10-byte namespace matches the configured one
    private fun getEddystoneIid(scanRecord: ScanRecord?, beaconNameSpace: ByteArray?) : Long?{
        // Eddystone-UID service data holds the frame type in byte 0, TX power in byte 1, the
        // namespace in bytes 2 to 11 and the instance in bytes 12 to 17. Data shorter than 18
        // bytes, or no configured namespace, gives null.
        val data = scanRecord?.getServiceData(ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB"))
        if (data != null && app.settings.beaconNameSpace != null && data.size >= 18) {
            for(i in 0..9){
                if(data[2 + i] != app.settings.beaconNameSpace!![i])
                    return null;
            }
            var res: Long = 0;
            // The instance bytes are folded big-endian: for example, 00 00 00 00 01 02 gives 1*256
            // + 2 = 258.
            for (i in 0..5) {
                res *= 256;
                res += BppsApp.uint8t(data[12 + i]).toLong();
            }
            return res;
        }
        return null
    }

    // Two passes over the advertising records: the first counts the manufacturer data bytes,
    // the second copies them into the allocated buffer
    fun getManufactureSpecificData(data: ByteArray): ByteArray {
        var manufData: ByteArray? = null;
        var state = 0;
        var size = 0;
        // In pass 0 manufData is null, so only actSize is counted; manufData is allocated after it
        // and filled in pass 1.
        for(j in 0..1){
            var actSize = 0;
            state = 0;
            size = 0;
            for (c in data) {
                when (state) {
                    0 -> {
                        // size includes the length byte itself, so counting down to 0 lands on the
                        // next record's length byte; a 00 padding byte becomes a one-byte record
                        // and is passed over.
                        size = (c.toInt() and 0xFF) + 1; state++
                    }
                    // Any other record type is skipped to its end (state 5 matches nothing).
                    1 -> if (c == 0xFF.toByte()) state++ else state = 5
                    2 -> state++
                    3 -> state++
                    4 -> {
                        if (manufData != null && actSize < manufData.size)
                            manufData[actSize] = c
                        actSize++
                    }
                }
                size--
                if (size == 0) state = 0
            }
            // The buffer is sized from the count made in pass 0; an advertisement with no
            // manufacturer record gives an empty array.
            if(manufData == null){
                manufData = ByteArray(actSize);
                for(i in 0 until actSize)
                    manufData[i] = 0;
            }
        }

        // Never null here, because pass 0 always allocates the buffer.
        return manufData!!;
    }

    /**
     * Loops every 10 ms until Terminate. Each pass first applies any pending transition: leaving
     * Init starts the scan thread, and entering Terminate stops every started link processor. In
     * DeviceProc the pass stays in processDeviceProc until nothing is due.
     */
    override fun processState(
        terminateObj: BppsApp.TerminateObj,
    ) {


        while (state != State.Terminate) {
            if(statePending != state)
            {
                when (state) {
                    State.Init -> {
                        // The scan thread calls processScan, which sleeps 50 ms itself, until
                        // state reaches Terminate; this thread and the outer loop both request
                        // Terminate once the app no longer persists the Scan state.
                        thread(start = true) {
                            while (state != State.Terminate) {
                                processScan(terminateObj)
                                if (!app.isStatePersist(BppsApp.State.Scan)) {
                                    statePending = State.Terminate
                                }
                                Thread.sleep(10)
                            }
                        }
                    }
                    else -> {

                    }
                }

                when(statePending) {
                    State.Terminate -> {
                        for(linkDevice in app.linkList.values){
                            val processor = linkDevice.processor;
                            if(processor != null && processor.started)
                                processor.terminate();
                        }
                    }
                    else -> {

                    }
                }

                // The new state is committed only after its side effects, so the scan thread keeps
                // running until Terminate is actually stored in state.
                state = statePending;
            }

            if(state != State.Terminate) {
                // Link devices added while running are picked up within one pass; a processor
                // whose started flag is already set is left alone.
                for (linkDevice in app.linkList) {
                    val processor = linkDevice.value.processor;
                    if (processor != null && !processor.started) {
                        processor.startContinuousProc(
                            app,
                            linkDevice.value.persist.addr,
                            linkDevice.value.persist.deviceType,
                            app.terminateObj
                        )
                    }
                }
            }


            when (state) {

                State.DeviceProc -> processDeviceProc(terminateObj)
                else -> {}
            }


            if (!app.isStatePersist(BppsApp.State.Scan)) {
                statePending = State.Terminate
            }

            Thread.sleep(10)
        }
    }

    /**
     * Returns how many whole seconds a linked device is past its retry period: 20 s after an Ok
     * result, 10 s after Failed or Unknown. It returns -1 when the address is not in linkList or
     * the result is anything else. Example: Ok processed 35 s ago gives 35 - 20 = 15, so the
     * device is due; Failed 8 s ago gives -2. Integer division truncates, so 20.9 s after Ok gives
     * 0, which is not yet due.
     */
    private fun getDeviceProcLate(deviceAddr: String) : Int {
        val okPeriod = 20;
        val failPeriod = 10;

        val deviceItem = app.linkList[deviceAddr]
        if(deviceItem == null)
            return -1;
        var res = -1;
        when(deviceItem.persist.lastResult) {
            BppsApp.DeviceProcResult.Ok -> {
                res = ((System.currentTimeMillis() - deviceItem.persist.lastProcTime) / 1000).toInt() - okPeriod
            }
            BppsApp.DeviceProcResult.Failed, BppsApp.DeviceProcResult.Unknown -> {
                res = ((System.currentTimeMillis() - deviceItem.persist.lastProcTime) / 1000).toInt() - failPeriod
            }
            else -> {}
        }

        return res;
    }

    private fun isDeviceNeedsProc(deviceAddr: String) : Boolean {

        val res = getDeviceProcLate(deviceAddr);

        return res > 0;
    }

    /**
     * Picks the scanList entry of a timer-processed type with the largest positive lateness;
     * because maxProcLate starts at 0, entries that are on time or early are never chosen, and
     * null means nothing is due. On a tie the first entry seen is kept.
     */
    private fun getDeviceMaxProcLate() : BppsApp.ScanItem? {
        var maxProcLate:Int = 0;
        var res: BppsApp.ScanItem? = null;

        for (item in app.scanList.values) {
            if(item.deviceType != BppsApp.DeviceType.Unknown && BppsApp.isTypeTimerProc(item.deviceType)){
                val procLate = getDeviceProcLate(item.addr);
                if(procLate > maxProcLate) {
                    maxProcLate = procLate;
                    res = item;
                }
            }
        }

        return res;
    }

    /**
     * Each round handles one device and then chooses again, until nothing is due or the combined
     * terminate object fires.
     */
    private fun processDeviceProc(terminateObj: BppsApp.TerminateObj) {
        val entryTerminateDeviceProcCtr = app.terminateDeviceProcCtr;
        // Stops when the caller's terminate object fires, when the app stops persisting the Scan
        // state, or when app.terminateDeviceProcCtr changes after entry, so incrementing that
        // counter cancels the current run.
        val deviceProcTerminateObj = BppsApp.TerminateObj(
            {
                terminateObj.isTerminate()
                        || !app.isStatePersist(BppsApp.State.Scan)
                        || (app.terminateDeviceProcCtr != entryTerminateDeviceProcCtr)
            })
        while(!deviceProcTerminateObj.isTerminate()){

            var procAddr: String? = null;
            var deviceType: BppsApp.DeviceType? = null;

            // Forced link devices come before overdue ones; the flag is cleared before processing,
            // so each request is handled once.
            for (linkItem in app.linkList){
                if(BppsApp.isTypeTimerProc(linkItem.value.persist.deviceType) && linkItem.value.forceProc) {
                    procAddr = linkItem.value.persist.addr;
                    deviceType = linkItem.value.persist.deviceType;
                    linkItem.value.forceProc = false;
                    // One at a time: the others keep their flags for the next round.
                    break;
                }
            }
            // In this fallback the type comes from the scanList item, whereas a forced device's
            // type comes from its persisted link entry.
            if(procAddr == null) {
                val item = getDeviceMaxProcLate()
                procAddr = item?.addr
                deviceType = item?.deviceType
            }

            if (procAddr == null
                || deviceType == null
            ) {
                // With nothing forced or overdue, the outer loop is asked to return to Scan.
                this.statePending = State.Scan;
                break;
            }

            var processor: DeviceProcessor? = null;
            when(deviceType){
                // Unknown and Beacon entries have no processor; stamping lastProcTime on a linked
                // entry pushes its lateness below zero, so it is not picked again until its period
                // passes.
                BppsApp.DeviceType.Unknown ->{
                    app.linkList[procAddr]?.persist?.lastProcTime = System.currentTimeMillis()
                }
                BppsApp.DeviceType.GBraFe -> {
                    // A nonzero gbrafeAdvertising setting selects the advertising-based GBraFe
                    // processor; zero selects the other one.
                    if(app.settings.gbrafeAdvertising != 0) {
                        processor = GBraFeAdvProcessor();
                    }
                    else
                        processor = GBraFeProcessor();
                }
                BppsApp.DeviceType.GToken->{
                    processor = ContArchProcessor()
                }
                BppsApp.DeviceType.Beacon -> {
                    app.linkList[procAddr]?.persist?.lastProcTime = System.currentTimeMillis()
                }
                BppsApp.DeviceType.Gashub ->{
                    processor = GashubProcessor()
                }
                else -> {}
            }

            // A new processor object is created each round and is given the combined terminate
            // object.
            if(processor != null) {
                processor.process(
                    app,
                    procAddr,
                    deviceProcTerminateObj,
                    true
                );
            }


        }
    }

    /**
     * One pass of the scan thread; each pass ends with a 50 ms sleep.
     */
    private fun processScan(terminateObj: BppsApp.TerminateObj) {
        // locationPeriod is set in seconds and used in milliseconds, so a setting of 5 gives 5000.
        val UPDATE_TICK = 1000;
        val locationPeriod = app.settings.locationPeriod * 1000;


        if(app.scanStarted) {

            // At most once per second the scan is checked: a disabled adapter, or 20 s without any
            // result, calls stopScan. That clears scanStarted, so the else branch restarts the
            // scan once 2.5 s have passed since the previous attempt.
            if (System.currentTimeMillis() - lastInfoTick > UPDATE_TICK) {
                if(bluetoothAdapter?.isEnabled == false){
                    stopScan()
                }
                if((System.currentTimeMillis() - scanEventTick) > 20000){
                    stopScan()
                }

                lastInfoTick = System.currentTimeMillis()
                Log.d("BPPSL", "Scan working")
            }
            val start = System.currentTimeMillis();
            if ((start - lastLocationTick) >= locationPeriod) {
                app.updateBatteryStatus()
                val status = app.batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // Both charging and full count as charging.
                val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL
                val batteryPct: Float? = app.batteryStatus?.let { intent ->
                    val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    Log.d("BTR", "Got battery=" + level)

                    // The level is scaled to a percentage: level 45 with scale 100 gives 45.0,
                    // which is pushed as 45.
                    level * 100 / scale.toFloat()
                }
                if(batteryPct != null)
                    app.locationAcc?.pushBattery(batteryPct.toInt(), isCharging);

                // The actuality settings are in seconds and are passed on in milliseconds.
                val poxInfo = app.locationAcc?.popPoxResult(app.settings.hrActuality*1000)
                val battInfo = app.locationAcc?.popBatteryResult(app.settings.battActuality*1000)
                val gbrafeBattInfo = app.locationAcc?.popGbrafeBatteryResult(app.settings.battActuality*1000)
                val gpsLocation = app.locationAcc?.popGpsLocation();
                val beaconLocation = app.locationAcc?.popBeaconResult();
                val gasanInfo = app.locationAcc?.popGasanResult(app.settings.gasanActuality*1000)

                // A beacon fix stops the app's location listener, and its absence starts the
                // listener; this is done once per period.
                if (beaconLocation != null) {
                    app.stopLocationListener()
                } else {
                    app.startLocationListener()
                }

                Log.d("BPPSL", "locations " + gpsLocation + beaconLocation);
                val movInfo = app.movAcc.getMoveInfo();

                // A row is written when at least one of the six values other than gasanInfo is
                // present; gasanInfo is stored in the same row.
                if (gpsLocation != null || beaconLocation != null || movInfo != null
                    || poxInfo != null || battInfo != null || gbrafeBattInfo != null) {

                    app.locationDb?.insert(
                        LocationDb.Location(
                            gpsLocation,
                            beaconLocation,
                            movInfo,
                            start,
                            poxInfo,
                            battInfo,
                            gbrafeBattInfo,
                            gasanInfo
                        )
                    )
                }
                // Keeps a fixed cadence instead of drifting with loop delays; if more than one
                // period behind it resyncs to now rather than catching up. With a 5000 ms period:
                // tick 10000 and start 17000 gives 15000, so the next run is due at 20000; start
                // 26000 would give 15000, over a period behind, so tick becomes 26000.
                lastLocationTick += locationPeriod
                if ((start - lastLocationTick) > locationPeriod)
                    lastLocationTick = start
            }

            // Due work is looked for in two places, first forced link devices and then overdue
            // scanList entries; both loops stop once DeviceProc is pending, and the outer loop
            // then acts on it.
            for (item in app.linkList.values) {
                if (!BppsApp.isTypeTimerProc(item.persist.deviceType))
                    continue;
                if (statePending == State.DeviceProc)
                    break;
                if (item.forceProc) {
                    statePending = State.DeviceProc;
                }
            }

            for (item in app.scanList.values) {
                if (!BppsApp.isTypeTimerProc(item.deviceType))
                    continue;
                if (statePending == State.DeviceProc)
                    break;
                if (isDeviceNeedsProc(item.addr)) {
                    statePending = State.DeviceProc;
                }
            }
        }
        else{
            // Start attempts are spaced at least 2.5 s apart, counted from the previous attempt.
            if((System.currentTimeMillis() - scanStartAttemptTick) > 2500)
                this.startScan();
        }

        Thread.sleep(50)
    }

    /**
     * Only the BLE scan is stopped here; processState terminates the link processors when it
     * enters Terminate.
     */
    override fun terminateState() {
        stopScan();
    }

    /**
     * The scanner is stopped only while the adapter is enabled. Both references are dropped either
     * way, so the next startScan gets a fresh adapter and scanner, and clearing scanStarted lets
     * processScan restart the scan.
     */
    private fun stopScan() {
        synchronized(app.btSyncObj) {
            if (bluetoothAdapter?.isEnabled == true) {
                bleScanner?.stopScan(scanCallback);
            }
            bleScanner = null;
            bluetoothAdapter = null;
            app.scanStarted = false;
        }
    }

    /**
     * Init only spawns the scan thread; in Scan the outer loop idles; DeviceProc runs
     * processDeviceProc; Terminate ends both loops.
     */
    enum class State {
        Init,
        Scan,
        DeviceProc,
        Terminate
    }
}
