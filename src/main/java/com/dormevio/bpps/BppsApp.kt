/*
 * Holds the app's process-wide state and drives it. One worker thread runs a single StateProcessor
 * at a time, chosen by the pending State. A second worker thread loops ServerProc until the state
 * becomes Terminate. onActivityCreate is the entry point: its first call starts both threads,
 * loads Settings and the linked-device list from the activity's preferences, requests permissions
 * and starts BppsService, and every call reopens the databases and the accelerometer listener on
 * the current activity. Location updates and the step counter start once permissions are granted,
 * which also releases the state thread, while saveSettings and saveLinkList write changes back and
 * onServiceDestroyed ends the process.
 */
package com.dormevio.bpps

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import kotlin.concurrent.thread

class BppsApp: Application(), SensorEventListener {
    companion object {
        /**
         * Sixty seconds in milliseconds (60*1000 = 60000). It is separate from
         * Settings.gasanActuality, which is in seconds.
         */
        val gasanActuality = 60*1000L

        /**
         * Accepts only the form XX:XX:XX:XX:XX:XX with uppercase hex digits: exactly 17
         * characters, a colon at each of indexes 2, 5, 8, 11 and 14, and hex digits at both other
         * positions of each of the six groups. contains is called with ignoreCase false, so a
         * lowercase digit such as "a" fails the check.
         */
        fun checkBtAddr(addr: String): Boolean {
            val chars = "0123456789ABCDEF"
            if (addr.length != 17)
                return false
            var b = 0
            do {
                // b*3+2 walks the five separators: 2, 5, 8, 11, 14.
                if (addr[b * 3 + 2] != ':')
                    return false
                b++
            } while (b < 5)
            b = 0
            do {
                // b*3 and b*3+1 are the two digits of group b, for b from 0 to 5.
                if (!chars.contains(addr[b * 3], false))
                    return false
                if (!chars.contains(addr[b * 3 + 1], false))
                    return false
                b++
            } while (b < 6)
            return true
        }

        /**
         * Only GToken counts as timer-processed, and createLinkDeviceProcessor gives such devices
         * no processor.
         */
        fun isTypeTimerProc(deviceType: DeviceType): Boolean {
            return deviceType == DeviceType.GToken
        }

        /**
         * Returns 10 for every device type.
         */
        fun getTimerProcRetryPeriod(deviceType: DeviceType): Int {
            return 10
        }

        @JvmStatic
        fun uint8t(b: Byte):Short {
            var res = b.toShort()

            if (b < 0)
                res = (b+256).toShort()

            return res
        }
    }

    /**
     * Lets long-running processors poll for shutdown through a predicate. The shared instance
     * terminateObj answers true once the applied state is Terminate.
     */
    data class TerminateObj(
        val isTerminate: () -> Boolean
    )

    /**
     * threadProc maps each value to a StateProcessor. Undefined, Terminate and ScanRestart map to
     * none, and ScanRestart is turned into Scan one second later.
     */
    enum class State {
        Undefined,
        Idle,
        Terminate,
        Default,
        Scan,
        Brafe,
        ScanRestart
    }

    enum class DeviceType {
        Unknown,
        GBraFe,
        GToken,
        Beacon,
        Gashub
    }

    /**
     * A found device keyed by addr. A null name is stored as the empty string, so name is never
     * null.
     */
    class ScanItem(name: String?, addr: String) {
        var addr = ""
        var name: String = ""
        var rssi = 0
        var lastSeen = 0L
        var deviceType: DeviceType = DeviceType.Unknown

        init {
            if (name != null)
                this.name = name
            else
                this.name= ""
            this.addr = addr
        }
    }

    var newMessagesShow = false
    var newMessages = false

    var batteryStatus: Intent? = null

    /**
     * Each field is stored by saveSettings under a preference key with the same name and read back
     * by loadSettings; booleans are stored as ints 0 or 1. A new field must be added to copy,
     * loadSettings and saveSettings, or it is lost on copy or restart.
     */
    class Settings {
        /**
         * Ten bytes (20 hex digits) when set, converted to and from text by
         * beaconNameSpaceStringToBytes and beaconNameSpaceBytesToString.
         */
        var beaconNameSpace: ByteArray? = null
        var locationPeriod: Int = 10        // s
        var serverSendPause: Int = 20       // s
        var id: String = ""
        var serverUri: String = ""
        var serverLogin: String = ""
        var serverPassword: String = ""
        var batterySendPeriod: Int = 60
        var contarchProgramEnable: Int = 0
        var contarchRssiThreshold: Int = -40    // dB
        var contarchRssiHysteresis: Int = 10    // dB
        var contarchTimeIn: Int = 180   // s
        var contarchTimeOut: Int = 180  // s

        var gbrafeProgramEnable = 0
        var gbrafeAutoMeasureEnable = 0
        var gbrafeAutoMeasureContinuous = 0
        var gbrafeAutoMeasureSpO2Enable = 0
        var gbrafeAutoMeasurePauseSuccess = 900 // s
        var gbrafeAutoMeasurePauseFailed = 300 // s
        var gbrafeAutoMeasureDuration = 60 // s
        var gbrafeAutoMeasureHrConfThresh = 80 // %
        var gbrafeAutoMeasureSpo2ConfThresh = 80 // %
        var gbrafeContinuosRemovedPause = 60 // s
        var gbrafeAutoMeasureActivityEnable = 0
        var gbrafeAutoMeasureActivityPeriod = 240 // min
        var gbrafeAutoMeasureTemperatureEnable = 0
        var gbrafeAutoMeasureTemperaturePeriod = 900 // sec
        var gbrafeHitThreshold = 1000 // 1 = 1 mG
        var gbrafeHitDuration = 1 // * 50 ms
        var gbrafeFreefallThreshold = 100 // 1 = 1 mG
        var gbrafeFreefallDuration = 6 // * 50 ms
        var gbrafePollPeriod = 5 // sec
        var moveThresh = 200 //mm/s/s
        var serverEventsAck: Boolean = false
        var hrActuality = 120 // sec
        var battActuality = 120 // sec

        var gbrafeAddr: String = ""
        var gashubAddr: String = ""

        var gasanActuality = 120 // sec

        var freeFallEnable = false
        var freeFallThreshold = 100
        var freeFallDuration = 6

        /**
         * Copies every field from source into this instance. The namespace array is cloned with
         * copyOf, so later edits to one array do not show in the other.
         */
        fun copy(source: Settings) {
            beaconNameSpace = source.beaconNameSpace?.copyOf()
            locationPeriod = source.locationPeriod
            serverSendPause = source.serverSendPause
            id = source.id
            serverUri = source.serverUri
            serverLogin = source.serverLogin
            serverPassword = source.serverPassword
            batterySendPeriod = source.batterySendPeriod
            contarchProgramEnable = source.contarchProgramEnable
            contarchRssiHysteresis = source.contarchRssiHysteresis
            contarchRssiThreshold = source.contarchRssiThreshold
            contarchTimeIn = source.contarchTimeIn
            contarchTimeOut = source.contarchTimeOut
            gbrafeProgramEnable = source.gbrafeProgramEnable
            gbrafeAutoMeasureEnable = source.gbrafeAutoMeasureEnable
            gbrafeAutoMeasureContinuous = source.gbrafeAutoMeasureContinuous
            gbrafeAutoMeasureSpO2Enable = source.gbrafeAutoMeasureSpO2Enable
            gbrafeAutoMeasurePauseSuccess = source.gbrafeAutoMeasurePauseSuccess
            gbrafeAutoMeasurePauseFailed = source.gbrafeAutoMeasurePauseFailed
            gbrafeAutoMeasureDuration = source.gbrafeAutoMeasureDuration
            gbrafeAutoMeasureHrConfThresh = source.gbrafeAutoMeasureHrConfThresh
            gbrafeAutoMeasureSpo2ConfThresh = source.gbrafeAutoMeasureSpo2ConfThresh
            gbrafeContinuosRemovedPause = source.gbrafeContinuosRemovedPause
            gbrafeAutoMeasureActivityEnable = source.gbrafeAutoMeasureActivityEnable
            gbrafeAutoMeasureActivityPeriod = source.gbrafeAutoMeasureActivityPeriod
            gbrafeAutoMeasureTemperatureEnable = source.gbrafeAutoMeasureTemperatureEnable
            gbrafeAutoMeasureTemperaturePeriod = source.gbrafeAutoMeasureTemperaturePeriod
            gbrafeHitThreshold = source.gbrafeHitThreshold
            gbrafeHitDuration = source.gbrafeHitDuration
            gbrafeFreefallThreshold = source.gbrafeFreefallThreshold
            gbrafeFreefallDuration = source.gbrafeFreefallDuration
            // gbrafeAdvertising is declared below this method but is an ordinary member, so it is
            // copied like the rest.
            gbrafeAdvertising = source.gbrafeAdvertising
            gbrafePollPeriod = source.gbrafePollPeriod
            moveThresh = source.moveThresh
            serverEventsAck = source.serverEventsAck
            hrActuality = source.hrActuality;
            battActuality = source.battActuality
            gbrafeAddr = source.gbrafeAddr
            gashubAddr = source.gashubAddr
            gasanActuality = source.gasanActuality
            freeFallEnable = source.freeFallEnable
            freeFallThreshold = source.freeFallThreshold
            freeFallDuration = source.freeFallDuration
        }

        /**
         * Nonzero makes createLinkDeviceProcessor give GBraFe devices a GBraFeAdvProcessor instead
         * of a GBraFeProcessor.
         */
        var gbrafeAdvertising = 0
    }

    data class CurDevicesState(
        var gbrafeBattery: Int? = null,
        var gbrafeBatteryTick: Long = 0L,
        var gbrafePulse: Int? = null,
        var gbrafePulseTick: Long = 0L,
        var gbrafeWearState: Int = 0
    )

    var curDevicesState = CurDevicesState()

    enum class DeviceProcResult {
        Unknown,
        Failed,
        Ok
    }

    /**
     * The part of a linked device that saveLinkList serializes with Gson. LinkDevice adds the
     * runtime fields (status, progress, forceProc, processor), which loadLinkList rebuilds with
     * defaults.
     */
    data class LinkDevicePersist(
        val addr: String,
        var deviceType: DeviceType,
        var lastProcTime: Long,
        var lastResult: DeviceProcResult,
        val linkTime: Long
    )

    enum class DeviceProcStatus {
        Idle,
        Connecting,
        Processing,
        ProcessingPause
    }

    data class LinkDevice(
        val persist: LinkDevicePersist,
        var status: DeviceProcStatus,
        var procProgress: Int,
        var forceProc: Boolean,
        var processor: DeviceProcessor?
    )

    /**
     * Keyed by device address, so linking the same address again replaces the earlier entry. After
     * correctLinkListGasan it holds only those of the configured gbrafeAddr and gashubAddr that
     * pass checkBtAddr.
     */
    var linkList: HashMap<String, LinkDevice> = HashMap()

    /**
     * Incremented by terminateDeviceProc each time linkDevice or unlinkDevice changes linkList.
     * Nothing in this class decreases it.
     */
    var terminateDeviceProcCtr: Int = 0

    override fun onCreate() {
        Log.d("BPPSL", "Application created!")
        super.onCreate()
    }

    /**
     * Runs until the applied state is Terminate; while permissionsOk is false it only sleeps in
     * 100 ms steps. When statePending differs from state, terminateState ends the old processor
     * before the new one is built and given initState, so two processors never run together, and
     * state is updated only afterwards. Between changes, each pass calls processState with
     * terminateObj.
     */
    private fun threadProc(context: Context) {
        var stateProc: StateProcessor? = null

        while(state != State.Terminate) {
            if (!permissionsOk) {
                Thread.sleep(100)
                continue
            }

            if (statePending != state) {
                stateProc?.terminateState()

                // Undefined, Terminate and ScanRestart leave no processor, so processState is
                // skipped for them.
                when(statePending) {
                    State.Undefined -> stateProc = null
                    State.Idle -> stateProc = IdleStateProc()
                    State.Terminate -> stateProc = null
                    State.Default -> stateProc = DefaultStateProc()
                    State.Scan -> stateProc = ScanStateProc()
                    State.Brafe -> stateProc = BrafeStateProc()
                    State.ScanRestart -> stateProc = null
                }

                stateProc?.initState(context)

                // Setting state to Terminate here ends this loop and the server loop, and makes
                // terminateObj report true.
                state = statePending
            }
            stateProc?.processState(terminateObj)

            // ScanRestart lasts one pass: the scan processor has already been terminated above,
            // and after a 1 s pause the next pass builds a fresh ScanStateProc. onSettingsChanged
            // relies on this to restart scanning with new settings.
            if (state == State.ScanRestart) {
                statePending = State.Scan
                Thread.sleep(1000)
            }

        }

        Log.d("BPPSL", "Terminated1")
    }

    var serverProc: ServerProc? = null;

    /**
     * process is called back to back until state becomes Terminate, then terminate is called once.
     * The serverProc field is set before init and stays set after terminate.
     */
    private fun serverProc() {
        serverProc = ServerProc()

        serverProc!!.init(this)
        while(state != State.Terminate)
            serverProc!!.process(terminateObj)
        serverProc!!.terminate()

        Log.d("BPPSL", "Terminated2")
    }

    /**
     * Only records the request. threadProc applies it on its next pass, so state lags until then.
     */
    fun setState(state: State) {
        statePending = state
    }

    /**
     * state is the state whose processor is running and statePending is the requested one. Both
     * are Volatile because different threads write and read them.
     */
    @Volatile private var state: State = State.Undefined
    /**
     * Starts at Idle while state is Undefined, so the first pass of threadProc switches to
     * IdleStateProc.
     */
    @Volatile private var statePending: State = State.Idle
    var selAddr: String = ""
    var linkSelAddr: String = ""
    var scanList: HashMap<String, ScanItem> = HashMap()
    var scanStarted: Boolean = false
    var settings: Settings = Settings()

    /**
     * Requests termination of both worker threads and stops the step counter.
     */
    override fun onTerminate() {
        statePending = State.Terminate

        if (stepCounter != null)
            stepCounter?.terminate()

        super.onTerminate()
    }

    /**
     * Reads hex digits from the right end of the string into a 10-byte array: the low nibble of
     * byte 9 first, then its high nibble, then byte 8, and so on. Other characters are skipped and
     * at most 20 digits are used, so extra leading digits are ignored and short input leaves zero
     * bytes in front. Example: "1A2" gives byte 9 = 0xA2 and byte 8 = 0x01. A null or empty string
     * gives null.
     */
    fun beaconNameSpaceStringToBytes(string: String?): ByteArray? {
        val res = ByteArray(10)

        for (i in 0..9)
            res[i] = 0

        if (string == null || string.length == 0)
            return null

        // Upper-casing here and ignoreCase in indexOf both let lowercase digits through.
        val string2 = string.toUpperCase()

        var curSubByte = 0

        for (curCharIdx in string2.length-1 downTo 0) {
            val ch = string2[curCharIdx]
            val chars  ="0123456789ABCDEF"

            val charNum = chars.indexOf(ch, 0, true)

            if (charNum != -1) {
                // Adding and then calling toByte keeps the bit pattern. For "A2", '2' first stores
                // 2, then 'A' adds 10 shl 4 = 160, giving 162, which is stored as -94 (0xA2).
                res[9 - curSubByte / 2] = (res[9 - curSubByte / 2] + (charNum shl (curSubByte % 2) * 4).toByte()).toByte()
                curSubByte++
            }

            if (curSubByte == 20)
                break
        }

        return res
    }

    /**
     * Inverse of beaconNameSpaceStringToBytes. Each of the first 10 bytes becomes two uppercase
     * hex digits, high nibble first, and the result is left-padded with '0' to 20 characters. null
     * gives "", and a two-byte array [0x01, 0xA2] gives sixteen zeros followed by "01A2".
     */
    fun beaconNameSpaceBytesToString(bytes: ByteArray?): String {
        if (bytes == null)
            return ""

        val chars  = "0123456789ABCDEF"

        var res= ""

        for (curIndx in bytes.indices) {
            if (curIndx == 10)
                break;

            // The and 0xf drops the sign bits that toInt adds to a negative byte: -94 shifted
            // right by 4 still ends in the nibble 0xA.
            res = res + chars[(bytes[curIndx].toInt()).shr(4) and 0xf]
            res = res + chars[(bytes[curIndx].toInt()) and 0xf]
        }

        while (res.length < 20)
            res = "0"+res

        return res
    }

    /**
     * Reads the preferences of the given activity, so saveSettings must be given the same activity
     * class. For missing keys, the defaults here replace the Settings field initializers:
     * locationPeriod becomes 5 and serverSendPause 2 rather than 10 and 20. Flags stored as ints
     * become booleans through a nonzero test.
     */
    fun loadSettings(activity: AppCompatActivity) {
        // Cleared first, so a stored empty namespace leaves it null.
        settings.beaconNameSpace = null

        val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)

        val beaconNameSpaceString = sharedPref.getString("beaconNameSpace", "ff001122334455667788")
        if (beaconNameSpaceString != null) {
            settings.beaconNameSpace = beaconNameSpaceStringToBytes(beaconNameSpaceString)
        }
        settings.locationPeriod = sharedPref.getInt("locationPeriod", 5)
        settings.serverSendPause = sharedPref.getInt("serverSendPause", 2)

        settings.serverUri = sharedPref.getString("serverUri", "tcp://192.168.0.51:1883")!!
        settings.serverLogin = sharedPref.getString("serverLogin", "")!!
        settings.serverPassword = sharedPref.getString("serverPassword", "")!!
        settings.batterySendPeriod = sharedPref.getInt("batterySendPeriod", 60)
        settings.id = sharedPref.getString("id", "Unknown")!!
        settings.contarchProgramEnable = sharedPref.getInt("contarchProgramEnable", 0)
        settings.contarchRssiThreshold = sharedPref.getInt("contarchRssiThreshold", -40)
        settings.contarchRssiHysteresis = sharedPref.getInt("contarchRssiHysteresis", 10)
        settings.contarchTimeIn = sharedPref.getInt("contarchTimeIn", 180)
        settings.contarchTimeOut = sharedPref.getInt("contarchTimeOut", 180)

        settings.gbrafeProgramEnable = sharedPref.getInt("gbrafeProgramEnable", 0)
        settings.gbrafeAutoMeasureEnable= sharedPref.getInt("gbrafeAutoMeasureEnable", 0)
        settings.gbrafeAutoMeasureContinuous= sharedPref.getInt("gbrafeAutoMeasureContinuous", 0)
        settings.gbrafeAutoMeasureSpO2Enable= sharedPref.getInt("gbrafeAutoMeasureSpO2Enable", 0)
        settings.gbrafeAutoMeasurePauseSuccess= sharedPref.getInt("gbrafeAutoMeasurePauseSuccess", 900)
        settings.gbrafeAutoMeasurePauseFailed= sharedPref.getInt("gbrafeAutoMeasurePauseFailed", 300)
        settings.gbrafeAutoMeasureDuration= sharedPref.getInt("gbrafeAutoMeasureDuration", 60)
        settings.gbrafeAutoMeasureHrConfThresh= sharedPref.getInt("gbrafeAutoMeasureHrConfThresh", 80)
        settings.gbrafeAutoMeasureSpo2ConfThresh= sharedPref.getInt("gbrafeAutoMeasureSpo2ConfThresh", 80)
        settings. gbrafeContinuosRemovedPause= sharedPref.getInt("gbrafeContinuosRemovedPause", 60)
        settings.gbrafeAutoMeasureActivityEnable= sharedPref.getInt("gbrafeAutoMeasureActivityEnable", 0)
        settings.gbrafeAutoMeasureActivityPeriod= sharedPref.getInt("gbrafeAutoMeasureActivityPeriod", 240)
        settings.gbrafeAutoMeasureTemperatureEnable= sharedPref.getInt("gbrafeAutoMeasureTemperatureEnable", 0)
        settings.gbrafeAutoMeasureTemperaturePeriod= sharedPref.getInt("gbrafeAutoMeasureTemperaturePeriod", 900)
        settings.gbrafeHitThreshold = sharedPref.getInt("gbrafeHitThreshold", 1000)
        settings.gbrafeHitDuration = sharedPref.getInt("gbrafeHitDuration", 1)
        settings.gbrafeFreefallThreshold = sharedPref.getInt("gbrafeFreefallThreshold", 100)
        settings.gbrafeFreefallDuration = sharedPref.getInt("gbrafeFreefallDuration", 6)
        settings.gbrafeAdvertising = sharedPref.getInt("gbrafeAdvertising", 0)
        settings.gbrafePollPeriod = sharedPref.getInt("gbrafePollPeriod", 5)
        settings.moveThresh = sharedPref.getInt("moveThresh", 200)
        settings.serverEventsAck = sharedPref.getInt("serverEventsAck", 0) != 0
        settings.hrActuality = sharedPref.getInt("hrActuality", 120)
        settings.battActuality = sharedPref.getInt("battActuality", 120)
        settings.gbrafeAddr = sharedPref.getString("gbrafeAddr", "")!!
        settings.gashubAddr = sharedPref.getString("gashubAddr", "")!!
        settings.gasanActuality = sharedPref.getInt("gasanActuality", 120)
        settings.freeFallEnable = sharedPref.getInt("freeFallEnable", 0) != 0
        settings.freeFallThreshold = sharedPref.getInt("freeFallThreshold", 100)
        settings.freeFallDuration = sharedPref.getInt("freeFallDuration", 6)
    }

    /**
     * Reads "linkItem0", "linkItem1" and so on, and stops at the first missing key or at text Gson
     * reads as null, such as the empty string saveLinkList writes after the last entry. It goes
     * through this.activity, so with no activity the list is only cleared. The list is then
     * reconciled with the configured addresses, and every remaining entry gets a processor.
     */
    fun loadLinkList() {
        val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE)

        var ctr = 0
        linkList.clear()
        while (true) {
            val itemStr = sharedPref?.getString("linkItem" + ctr, null)
            if (itemStr == null)
                break

            // Malformed JSON makes fromJson throw JsonSyntaxException, which is not caught here.
            val linkItem: LinkDevicePersist? = Gson().fromJson(itemStr, LinkDevicePersist::class.java)
            if (linkItem == null || linkItem.addr == null)
                break

            linkList[linkItem.addr] = LinkDevice(
                linkItem,
                DeviceProcStatus.Idle,
                0,
                false,
                null
            )

            // Gson fills fields by reflection and does not enforce Kotlin's non-null types, so
            // deviceType can be null for an entry saved without it. Such an entry is reset to
            // Unknown.
            if (linkList[linkItem.addr]?.persist?.deviceType == null)
                linkList[linkItem.addr]?.persist?.deviceType = DeviceType.Unknown

            ctr++
        }

        correctLinkListGasan()

        for (item in linkList.entries)
            // Replaces the processor of every entry, including those just added by
            // correctLinkListGasan.
            createLinkDeviceProcessor(item.value)
    }

    /**
     * Keeps an entry only when its key equals gbrafeAddr or gashubAddr and that address passes
     * checkBtAddr; all others are dropped. A valid address missing from the list is then linked as
     * GBraFe or Gashub through linkDevice, which also saves the list. Example: with a valid
     * gbrafeAddr and an empty gashubAddr, the result is a single GBraFe entry.
     */
    fun correctLinkListGasan() {
        // Keys are collected first and removed after the loop, because removing from a HashMap
        // while iterating its entries throws ConcurrentModificationException.
        var removeList: MutableList<String> = mutableListOf()

        for (item in linkList.entries) {
            if ((checkBtAddr(settings.gbrafeAddr) && item.key == settings.gbrafeAddr) ||
                (checkBtAddr(settings.gashubAddr) && item.key == settings.gashubAddr))
                continue
            removeList.add(item.key)
        }

        for (item in removeList)
            linkList.remove(item)

        if (checkBtAddr(settings.gbrafeAddr) && !linkList.containsKey(settings.gbrafeAddr)) {
            var si: ScanItem = ScanItem("GBrafe", settings.gbrafeAddr)
            si.deviceType = DeviceType.GBraFe
            linkDevice(si)
        }

        if (checkBtAddr(settings.gashubAddr) && !linkList.containsKey(settings.gashubAddr)) {
            var si: ScanItem = ScanItem("", settings.gashubAddr)
            si.deviceType = DeviceType.Gashub
            linkDevice(si)
        }
    }

    /**
     * Gashub gets a GashubProcessor. GBraFe gets a GBraFeAdvProcessor when gbrafeAdvertising is
     * nonzero and a GBraFeProcessor otherwise. Timer-processed types (GToken), Unknown and Beacon
     * get null. The device and its deviceType must be non-null, or the !! throws. Any old
     * processor is overwritten without a call to terminate.
     */
    fun createLinkDeviceProcessor(linkDevice: LinkDevice?) {
        var deviceProcessor: DeviceProcessor? = null

        if (!isTypeTimerProc(linkDevice?.persist?.deviceType!!)) {
            when (linkDevice?.persist?.deviceType) {
                DeviceType.Gashub -> deviceProcessor = GashubProcessor()
                DeviceType.GToken -> deviceProcessor = ContArchProcessor()
                DeviceType.GBraFe -> {
                    if (settings.gbrafeAdvertising != 0)
                        deviceProcessor = GBraFeAdvProcessor()
                    else
                        deviceProcessor = GBraFeProcessor()
                }
                else -> {}
            }
        }

        linkDevice?.processor = deviceProcessor
    }

    /**
     * Writes each entry's persist part as JSON under "linkItem0" upward, in map iteration order,
     * then writes an empty string at the next index so loadLinkList stops there. Example: two
     * entries fill linkItem0 and linkItem1, and linkItem2 becomes "", so a linkItem3 left from a
     * longer earlier list is never read. commit writes synchronously, and with no activity nothing
     * is saved.
     */
    fun saveLinkList() {
        val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref?.edit()

        var ctr = 0
        for (item in linkList.entries) {
            sharedPrefEditor?.putString("linkItem" + ctr, Gson().toJson(item.value.persist))
            ctr++
        }
        sharedPrefEditor?.putString("linkItem" + ctr, "")

        sharedPrefEditor?.commit()
    }

    /**
     * Records the device as freshly linked: lastProcTime 0, result Unknown and linkTime now. An
     * entry with the same address is replaced and its old processor is not terminated here. The
     * change is signalled through terminateDeviceProc and saved at once.
     */
    fun linkDevice(scanItem: ScanItem) {
        linkList[scanItem.addr] = LinkDevice(
            LinkDevicePersist(
                scanItem.addr,
                scanItem.deviceType,
                0L,
                DeviceProcResult.Unknown,
                System.currentTimeMillis()
            ),
            DeviceProcStatus.Idle,
            0,
            false,
            null
        )

        createLinkDeviceProcessor(linkList[scanItem.addr])

        terminateDeviceProc()
        saveLinkList()
    }

    /**
     * Stops the device's processor before removing the entry. UnlinkDeviceAction then runs with
     * the removed device on a background thread, so this call does not wait for it. The removal is
     * saved right away, without waiting for that action to finish.
     */
    fun unlinkDevice(linkDevice: LinkDevice) {

        linkDevice.processor?.terminate()
        linkList.remove(linkDevice.persist.addr)

        thread {
            UnlinkDeviceAction(
                linkDevice,
                this
            )()
        }

        terminateDeviceProc()

        saveLinkList()
    }

    fun terminateDeviceProc() {
        terminateDeviceProcCtr++
    }

    /**
     * Order matters. Settings are stored first, then the link list is reconciled with the possibly
     * changed addresses, and finally scanning restarts through ScanRestart.
     */
    fun onSettingsChanged(activity: AppCompatActivity) {
        saveSettings(activity)

        correctLinkListGasan()

        setState(State.ScanRestart)
    }

    /**
     * Mirrors loadSettings with the same keys. Booleans are written as 1 or 0, and a null
     * namespace is written as "", which loads back as null. commit writes synchronously.
     */
    fun saveSettings(activity: AppCompatActivity) {
        val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()

        sharedPrefEditor.putString("beaconNameSpace", beaconNameSpaceBytesToString(settings.beaconNameSpace))
        sharedPrefEditor.putInt("locationPeriod", settings.locationPeriod)
        sharedPrefEditor.putInt("serverSendPause", settings.serverSendPause)
        sharedPrefEditor.putString("serverUri", settings.serverUri)
        sharedPrefEditor.putString("serverLogin", settings.serverLogin)
        sharedPrefEditor.putString("serverPassword", settings.serverPassword)
        sharedPrefEditor.putInt("batterySendPeriod", settings.batterySendPeriod)
        sharedPrefEditor.putString("id", settings.id)
        sharedPrefEditor.putInt("contarchProgramEnable", settings.contarchProgramEnable)
        sharedPrefEditor.putInt("contarchRssiThreshold", settings.contarchRssiThreshold)
        sharedPrefEditor.putInt("contarchRssiHysteresis", settings.contarchRssiHysteresis)
        sharedPrefEditor.putInt("contarchTimeIn", settings.contarchTimeIn)
        sharedPrefEditor.putInt("contarchTimeOut", settings.contarchTimeOut)

        sharedPrefEditor.putInt("gbrafeProgramEnable", settings.gbrafeProgramEnable)
        sharedPrefEditor.putInt("gbrafeAutoMeasureEnable", settings.gbrafeAutoMeasureEnable)
        sharedPrefEditor.putInt("gbrafeAutoMeasureContinuous", settings.gbrafeAutoMeasureContinuous)
        sharedPrefEditor.putInt("gbrafeAutoMeasureSpO2Enable", settings.gbrafeAutoMeasureSpO2Enable)
        sharedPrefEditor.putInt("gbrafeAutoMeasurePauseSuccess", settings.gbrafeAutoMeasurePauseSuccess)
        sharedPrefEditor.putInt("gbrafeAutoMeasurePauseFailed", settings.gbrafeAutoMeasurePauseFailed)
        sharedPrefEditor.putInt("gbrafeAutoMeasureDuration", settings.gbrafeAutoMeasureDuration)
        sharedPrefEditor.putInt("gbrafeAutoMeasureHrConfThresh", settings.gbrafeAutoMeasureHrConfThresh)
        sharedPrefEditor.putInt("gbrafeAutoMeasureSpo2ConfThresh", settings.gbrafeAutoMeasureSpo2ConfThresh)
        sharedPrefEditor.putInt("gbrafeContinuosRemovedPause", settings.gbrafeContinuosRemovedPause)
        sharedPrefEditor.putInt("gbrafeAutoMeasureActivityEnable", settings.gbrafeAutoMeasureActivityEnable)
        sharedPrefEditor.putInt("gbrafeAutoMeasureActivityPeriod", settings.gbrafeAutoMeasureActivityPeriod)
        sharedPrefEditor.putInt("gbrafeAutoMeasureTemperatureEnable", settings.gbrafeAutoMeasureTemperatureEnable)
        sharedPrefEditor.putInt("gbrafeAutoMeasureTemperaturePeriod", settings.gbrafeAutoMeasureTemperaturePeriod)
        sharedPrefEditor.putInt("gbrafeHitThreshold", settings.gbrafeHitThreshold)
        sharedPrefEditor.putInt("gbrafeHitDuration", settings.gbrafeHitDuration)
        sharedPrefEditor.putInt("gbrafeFreefallThreshold", settings.gbrafeFreefallThreshold)
        sharedPrefEditor.putInt("gbrafeFreefallDuration", settings.gbrafeFreefallDuration)
        sharedPrefEditor.putInt("gbrafeAdvertising", settings.gbrafeAdvertising)
        sharedPrefEditor.putInt("gbrafePollPeriod", settings.gbrafePollPeriod)
        sharedPrefEditor.putInt("moveThresh", settings.moveThresh)
        sharedPrefEditor.putInt("serverEventsAck", if (settings.serverEventsAck) 1 else 0)
        sharedPrefEditor.putInt("hrActuality", settings.hrActuality)
        sharedPrefEditor.putInt("battActuality", settings.battActuality)
        sharedPrefEditor.putString("gbrafeAddr", settings.gbrafeAddr)
        sharedPrefEditor.putString("gashubAddr", settings.gashubAddr)
        sharedPrefEditor.putInt("gasanActuality", settings.gasanActuality)
        sharedPrefEditor.putInt("freeFallEnable", if (settings.freeFallEnable) 1 else 0)
        sharedPrefEditor.putInt("freeFallThreshold", settings.freeFallThreshold)
        sharedPrefEditor.putInt("freeFallDuration", settings.freeFallDuration)

        sharedPrefEditor.commit()
    }

    /**
     * The launcher is registered first; AndroidX throws if registerForActivityResult runs once the
     * activity has reached STARTED, so this belongs on its creation path. Clearing permissionsOk
     * pauses threadProc. Once every permission is granted, now or in the dialog, permissionsOk is
     * set and listeners start after 500 ms on the main thread. If any permission is refused, a
     * toast is shown and permissionsOk stays false.
     */
    fun getPermissions(activity: AppCompatActivity, permissions: Array<String>) {
        val multiplePermissions = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            var allAreGranted = true
            // Folds the result map into one flag. An empty map counts as all granted.
            for (b in result.values) {
                allAreGranted = allAreGranted && b
            }

            if (!allAreGranted) {
                Toast.makeText(
                    this,
                    "Для Bluetooth сканирования и определения местоположения, необходимо получение разрешений.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    permissionsOk = true
                    startListeners()
                }, 500)
            }
        }

        var allAreGranted = true
        permissionsOk = false
        for (b in permissions) {
            allAreGranted = allAreGranted && ActivityCompat.checkSelfPermission(
                activity,
                b
            ) == PackageManager.PERMISSION_GRANTED
        }

        if (!allAreGranted) {
            multiplePermissions.launch(permissions)
        } else {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                permissionsOk = true
                startListeners()
            }, 500)
        }
    }

    /**
     * Background location is requested separately, after the foreground permissions, through a
     * dialog. Yes sends a request with the given code, and the activity must pass its answer on to
     * onRequestPermissionsResult, which handles only code 1. No closes the dialog and leaves
     * permissionsOk false. If the permission is already granted, listeners start after 500 ms, as
     * in getPermissions.
     */
    fun checkBackgroundLocationPermissionAPI30(activity: AppCompatActivity, backgroundLocationRequestCode: Int) {
        if (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder(activity)
                .setTitle("Запрос разрешения")
                .setMessage("Для корректной работы приложению необходимо разрешение на определение местоположения в фоновом режиме. Требуется установить \"Разрешить в любом режиме\" в окне настроек")
                .setPositiveButton(R.string.yes) { _, _ ->
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        backgroundLocationRequestCode)
                }
                .setNegativeButton(R.string.no) { dialog, _ ->
                    dialog.dismiss()
                }
                .create().show()
        } else {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                permissionsOk = true
                startListeners()
            }, 500)
        }
    }

    /**
     * Same flow as getPermissions, except that success leads to
     * checkBackgroundLocationPermissionAPI30 with request code 1 instead of starting the listeners
     * directly.
     */
    fun getPermissionsAPI30(activity: AppCompatActivity, permissions: Array<String>) {
        val multiplePermissions = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            var allAreGranted = true
            for (b in result.values) {
                allAreGranted = allAreGranted && b
            }

            if (!allAreGranted) {
                Toast.makeText(
                    this,
                    "Для Bluetooth сканирования и определения местоположения, необходимо получение разрешений.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                checkBackgroundLocationPermissionAPI30(activity, 1)
            }
        }

        var allAreGranted = true
        permissionsOk = false
        for (b in permissions) {
            allAreGranted = allAreGranted && ActivityCompat.checkSelfPermission(
                activity,
                b
            ) == PackageManager.PERMISSION_GRANTED
        }

        if (!allAreGranted) {
            multiplePermissions.launch(permissions)
        } else {
            checkBackgroundLocationPermissionAPI30(activity, 1)
        }
    }

    /**
     * Set by onActivityCreate and cleared by onServiceDestroyed. While it is null, the next
     * onActivityCreate counts as the first.
     */
    var activity: AppCompatActivity? = null
    var serviceIntent: Intent? = null
    /**
     * Non-null from the moment startLocationListener builds a callback until stopLocationListener
     * or onServiceDestroyed clears it. Both listener methods test it under the app's lock.
     */
    var locationCallback: LocationCallback? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Receives each location fix. Once onServiceDestroyed sets it to null, fixes are dropped.
     */
    var locationAcc: LocationAcc? = LocationAcc()

    var locationDb: LocationDb? = null

    /**
     * Both starts return early when their listener already exists, so repeated calls register
     * nothing twice.
     */
    fun startListeners() {
        startLocationListener()
        startStepCounter()
    }

    fun startStepCounter() {
        if (activity != null)
            createStepCounterListener(activity!!)
    }

    /**
     * Synchronized on the app, so concurrent calls cannot build two callbacks. It returns without
     * registering while geoEnabler has not finished, or when fine, coarse and background location
     * are all denied, and a later call can then try again. Fixes arrive on the main looper, and
     * the last fix of each result goes to locationAcc.
     */
    fun startLocationListener() {
        synchronized(this) {
            if (locationCallback != null)
                return;

            if (!geoEnabler.isFinished())
                return

               val manager =
                   getSystemService(Context.LOCATION_SERVICE) as LocationManager
               if (
                   (ActivityCompat.checkSelfPermission(
                       this,
                       Manifest.permission.ACCESS_FINE_LOCATION
                   ) != PackageManager.PERMISSION_GRANTED
                           && ActivityCompat.checkSelfPermission(
                       this,
                       Manifest.permission.ACCESS_COARSE_LOCATION
                   ) != PackageManager.PERMISSION_GRANTED
                           && ActivityCompat.checkSelfPermission(
                       this,
                       Manifest.permission.ACCESS_BACKGROUND_LOCATION
                   ) != PackageManager.PERMISSION_GRANTED)
               ) {
                return
            }

            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    if (locationAcc != null) {
                        locationResult.lastLocation?.let { locationAcc!!.pushGpsLocation(it) }
                    }
                    super.onLocationResult(locationResult)
                }

                override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                    super.onLocationAvailability(locationAvailability)
                }
            }

            // Nothing is requested while fusedLocationClient is null. The first onActivityCreate
            // sets it.
            val locationRequest = createLocationRequest()

            if (fusedLocationClient != null)
                fusedLocationClient!!.requestLocationUpdates(
                    locationRequest, locationCallback!!,
                    Looper.getMainLooper()
                )
        }
    }

    /**
     * Asks for high-accuracy fixes every 900 ms with no minimum movement, so updates keep coming
     * while the device is still.
     */
    fun createLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest.create()

        locationRequest.interval = 900
        locationRequest.smallestDisplacement = 0f
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        return locationRequest
    }

    /**
     * Clears the field under the lock before removing the updates, so a later
     * startLocationListener can register again. A second stop does nothing.
     */
    fun stopLocationListener() {
        synchronized(this) {
            if (locationCallback == null)
                return;
            val lc = locationCallback
            locationCallback = null
            if (fusedLocationClient != null)
                fusedLocationClient!!.removeLocationUpdates(lc!!)
        }

    }

    /**
     * The first call, made while no activity is stored, does the one-time setup: both worker
     * threads, the location client, settings, then the link list (which is checked against
     * addresses in the settings), permission requests by SDK level, and the foreground service.
     * Every call, including one after the activity is recreated, stores the new activity and
     * reopens the databases on it. It also refreshes battery status, re-registers the
     * accelerometer and resets the SOS and free-fall ticks.
     */
    fun onActivityCreate(activity: AppCompatActivity) {
        var firstCreate = false

        if (this.activity == null)
            firstCreate = true

        this.activity = activity

        // hardwareHistoryDb is lateinit, so reading it before the first call reaches this line
        // throws.
        hardwareHistoryDb = HardwareHistoryDb()
        hardwareHistoryDb.init(activity)

        if (firstCreate) {
            thread {
                // baseContext is the context each StateProcessor receives in initState.
                threadProc(baseContext)
            }

            thread {
                serverProc()
            }

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

            loadSettings(activity)

            // this.activity is already set above, which loadLinkList needs to reach the
            // preferences.
            loadLinkList()
        }

        if (firstCreate) {
            // SDK 28 and below ask only for location. SDK 29 adds background location and activity
            // recognition in one request. SDK 30 and above ask for background location separately,
            // and SDK 31 and above also ask for Bluetooth scan and connect.
            if (Build.VERSION.SDK_INT <= 28)
                getPermissions(activity, permissions28)
            else if (Build.VERSION.SDK_INT <= 29)
                getPermissions(activity, permissions29)
            else if (Build.VERSION.SDK_INT <= 30)
                getPermissionsAPI30(activity, permissions30)
            else
                getPermissionsAPI30(activity, permissions31)

            serviceIntent = Intent(activity, BppsService::class.java)
            // From API 26, an app in the background must use startForegroundService, and the
            // service must then call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= 26) {
                activity.startForegroundService(serviceIntent)
            } else {
                activity.startService(serviceIntent)
            }
        }

        locationDb = LocationDb()
        locationDb?.init(activity)

        gbrafeDb = GBrafeDb()
        gbrafeDb?.init(activity)

        contarchDb = ContArchDb()
        contarchDb?.init(activity)

        messageEvtDb = MessageEvtDb()
        messageEvtDb?.init(activity)

        messageDb = MessageDb()
        messageDb?.init(activity)

        gasanDb = GasanDb()
        gasanDb?.init(activity)

        updateBatteryStatus()

        // Unregistering first stops a repeated activity creation from adding this listener twice.
        // Only the accelerometer is unregistered: the step counter's registration is made once,
        // with the StepCounter, and must stay.
        if (sensorManager != null)
            sensorManager!!.unregisterListener(this, sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager?
        if (sensorManager != null)
            sensorManager!!.registerListener(this,
                sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL)

        // Creates the step counter only if its permission is already granted; otherwise
        // startListeners retries after the grant.
        createStepCounterListener(activity)

        // Both ticks start one minute in the past and equal to each other.
        sosPutTick = System.currentTimeMillis() - 1000 * 60
        sosSendTick = sosPutTick

        ffPutTick = System.currentTimeMillis() - 1000 * 60
        ffSendTick = ffPutTick
    }

    /**
     * Runs at most once, because it returns when stepCounter already exists. It also needs
     * sensorManager, and from API 29 the ACTIVITY_RECOGNITION permission; without them it returns,
     * so a later call can try again. The StepCounter is created and started even when the device
     * has no step sensor, and a toast then reports that case.
     */
    fun createStepCounterListener(activity: AppCompatActivity) {
        if (sensorManager == null)
            return

        if (stepCounter != null)
            return

        if (Build.VERSION.SDK_INT < 29 || ActivityCompat.checkSelfPermission(
                activity, Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            stepCounter = StepCounter()
            stepCounter!!.start(activity)

            var stepCounterOk = false
            // Registered with this app as listener, so onSensorChanged forwards its events to
            // stepCounter.onStep.
            val stepCounterSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            if (stepCounterSensor != null) {
                if (sensorManager != null) {
                    sensorManager?.registerListener(
                        this,
                        stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL
                    )
                    stepCounterOk = true
                }
            }

            if (!stepCounterOk) {
                if (stepCounterSensor == null) {
                    Toast.makeText(
                        this,
                        "Ошибка инициализации шагомера (stepCounter=null).",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this,
                        "Ошибка инициализации шагомера.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * subscribing. batteryStatus is therefore a snapshot that is only refreshed when this is
     * called again, and it becomes null when there is no activity.
     */
    fun updateBatteryStatus() {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        batteryStatus = activity?.registerReceiver(null, ifilter)
    }

    /**
     * The tick is the time in ms when this data arrived.
     */
    fun onGetGashubData(hubData: GashubProcessor.HubData) {
        gashubDataTick = System.currentTimeMillis()
        gashubData = hubData
    }

    /**
     * Closes the activity, asks both worker threads to stop and removes location updates. It then
     * ends the whole process with System.exit(0), so nothing after it runs, and the worker threads
     * end with the process.
     */
    fun onServiceDestroyed() {
        if (this.activity != null)
            this.activity!!.finishAndRemoveTask()
        this.activity = null

        setState(State.Terminate)

        if (locationCallback != null && fusedLocationClient != null) {
            fusedLocationClient!!.removeLocationUpdates(locationCallback!!)
        }

        locationCallback = null
        fusedLocationClient = null
        serviceIntent = null
        locationAcc = null

        locationDb = null

        trash = true

        System.gc()
        System.exit(0)
    }

    /**
     * One list per SDK range; onActivityCreate picks the list.
     */
    var permissions28 = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    private var permissions29 = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.ACTIVITY_RECOGNITION)

    var permissions30 = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACTIVITY_RECOGNITION)

    var permissions31 = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN)

    /**
     * True until a permission request starts. threadProc idles while it is false.
     */
    var permissionsOk = true

    /**
     * Handles only request code 1, the background-location request. When every result is granted,
     * listeners start after 500 ms. An empty grantResults counts as granted.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 1) {
            var allAreGranted = true
            for (b in grantResults) {
                allAreGranted = allAreGranted && b == PackageManager.PERMISSION_GRANTED
            }

            if (allAreGranted) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    permissionsOk = true
                    startListeners()
                }, 500)
            }
        }
    }

    /**
     * True only when the given state is both running and still requested, that is, when no change
     * to another state is pending.
     */
    fun isStatePersist (state: State): Boolean {
        if (this.state == state && statePending == state)
            return true

        return false
    }

    lateinit var hardwareHistoryDb: HardwareHistoryDb

    var gasanDb: GasanDb? = null
    var gbrafeDb: GBrafeDb? = null
    var contarchDb: ContArchDb? = null
    var gashubData: GashubProcessor.HubData? = null
    var gashubDataTick: Long = 0L
    var btSyncObj = Any()

    var movAcc = MovAcc(this)
    /**
     * Reads the Volatile state on each call, so a polling thread sees Terminate as soon as
     * threadProc applies it.
     */
    val terminateObj = TerminateObj {
        state == State.Terminate
    }

    var messageEvtDb: MessageEvtDb? = null
    var messageDb: MessageDb? = null

    lateinit var gasHubEmul: GasHubEmul

    var geoEnabler = GeolocationEnabler()

    /**
     * A four-slot ring of SOS times in ms. putSos writes at sosBufferWIndx and wraps the index, so
     * after four puts it is 0 again and a fifth put overwrites the first time. Nothing in this
     * class moves sosBufferRIndx.
     */
    var sosBuffer = Array<Long>(4) { 0L }
    var sosBufferWIndx:Int = 0
    var sosBufferRIndx:Int = 0

    /**
     * Same ring layout for free-fall times, filled by putFf.
     */
    var ffBuffer = Array<Long>(4) { 0L }
    var ffBufferRIndx:Int = 0
    var ffBufferWIndx:Int = 0

    fun putSos() {
        sosBuffer[sosBufferWIndx] = System.currentTimeMillis()
        sosBufferWIndx = (sosBufferWIndx + 1) % sosBuffer.size
        // sosPutTick holds the time of the latest put. onActivityCreate sets it and sosSendTick
        // one minute back.
        sosPutTick = System.currentTimeMillis()
    }

    fun putFf() {
        ffBuffer[ffBufferWIndx] = System.currentTimeMillis()
        ffBufferWIndx = (ffBufferWIndx + 1) % ffBuffer.size
        ffPutTick = System.currentTimeMillis()
    }

    var sosPutTick: Long = 0
    var sosSendTick: Long = 0
    var ffPutTick: Long = 0
    var ffSendTick: Long = 0

    /**
     * Formats the bytes from index from up to, but not including, index to. Each byte becomes two
     * lowercase hex digits and a space, so 0x0A and -1 give "0a ff ". When from is not below to,
     * the result is empty; an index outside the array throws.
     */
    fun buffToHexString(bytes:ByteArray, from:Int, to:Int):String {
        var res = ""

        var n = from

        if (from < to)
            do {
                // uint8t stops a negative byte from turning into eight hex digits such as
                // ffffffff.
                var sres = Integer.toHexString(uint8t(bytes[n]).toInt())
                if (sres.length < 2)
                    sres = "0" + sres

                res = res + sres + " "

                ++n
            } while (n < to)

        return res;
    }

    var stepCounter: StepCounter? = null

    var trash: Boolean = false

    /**
     * Accelerometer samples go to movAcc as raw values. Step-counter events reach stepCounter only
     * once it exists.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null && event.sensor != null && event.sensor.type == Sensor.TYPE_ACCELEROMETER)
            movAcc.process(event.values)

        // A step-counter event carries the steps counted since the device started.
        if (event?.sensor?.type == Sensor.TYPE_STEP_COUNTER)
            if (stepCounter != null)
                // The float count is truncated to Int.
                stepCounter!!.onStep(event.values[0].toInt())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Obtained in onActivityCreate. createStepCounterListener does nothing while it is null.
     */
    private var sensorManager: SensorManager? = null
}
