/*
 * Maintains an MQTT connection to the configured server and pushes locally stored data to it,
 * while queuing and handling the commands it sends back. process() is meant to be called over and
 * over from a worker loop, and init() must run first because every path reads app. When
 * disconnected, process() starts or retries connect(). The connect listener subscribes to
 * gdw_in/<id>, and only a successful subscribe sets ConnStatus.Connected. When connected,
 * process() runs a two-pass round: the process* methods first count pending items, then encode and
 * publish them one at a time with QoS 1, deleting each database row only after its publish
 * completes. publishMessage waits for deliveryComplete to clear the shared deliveryToken, so only
 * one publish is ever in flight. Incoming payloads go through serverMessages into
 * processServerMessages, which handles event acknowledgements and text messages.
 */
package com.dormevio.bpps

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import info.mqtt.android.service.MqttAndroidClient
import java.util.Collections
import kotlin.math.min
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

class ServerProc {
    /**
     * Phase of the worker loop, set only by process(). The shown code writes it but never reads
     * it.
     */
    enum class State {
        ConnectPause,
        Connecting,
        ProcPause,
        Processing
    }
    lateinit var app : BppsApp
    /**
     * Percentage from 0 to 100 of the current send round, written by updateProgress.
     */
    var progress = 0
    /**
     * Seconds to wait after connFailedTick before process() tries connect() again.
     */
    private val connRetryPeriod = 10
    /**
     * Seconds a connection may stay in Connecting before process() ends it with disconnect().
     */
    private val connectTimeout = 30

    /**
     * Clearing connFailedTick makes the retry period count from time 0, so the first process()
     * call may connect at once.
     */
    fun init(app : BppsApp){
        this.app = app
        connFailedTick = 0
    }

    lateinit var mqttAndroidClient : MqttAndroidClient
    /**
     * Token of the latest connect call. onSuccess compares against it so that a late success from
     * an earlier attempt starts no subscribe.
     */
    private var connectToken : IMqttToken? = null
    /**
     * Set by publishMessage and cleared to null by deliveryComplete when the broker confirms that
     * same token. publishMessage polls for the null, so one field is enough because only one
     * message is in flight at a time.
     */
    var deliveryToken: IMqttDeliveryToken? = null
    var state = State.ConnectPause
    /**
     * Wall-clock ms when the current connect attempt began, used for the connectTimeout check.
     */
    private var connectStartTick = 0L
    /**
     * Wall-clock ms of the last failure or disconnect. The next attempt waits connRetryPeriod
     * seconds after it.
     */
    var connFailedTick = 0L
    /**
     * URI the current client was built with. process() compares it to the settings at the end of
     * each round so that a changed URI forces a reconnect.
     */
    var serverUri = ""

    /**
     * Connecting lasts from connect() until the subscribe succeeds. Every failure path, including
     * disconnect(), ends in Failed rather than Idle.
     */
    enum class ConnStatus {
        Idle,
        Connected,
        Connecting,
        Failed
    }

    /**
     * Type byte and last sent alarm flags of one sensor, kept in prevAlarmInfo at the same index
     * as in app.gashubData.
     */
    data class AlarmInfo(val type : Byte, var flags : Int)

    var connStatus = ConnStatus.Idle

    /**
     * One entry per sensor of the last alarm snapshot. Empty means processGasanAlarms must send a
     * full snapshot next time.
     */
    var prevAlarmInfo = ArrayList<AlarmInfo>()
    /**
     * While true, processGbrafeAlarms sends its frame even if the flags are unchanged. connect()
     * and disconnect() set it so every new connection gets the frame once.
     */
    var gbrafeAlarmsNotSent = true
    /**
     * Alarm flag word last handed to publish by processGbrafeAlarms.
     */
    var gbrafeAlarms = 0

    // Filled on the main thread by messageArrived and drained on the server thread.
    val serverMessages: MutableList<ByteArray> = Collections.synchronizedList(ArrayList<ByteArray>())
    /**
     * 3-bit index of the last accepted text message. A message with the same index is taken as a
     * repeat and ignored. -1 matches no index, so the first message after connect() is always
     * accepted.
     */
    private var lastMessageImi = -1

    /**
     * The asynchronous flow runs in this order: a new client, then connect, then on success a
     * subscribe to gdw_in/<id> at QoS 1, then Connected. A connect failure, a subscribe failure or
     * a lost connection all end in Failed with connFailedTick set, and process() retries after
     * connRetryPeriod.
     */
    fun connect(){
        // Messages queued from the previous connection are dropped, and the repeat check restarts.
        serverMessages.clear()
        lastMessageImi = -1
        // Zero makes the first send round start as soon as the subscribe succeeds, without waiting
        // serverSendPause.
        lastSendTick = 0
        connStatus = ConnStatus.Connecting
        serverUri = app.settings.serverUri
        // The previous client's connection is closed before the client is replaced.
        if (this::mqttAndroidClient.isInitialized)
            mqttAndroidClient.disconnect()
        // A fresh client object is built for every attempt. Callbacks are bound to this object,
        // and connectToken tells its connect result apart.
        mqttAndroidClient = MqttAndroidClient(app.applicationContext,
            app.settings.serverUri, "")

        val connOpt = MqttConnectOptions()
        // Empty login or password leaves the option unset, so the broker sees no credentials.
        if(app.settings.serverLogin.length > 0)
            connOpt.userName = app.settings.serverLogin
        if(app.settings.serverPassword.length > 0)
            connOpt.password = app.settings.serverPassword.toCharArray()
        // With a clean session the broker keeps no subscription or queued QoS 1 messages between
        // connections, which is why every successful connect subscribes again.
        connOpt.isCleanSession = true

        try {
            Log.d("BPPSL", "connecting to " + serverUri)
            prevAlarmInfo.clear()
            gbrafeAlarmsNotSent = true
            // connect() returns at once and the outcome arrives through the listener. The token is
            // stored before the listener can run onSuccess.
            connectToken = mqttAndroidClient.connect(
                connOpt, null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        // Successes from any token other than the latest connect are ignored.
                        if (asyncActionToken == connectToken) {
                            val topic = "gdw_in/" + app.settings.id
                            val qos = 1

                            // A failed subscribe goes through disconnect(), so the status never
                            // reaches Connected and process() retries the whole connect later.
                            val token = mqttAndroidClient.subscribe(topic, qos)
                            if (token != null) {
                                token.setActionCallback(object : IMqttActionListener {
                                    override fun onSuccess(iMqttToken: IMqttToken) {
                                        connStatus = ConnStatus.Connected
                                    }

                                    override fun onFailure(
                                        iMqttToken: IMqttToken,
                                        throwable: Throwable
                                    ) {
                                        Log.e("BPPSC", "Subscribe Failed")
                                        disconnect()
                                    }
                                })
                            } else {
                                // A null subscribe token is treated like a failed subscribe.
                                disconnect()
                            }
                        }
                    }

                    // A failed connect is recorded the same way disconnect() records a failure,
                    // but without clearing alarm state, which connect() already reset.
                    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                        connStatus = ConnStatus.Failed
                        connFailedTick = System.currentTimeMillis()
                        exception.printStackTrace()
                    }
                }
            )
            // The callback is attached after connect() has been started. It covers connection
            // loss, incoming messages and delivery confirmations for this client.
            mqttAndroidClient.setCallback(object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {
                    // disconnect() only marks the status Failed. The client is replaced on the
                    // next connect() after connRetryPeriod.
                    disconnect()
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // Only payloads on this device's inbound topic are queued, and they are
                    // handled later by processServerMessages on the worker side.
                    if (topic == "gdw_in/" + app.settings.id) {
                        message?.payload?.let { serverMessages.add(it) }
                        Log.d("EVTACK", "message arrived : " + message!!.payload[0] + "!")
                    }
                }

                // Confirms only the token publishMessage is waiting for. Clearing it ends that
                // wait with success.
                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    if (token != null)
                        if (token == deliveryToken) {
                            deliveryToken = null
                        }
                }
            }
            )
        } catch (e: MqttException) {
            // An exception while starting the connect counts as a failed attempt and is retried
            // after connRetryPeriod.
            connStatus = ConnStatus.Failed
            connFailedTick = System.currentTimeMillis()
            e.printStackTrace()
        }

    }

    /**
     * Only resets local state; the next connect() disconnects and replaces the client object.
     * Clearing prevAlarmInfo and setting gbrafeAlarmsNotSent makes the first round after a
     * reconnect send a full gas alarm snapshot and the gbrafe alarm frame again.
     */
    fun disconnect(){
        prevAlarmInfo.clear()
        gbrafeAlarmsNotSent = true
        connStatus = ConnStatus.Failed
        connFailedTick = System.currentTimeMillis()
        Log.d("BPPSL", "disconnected from " + serverUri)
    }

    /**
     * Blocks the calling worker thread, polling every 100 ms until deliveryComplete clears
     * deliveryToken. It returns false as soon as the status leaves Connected, termination is
     * requested, or more than timeout ms pass. For example, with timeout 20000 and no
     * confirmation, it gives up after about 200 polls.
     */
    fun publishMessage(topic : String, message  : MqttMessage, terminateObj : BppsApp.TerminateObj, timeout : Long) : Boolean{
        deliveryToken = mqttAndroidClient.publish(topic, message)
        var tick0 = System.currentTimeMillis()
        // A status that is already Failed when this is called makes the first check return false,
        // so once one publish has failed, later publishes in the same round fail at once.
        while(deliveryToken != null){
            if(connStatus != ConnStatus.Connected)
                return false
            if(terminateObj.isTerminate()){
                return false
            }
            Thread.sleep(100)
            if(System.currentTimeMillis() - tick0 > timeout){
                return false
            }
        }
        return true
    }

    /**
     * Builds a position frame: a header byte, a mask byte, 3 bytes per kept beacon, 8 bytes of GPS
     * when present, then a 4-byte timestamp in seconds. It returns null only for null input.
     */
    private fun encodePositionItem(jsonData : String?) : ByteArray? {
        if(jsonData == null)
            return null

        val data = ArrayList<Byte>()
        val itemObj = LocationDb.stringToLocation(jsonData)

        // The low bits hold the base value 0x31. The top two bits give the movement state: 00 when
        // moving, 01 when notMoving40, 11 when there is no movInfo. For example, with no movInfo
        // the byte is 0xF1 and the log prints 3.
        var b0 = 0x31      //Версия протокола
        if(itemObj.movInfo != null){
            if(itemObj.movInfo!!.notMoving40)
                b0 +=  0x40
        }
        else
            b0 +=  0xc0
        Log.d("BPPSM", "Mov flags=" + (b0.shr(6)))
        data.add(b0.toByte())

        // Keeps at most five beacons. The first five are taken, and each later beacon replaces the
        // weakest kept one only if its rssi is strictly higher. The kept list is not sorted.
        var beaconsFiltered : ArrayList<LocationAcc.BeaconInfo>? = null
        var b1 = 0
        itemObj.beaconInfo?.let{
            val maxBeaconInfoSize = 5
            beaconsFiltered = ArrayList()
            for(i in it){
                if(beaconsFiltered!!.size < maxBeaconInfoSize){
                    beaconsFiltered!!.add(i)
                }
                else{
                    // minRssi starts above any real rssi, so the first kept beacon always becomes
                    // the initial minimum.
                    var minRssiIndx = -1
                    var minRssi = 10000
                    var size0 =  beaconsFiltered!!.size
                    if(size0 > 0) {
                        for (j in 0 until size0) {
                            if (beaconsFiltered!![j].rssi < minRssi) {
                                minRssi = beaconsFiltered!![j].rssi
                                minRssiIndx = j
                            }
                        }
                    }
                    if(minRssiIndx != -1 && minRssi < i.rssi)
                        beaconsFiltered!![minRssiIndx] = i
                }
            }
        }

        // Mask byte: the low bits hold the beacon count (0 to 5), plus 16 when GPS is present,
        // plus 64 always. For example, 3 beacons with GPS give 3 + 16 + 64 = 83, or 0x53.
        if(beaconsFiltered != null)
            b1 += beaconsFiltered!!.size
        if(itemObj.gpsLocation != null) {
            b1 += 16
        }
        b1 += 64

        //Битовая маска
        data.add(b1.toByte())

        //Beacons
        beaconsFiltered?.let {
            for(beaconItem in it) {
                //Beacon ID
                var bin = beaconItem.id.toLong() and 0x3fff
                // The low 14 bits of the id get the top two bits set and are written big-endian.
                // For example, id 0x1234 becomes 0xD234, which gives bytes D2 34.
                bin += 0xc000
                data.add(bin.shr(8).and(0xff).toByte())
                data.add(bin.and(0xff).toByte())
                // rssi is clamped to the signed byte range before it is written.
                var bRssi = beaconItem.rssi
                if (bRssi > 127)
                    bRssi = 127
                if (bRssi < -128)
                    bRssi = -128
                data.add(bRssi.toByte())
            }
        }

        //Gps
        itemObj.gpsLocation?.let{
            //Lattitude
            var bin = (it.latitude* 1000000.0).toLong()
            // Degrees times 1,000,000, truncated toward zero, written as low 32 bits big-endian.
            // Negative values stay in two's complement. For example, 10.5 gives 10500000, which is
            // 0x00A037A0 and gives bytes 00 A0 37 A0.
            data.add(bin.ushr(24).and(0xff).toByte())
            data.add(bin.ushr(16).and(0xff).toByte())
            data.add(bin.ushr(8).and(0xff).toByte())
            data.add(bin.ushr(0).and(0xff).toByte())
            //Longitude
            bin = (it.longitude* 1000000.0).toLong()
            data.add(bin.ushr(24).and(0xff).toByte())
            data.add(bin.ushr(16).and(0xff).toByte())
            data.add(bin.ushr(8).and(0xff).toByte())
            data.add(bin.ushr(0).and(0xff).toByte())
        }

        //Time
        var bin = itemObj.time/1000
        // The record time in ms, divided by 1000 above, is written as 4 big-endian bytes of
        // seconds.
        data.add(bin.ushr(24).and(0xff).toByte())
        data.add(bin.ushr(16).and(0xff).toByte())
        data.add(bin.ushr(8).and(0xff).toByte())
        data.add(bin.ushr(0).and(0xff).toByte())

        return data.toByteArray()
    }

    /**
     * Builds the sensors frame: 0x02, mask 1, mask 0, then optional fields in mask order: gas
     * charge and the constant 4, phone battery, hr, spo2, and the gbrafe battery. A 4-byte
     * timestamp in seconds follows, then the gas sensor block. It returns null when no field
     * applies.
     */
    private fun encodeSensorsItem(jsonData : String?) : ByteArray? {
        if(jsonData == null)
            return null
        val itemObj = LocationDb.stringToLocation(jsonData)
        val poxInfo = itemObj.poxInfo
        val batteryInfo = itemObj.batteryInfo
        val gbrafeBatteryInfo = itemObj.gbrafeBatteryInfo
        val gasanInfoSrc = itemObj.gasanInfo
        var gasanInfo : GashubProcessor.HubData? = null
        if(gasanInfoSrc != null)
            gasanInfo = GashubProcessor.HubData.parse(gasanInfoSrc, 0)

        val data = ArrayList<Byte>()

        data.add(0x02)      //Версия протокола

        // Mask 0 bits: 0x04 for gas data, 0x08 for phone battery, 0x10 for hr, and 0x20 for spo2.
        // hr and spo2 count only when gbrafeWearState is 2 and the value is nonzero. The payload
        // checks below must match these conditions exactly.
        var b0 = 0x00.toByte()
        if(batteryInfo != null) {
            b0 = (b0 + 0x08).toByte()
        }
        if(poxInfo != null && app.curDevicesState.gbrafeWearState == 2){
            if(poxInfo.hr != 0)
                b0 = (b0 + 0x10).toByte()
            if(poxInfo.spo2 != 0)
                b0 = (b0 + 0x20).toByte()
        }

        if(gasanInfo != null){
            b0 = (b0 + 4).toByte()
        }


        // Mask 1 bits: 0x01 for the gbrafe battery and 0x10 when the gas data lists at least one
        // sensor.
        var b1 = 0x00.toByte()

        if(gbrafeBatteryInfo != null) {
            b1++
        }

        if(gasanInfo != null){
            if(gasanInfo.sensorData.size != 0)
                b1 = (b1 + 0x10).toByte()
        }

        // Checked before 0x08 is added to mask 1. A row with no sensor fields then yields null,
        // and processLocation sends only its position frame.
        if(b0.toInt() == 0 && b1.toInt() == 0)
            return null

        //Битовая маска 1
        b1 = (b1.toInt() + 0x08).toByte()
        data.add(b1)
        //Битовая маска 0
        data.add(b0)

        //Параметры Gash
        gasanInfo?.let {
            //Шилд заряд 0-4
            data.add(it.charge)
            //Эдинайс заряд 0-4
            data.add(4)
        }

        // The top bit carries the charging flag and the low 7 bits the percentage. For example,
        // 75% while charging gives 75 + (-128) = -53, written as 0xCB, which equals 0x80 + 75.
        if(batteryInfo != null){
            var b = 0.toByte()
            if(batteryInfo.charge)
                b = (b + 0x80.toByte()).toByte()
            data.add((batteryInfo.percentage + b).toByte())
        }

        // Written under the same wear-state and nonzero tests that set the mask bits, so the
        // receiver's mask and payload line up.
        if(poxInfo != null){
            if(app.curDevicesState.gbrafeWearState == 2){
                if(poxInfo.hr != 0) {
                    // hr is capped at 255 to fit one unsigned byte. spo2 is written as its low
                    // byte.
                    var hr = poxInfo.hr
                    if(hr > 255)
                        hr = 255
                    data.add(hr.toByte())
                }
                if(poxInfo.spo2 != 0)
                    data.add(poxInfo.spo2.toByte())
                Log.d("BRAFE","hr=" + poxInfo.hr)
            }
            else
                Log.d("BRAFE","hr=-- : " + poxInfo.hr)
        }

        if(gbrafeBatteryInfo != null){
            data.add(gbrafeBatteryInfo.percentage.toByte())
        }

        //Time
        val bin = itemObj.time/1000
        data.add(bin.ushr(24).and(0xff).toByte())
        data.add(bin.ushr(16).and(0xff).toByte())
        data.add(bin.ushr(8).and(0xff).toByte())
        data.add(bin.ushr(0).and(0xff).toByte())

        // The gas block after the timestamp is a count byte, then each sensor through
        // addSensorData without alarm flags.
        gasanInfo?.let {
            if(it.sensorData.size != 0) {
                //Gash
                data.add(it.sensorData.size.toByte())
                for (sensorData in it.sensorData) {
                    addSensorData(data, sensorData, false)
                }
            }
        }

        return data.toByteArray()
    }

    /**
     * Maps the gas id characters 'D', 'A' and '9' to types 1, 2 and 3. Any other id gives 0, which
     * addSensorData encodes with an extra MGID byte.
     */
    fun getGasType(gasId : Byte) : Byte{
        return when(gasId.toInt()){
            'D'.toInt() -> 1
            'A'.toInt() -> 2
            '9'.toInt() -> 3
            else -> 0
        }.toByte()
    }

    /**
     * Fixed lookup from sensor type to one byte, written by addSensorData for type-0 sensors.
     * Types outside the table give 255.
     */
    fun getMgid(type : Byte) : Int{
        return when(type){
            1.toByte() -> 161
            2.toByte() -> 110
            3.toByte() -> 205
            4.toByte() -> 42
            5.toByte() -> 146
            6.toByte() -> 144
            7.toByte() -> 194
            8.toByte() -> 70
            9.toByte() -> 134
            10.toByte() -> 66
            11.toByte() -> 107
            12.toByte() -> 162
            13.toByte() -> 31
            14.toByte() -> 206
            15.toByte() -> 108
            16.toByte() -> 132
            17.toByte() -> 117
            18.toByte() -> 255
            19.toByte() -> 19
            20.toByte() -> 146
            21.toByte() -> 153
            22.toByte() -> 21
            23.toByte() -> 24
            24.toByte() -> 222
            25.toByte() -> 113
            26.toByte() -> 192
            27.toByte() -> 111
            28.toByte() -> 46
            29.toByte() -> 39
            30.toByte() -> 78
            31.toByte() -> 183
            32.toByte() -> 66
            33.toByte() -> 237
            34.toByte() -> 237
            35.toByte() -> 206
            36.toByte() -> 172
            37.toByte() -> 118
            38.toByte() -> 211
            39.toByte() -> 55
            40.toByte() -> 173
            41.toByte() -> 44
            42.toByte() -> 168
            43.toByte() -> 154
            44.toByte() -> 193
            45.toByte() -> 194
            46.toByte() -> 178
            47.toByte() -> 123
            48.toByte() -> 255
            49.toByte() -> 97
            50.toByte() -> 130
            51.toByte() -> 90
            52.toByte() -> 155
            53.toByte() -> 255
            54.toByte() -> 26
            55.toByte() -> 255
            56.toByte() -> 255
            57.toByte() -> 140
            58.toByte() -> 255
            59.toByte() -> 255
            60.toByte() -> 255
            61.toByte() -> 255
            62.toByte() -> 187
            63.toByte() -> 189
            64.toByte() -> 255
            65.toByte() -> 52
            66.toByte() -> 255
            67.toByte() -> 54
            68.toByte() -> 255
            69.toByte() -> 138
            70.toByte() -> 125
            71.toByte() -> 100
            72.toByte() -> 200
            73.toByte() -> 255
            74.toByte() -> 201
            75.toByte() -> 30
            76.toByte() -> 17
            77.toByte() -> 137
            78.toByte() -> 215
            79.toByte() -> 255
            80.toByte() -> 255
            81.toByte() -> 33
            82.toByte() -> 129
            83.toByte() -> 109
            84.toByte() -> 43
            85.toByte() -> 91
            86.toByte() -> 199
            87.toByte() -> 240
            88.toByte() -> 241
            89.toByte() -> 242
            90.toByte() -> 185
            91.toByte() -> 35
            92.toByte() -> 97
            93.toByte() -> 255
            94.toByte() -> 51
            95.toByte() -> 183
            96.toByte() -> 127
            97.toByte() -> 255
            98.toByte() -> 145
            99.toByte() -> 68
            100.toByte() -> 218
            101.toByte() -> 22
            else -> 255
        }.toInt()
    }

    /**
     * The 16-bit alarm word comes from GashubProcessor. addSensorData writes it high byte first.
     */
    private fun getAlarmFlags(sensorData: GashubProcessor.HubData.SensorData) : Int {
        return GashubProcessor.convertGasanAlarmPlatform(sensorData)
    }

    /**
     * Appends one sensor: a type byte (low 5 bits), then two alarm flag bytes when addFlags is
     * set, then the concentration in a format chosen by the type and, for some types, the low 2
     * bits of settingChannel. Values wider than their field are masked, not clamped.
     */
    private fun addSensorData(data : ArrayList<Byte>, sensorData : GashubProcessor.HubData.SensorData, addFlags : Boolean){
        val gasId = getGasType(sensorData.type)

        data.add((gasId.toInt() and 0x1f).toByte())

        if(addFlags){
            val flags = getAlarmFlags(sensorData)
            data.add((flags shr 8 and 0xff).toByte())
            data.add((flags and 0xff).toByte())
        }

        when(gasId.toInt()){
            0 -> {
                //MGID, then the concentration encoded according to the channel
                data.add(getMgid(sensorData.type).toByte())
                // Channel 0 gives 3 bytes with prefix 0xA0 and 21 value bits. Channel 1 gives 3
                // bytes with prefix 0x80. Channel 2 gives one byte with 6 value bits. Channel 3
                // gives the value divided by 100 in 2 bytes with prefix 0xC0 and 13 bits. For
                // example, channel 0 with 1000 gives A0 03 E8, and channel 3 with 123456 gives
                // 1234, written as C4 D2.
                val chnsId = sensorData.settingChannel.toInt() and 3
                when(chnsId) {
                    0 -> {
                        var b = 0x80
                        val concentration = (1.0f * sensorData.calcConcentration()).toInt()
                        b += 0x20
                        data.add((b + (concentration shr 16 and 0x1f)).toByte())
                        data.add((concentration shr 8 and 0xff).toByte())
                        data.add((concentration and 0xff).toByte())
                    }
                    1 -> {
                        var b = 0x80
                        val concentration = (1.0f * sensorData.calcConcentration()).toInt()
                        b += 0x00
                        data.add((b + (concentration shr 16 and 0x1f)).toByte())
                        data.add((concentration shr 8 and 0xff).toByte())
                        data.add((concentration and 0xff).toByte())
                    }
                    2 -> {
                        var b = 0x00
                        val concentration = (1.0f * sensorData.calcConcentration()).toInt()
                        data.add((b + (concentration and 0x3f)).toByte())
                    }
                    3 -> {
                        var b = 0x80
                        val concentration = (0.01f * sensorData.calcConcentration()).toInt()
                        b += 0x40
                        data.add((b + (concentration shr 8 and 0x1f)).toByte())
                        data.add((concentration and 0xff).toByte())
                    }
                }
            }
            // Type 1 is the concentration times 10 in 2 big-endian bytes with no channel bit. For
            // example, 2.5 gives 25, written as 00 19.
            1 -> {
                val concentration = (10.0f * sensorData.calcConcentration()).toInt()
                data.add((concentration shr 8 and 0xff).toByte())
                data.add((concentration and 0xff).toByte())
            }
            // Types 2 and 3 share a 15-bit value of the concentration times 10, with the top bit
            // set only for channel 0. For example, channel 0 with 21.0 gives 210, or 0x80D2.
            // Channels 2 and 3 are encoded like channel 1.
            2 -> {
                var b = 0
                when(sensorData.settingChannel.toInt() and 3){
                    0 -> b += 0x8000
                    1 -> b += 0
                }
                b += (10.0f * sensorData.calcConcentration()).toInt() and 0x7fff
                data.add((b shr 8 and 0xff).toByte())
                data.add((b and 0xff).toByte())
            }
            3 -> {
                var b = 0
                when(sensorData.settingChannel.toInt() and 3){
                    0 -> b += 0x8000
                    1 -> b += 0
                }
                b += (10.0f * sensorData.calcConcentration()).toInt() and 0x7fff
                data.add((b shr 8 and 0xff).toByte())
                data.add((b and 0xff).toByte())
            }
        }
    }

    /**
     * Latest pox sample seen by processGbrafe. encodeBppsBatteryItem reads it to add hr and spo2
     * to battery frames.
     */
    private var lastPoxDataInfo = PoxDataInfo()

    /**
     * Wall-clock ms when the last send round finished. The next round waits serverSendPause
     * seconds after it.
     */
    var lastSendTick = 0L
    /**
     * Updated only after a successful battery publish, so a failed one is retried in the next
     * round.
     */
    var lastBatterySendTick = 0L
    var ctr = 0
    /**
     * Counters bumped once per sample or event handled. evtCtr also numbers the ContArch JSON
     * payloads.
     */
    var poxCtr = 0
    var actvtCtr = 0
    var tmprCtr = 0
    var evtCtr = 0
    /**
     * Does one step and returns. Each path except termination ends with a 100 ms sleep, which
     * paces the caller's loop. When not connected and not connecting, a new attempt starts once
     * connRetryPeriod has passed and a URI is set. A connect still pending after connectTimeout is
     * abandoned through disconnect().
     */
    fun process(terminateObj : BppsApp.TerminateObj){
        if(terminateObj.isTerminate())
            return

        // Incoming messages are handled on every step, even while disconnected, until connect()
        // clears the queue.
        processServerMessages()
        // While connected, one round sends everything pending, serverSendPause seconds after the
        // previous one (connect() resets lastSendTick, so the first round starts at once). It ends
        // with a disconnect if the configured server URI changed, so the next connect uses the new URI.
        if(connStatus == ConnStatus.Connected){
                if(System.currentTimeMillis() - lastSendTick < app.settings.serverSendPause * 1000L){
                    Thread.sleep(100)
                    return
                }
                progress = 0
                var totalItems = 0
                var itemsCtr = 0
                // In the counting pass each process* method returns the offset plus its item count
                // without sending, which sets totalItems for progress. A zero total skips the
                // sending pass. For example, 3 location rows and a due battery report give a total
                // of 4, and progress then runs 25, 50, 75, 100 as items go out.
                for(pass in 0..1) {  //first pass counts the items, second one sends them
                    itemsCtr = 0
                    itemsCtr =
                        processLocation(terminateObj, itemsCtr, totalItems, pass == 0)
                    itemsCtr = processBattery(terminateObj, itemsCtr, totalItems, pass == 0)
                    itemsCtr = processGbrafe(terminateObj, itemsCtr, totalItems, pass == 0)
                    itemsCtr =
                        processContarch(terminateObj, itemsCtr, totalItems, pass == 0)
                    itemsCtr = processGasan(terminateObj, itemsCtr, totalItems, pass == 0)
                    itemsCtr = processGasanAlarms(terminateObj, itemsCtr, totalItems, pass == 0)
                    itemsCtr = processGbrafeAlarms(terminateObj, itemsCtr, totalItems, pass == 0)
                    itemsCtr = processMessageEvent(terminateObj, itemsCtr, totalItems, pass == 0)
                    totalItems = itemsCtr
                    if (totalItems == 0)
                        break
                    state = State.Processing
                }
                // SOS and ffBuffer events are flushed on every connected round, even when nothing
                // else is pending.
                processSos(terminateObj)

                if(serverUri != app.settings.serverUri){
                    disconnect()
                }
                state = State.ProcPause
                lastSendTick = System.currentTimeMillis()
                Thread.sleep(100)
                return
        }
        else if(connStatus != ConnStatus.Connecting){
            // An empty server URI means no connection attempt is ever started.
            if(System.currentTimeMillis() - connFailedTick > connRetryPeriod * 1000) {
                if (app.settings.serverUri.length > 0) {
                    Log.d(
                        "BPPSL",
                        "Connect initiated " + connStatus + " " + (System.currentTimeMillis() - connFailedTick)
                    )
                    state = State.Connecting
                    connectStartTick = System.currentTimeMillis()
                    connect()
                }
            }
            else{
                state = State.ConnectPause
            }
        }
        else{	//connecting in process
            // A connect that neither succeeded nor failed within connectTimeout seconds is treated
            // as failed.
            if(System.currentTimeMillis() - connectStartTick > connectTimeout * 1000) {
                disconnect()
            }
        }

        Thread.sleep(100)
    }

    /**
     * Handles queued payloads in arrival order. The low nibble of byte 0 selects the kind: 0 is an
     * event acknowledgement and 1 is a text message, and other kinds are dropped. Each payload is
     * removed only after it is handled, so entries added by messageArrived meanwhile are kept.
     */
    private fun processServerMessages(){
        while(serverMessages.size > 0){
            val message = serverMessages[0]
            // Only the single pending event in gbrafeEventToAck can be acknowledged. Bit 0x10
            // acknowledges event id 0x02 and bit 0x20 acknowledges event id 0x01, the same bits
            // encodeGbrafeEventItem uses. A match deletes the event, which lets processGbrafe send
            // the next one.
            if (message[0].toInt() and 0xf == 0) {//event ack
                gbrafeEventToAck?.let {
                    val deserializedObj = GBraFeProcessor.Event.deserialize(it.data)
                    deserializedObj?.let { event ->
                        var ok = false
                        if ((message[0].toInt() and 0x10) != 0 && event.eventId == 0x02.toByte())
                            ok = true
                        if ((message[0].toInt() and 0x20) != 0 && event.eventId == 0x01.toByte())
                            ok = true
                        if (ok) {
                            deleteGbrafeEvent(it)
                            gbrafeEventToAck = null
                        }
                    }
                }
            }
            if(message[0].toInt() and 0xf == 1){  //message
                // Bits 4 to 6 hold the message index and bit 7 the info type. For example, byte
                // 0x91 is kind 1 with index 1 and info type 1.
                val imi = (message[0].toInt().ushr(4)) and 0x07
                val infoType = (message[0].toInt().ushr(7)) and 0x01
                var triggerNotification = false
                // Both branches store the message in messageDb and record a received event in
                // messageEvtDb, which processMessageEvent later reports to the server.
                if(imi != lastMessageImi){
                    var messageText : String
                    // Info type 0 carries UTF-8 text from byte 1 on. Info type 1 carries an id in
                    // byte 1 that selects a fixed text, with optional UTF-8 text from byte 2
                    // appended for id 0x02. Unknown ids produce a generic text naming the id.
                    if(infoType == 0){
                        val bs = message.copyOfRange(1, message.size)
                        messageText = bs.toString(Charsets.UTF_8)
                        app.messageDb?.onMessageReceived(messageText, imi)
                        app.messageEvtDb?.onMessageReceived(imi)
                        triggerNotification = true
                    }
                    else{
                        var auxText = ""
                        if(message.size > 2){
                            val bs = message.copyOfRange(2, message.size)
                            auxText = bs.toString(Charsets.UTF_8)
                        }
                        when (message[1].toInt()) {
                            0x01 -> messageText = "ВСЕМ НА ВЫХОД"
                            0x02 -> messageText = "ЗАГАЗОВАННОСТЬ " + auxText
                            else -> messageText = "Предзаписанное сообщение MsgId=" + message[1].toString()
                        }
                        app.messageDb?.onMessageReceived(messageText, imi)
                        app.messageEvtDb?.onMessageReceived(imi)
                        triggerNotification = true
                    }
                    lastMessageImi = imi
                }
                // app.newMessages is recomputed from the unread messages. The notification opens
                // MainActivity as a new task with the extra "Notification".
                if (triggerNotification){
                    app.newMessages = app.messageDb?.getNotReadMessages()?.isNotEmpty() ?: false
                    val intent = Intent(app, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra("Notification", "ok")
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // refreshes its extras.
                    val pendingIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                    val builder = NotificationCompat.Builder(app, "2")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Сообщение")
                        .setContentText("Получено новое сообщение")
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
                        .setGroupAlertBehavior(
                            NotificationCompat.GROUP_ALERT_ALL
                        )
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)


                    // Channel "2" is created on Android O and later, where notifications need a
                    // channel. Creating a channel that already exists leaves it unchanged.
                    val notificationManager = NotificationManagerCompat.from(app)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val name = "Messages"
                        val importance = NotificationManager.IMPORTANCE_DEFAULT
                        val channel = NotificationChannel("2", name, importance)
                        channel.enableVibration(true)
                        notificationManager.createNotificationChannel(channel)
                    }


                    // All notifications of this app are cancelled first, so only the newest
                    // message notification is shown.
                    notificationManager.cancelAll()
                    notificationManager.notify(2, builder.build())


                }
            }
            serverMessages.removeAt(0)
        }
    }

    /**
     * Counts as one item only when batterySendPeriod seconds have passed since the last successful
     * battery send. The item is counted toward progress even if the publish fails.
     */
    private fun processBattery(terminateObj: BppsApp.TerminateObj, itemsOffset: Int, totalItems : Int, countItems : Boolean) : Int{
        var itemsCtr = itemsOffset
        if(System.currentTimeMillis() - lastBatterySendTick < app.settings.batterySendPeriod * 1000)
            return itemsCtr


        if(countItems) {
            itemsCtr++
            return itemsCtr
        }

        val topic = "gdw_raw/" + app.settings.id
        app.updateBatteryStatus()
        val batteryStatus = app.batteryStatus

        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL


        var batteryLevel : Float? = null
        batteryStatus?.let {
            val batLevel = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val batScale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            Log.d("BTR", "Got battery=" + batLevel)
            // Level is scaled to percent. For example, level 45 at scale 50 gives 90.0, sent as
            // 90.
            batteryLevel = batLevel *100 / batScale.toFloat()
        }
        // The gbrafe battery is included only if it was reported within the last 30 minutes.
        val encodedPayload =
            if(app.curDevicesState.gbrafeBattery != null && System.currentTimeMillis() - app.curDevicesState.gbrafeBatteryTick < 1800000)  //30 min
                encodeBppsBatteryItem(batteryLevel?.toInt(), isCharging, app.curDevicesState.gbrafeBattery)
            else
                encodeBppsBatteryItem(batteryLevel?.toInt(), isCharging, null)

        var res = false
        if(encodedPayload != null) {
            Log.d("BTR", "BatteryLevel=" + batteryLevel?.toInt())
            res = publishMqttMessageData(topic, encodedPayload, terminateObj)
        }

        // On success the gbrafe reading is cleared so it goes out only once, and the period
        // restarts.
        if(res) {
            app.curDevicesState.gbrafeBattery = null
            lastBatterySendTick = System.currentTimeMillis()
        }

       itemsCtr++
        updateProgress(itemsCtr, totalItems, terminateObj)

        return itemsCtr
    }

    /**
     * Sets progress as a rounded percentage capped at 100. For example, 1 of 3 gives 33. Between
     * items it also flushes SOS and ffBuffer events, incoming messages and message events, so
     * these go out without waiting for a long round to end.
     */
    private fun updateProgress(itemsCtr: Int, totalItems : Int, terminateObj: BppsApp.TerminateObj){
        var progressTmp = Math.round((itemsCtr * 100).toDouble() / totalItems).toInt()
        if(progressTmp > 100)
            progressTmp = 100
        progress = progressTmp

        processSos(terminateObj)
        processServerMessages()

        processMessageEvent(terminateObj, 0, 0, false)
    }

    /**
     * Each location row can yield a sensors frame and a position frame. The loop stops at the
     * first failed publish and leaves the remaining rows for the next round.
     */
    private fun processLocation(terminateObj: BppsApp.TerminateObj, itemsOffset: Int, totalItems : Int, countItems : Boolean) : Int{
        var itemsCtr = itemsOffset
        val db = app.locationDb ?: return itemsCtr

        val rawItemsList = db.getAll()

        if(countItems) {
            itemsCtr += rawItemsList.size
            return itemsCtr
        }

        for(rawDataItem in rawItemsList){
            val positionPayload = encodePositionItem(rawDataItem.jsonData)
            val sensorsPayload = encodeSensorsItem(rawDataItem.jsonData)

            // A row that encodes to nothing is deleted without being counted, so progress for that
            // round may stop below 100.
            if(positionPayload == null && sensorsPayload == null){
                db.delete(rawDataItem)
                continue
            }

            val topic = "gdw_raw/" + app.settings.id

            // The sensors payload goes first, then the position payload, and a null part counts as
            // sent. The row is deleted only after both succeed, so if the second publish fails,
            // the first is sent again next round.
            var res = publishMqttMessageData(topic, sensorsPayload, terminateObj)
            if(!res)
                break

            res = publishMqttMessageData(topic, positionPayload, terminateObj)
            if(!res)
                break

            db.delete(rawDataItem)
            itemsCtr++
            updateProgress(itemsCtr, totalItems, terminateObj)
        }
        return itemsCtr
    }

    private var messageEventsSending = false

    /**
     * Reports received and read events of server messages as 5-byte frames. Rows whose event type
     * has no encoding are deleted.
     */
    private fun processMessageEvent(terminateObj: BppsApp.TerminateObj, itemsOffset: Int, totalItems : Int, countItems : Boolean) : Int{
        var itemsCtr = itemsOffset
        // The updateProgress call below comes back here; that nested call would send the rest of
        // this list a second time.
        if (messageEventsSending && !countItems)
            return itemsCtr
        val db = app.messageEvtDb ?: return itemsCtr

        val rawItemsList = db.getAll()

        if(countItems) {
            itemsCtr += rawItemsList.size
            return itemsCtr
        }

        // Set for the duration of the loop, so the nested call through updateProgress returns
        // early.
        messageEventsSending = true
        for (rawDataItem in rawItemsList) {
            val encodedPayload = encodeMessageEvent(rawDataItem.eventType, rawDataItem.imi, rawDataItem.time)
            if (encodedPayload == null) {
                db.delete(rawDataItem)
                continue
            }

            val topic = "gdw_raw/" + app.settings.id
            val res = publishMqttMessageData(topic, encodedPayload, terminateObj)
            if(!res)
                break

            db.delete(rawDataItem)

            itemsCtr++
            updateProgress(itemsCtr, totalItems, terminateObj)
        }
        messageEventsSending = false
        return itemsCtr
    }

    /**
     * Byte 0 holds kind 3 in the low nibble, the message index in bits 4 to 6, and 0x80 for a read
     * event, the same header layout as incoming messages. For example, a read event for index 2
     * gives 3 + 32 + 128 = 0xA3. Other event types return null. Four bytes of seconds follow.
     */
    private fun encodeMessageEvent(eventType : Int, imi : Int, time : Long) : ByteArray?{
        val data = ArrayList<Byte>()
        //Битовая маска
        var b = 3.toByte()
        b = (b + (imi shl 4)).toByte()
        if(eventType == MessageEvtDb.EVT_READ)
            b = (b + 0x80).toByte()
        else if(eventType != MessageEvtDb.EVT_RECEIVED)
            return null
        data.add(b)

        //Time
        val bin = time/1000
        data.add(bin.ushr(24).and(0xff).toByte())
        data.add(bin.ushr(16).and(0xff).toByte())
        data.add(bin.ushr(8).and(0xff).toByte())
        data.add(bin.ushr(0).and(0xff).toByte())

        return data.toByteArray()
    }

    /**
     * Sends DEFAULT events first, then SYSTEM events, each as UTF-8 text "<evtCtr>: <Gson JSON>"
     * on its own ContArch sub-topic. Events that fail to deserialize are skipped without deleting
     * them.
     */
    private fun processContarch(terminateObj: BppsApp.TerminateObj, itemsOffset: Int, totalItems : Int, countItems : Boolean) : Int{
        var itemsCtr = itemsOffset
        val db = app.contarchDb ?: return itemsCtr


        val events = db.loadByType(ContArchDb.EventType.DEFAULT.toString())
        val systemEvents = db.loadByType(ContArchDb.EventType.SYSTEM.toString())

        if(countItems) {
            itemsCtr += systemEvents.size + events.size
            return itemsCtr
        }

        // A failed publish stops this loop only. The system-event loop still runs, but its first
        // publish returns false at once because disconnect() has already set Failed.
        for(event in events) {
            val eventObj = ContArchProcessor.Event.deserialize(
                event.data,
                event.timeStart,
                event.timeFinish
            ) ?: continue
            val tmpJson = evtCtr.toString() + ": " + Gson().toJson(eventObj)
            evtCtr++
            val topic = "gdw_raw/" + app.settings.id + "/ContArch/EVENT"
            val res =
                publishMqttMessageData(topic, tmpJson.toByteArray(Charsets.UTF_8), terminateObj)
            if (res) {
                db.delete(event)
                itemsCtr++
                updateProgress(itemsCtr, totalItems, terminateObj)
            } else
                break
        }

        for(systemEvent in systemEvents) {
            val systemEventObj = ContArchProcessor.SystemEvent.deserialize(
                systemEvent.data,
                systemEvent.timeStart
            ) ?: continue
            val tmpJson = evtCtr.toString() + ": " + Gson().toJson(systemEventObj)
            evtCtr++
            val topic = "gdw_raw/" + app.settings.id + "/ContArch/SYSTEM_EVENT"
            val res =
                publishMqttMessageData(topic, tmpJson.toByteArray(Charsets.UTF_8), terminateObj)
            if (res) {
                db.delete(systemEvent)
                itemsCtr++
                updateProgress(itemsCtr, totalItems, terminateObj)
            } else
                break
        }

        return itemsCtr
    }

    /**
     * Stored gas records are published byte for byte, with no encoding, on the gdw_raw1 topic.
     */
    private fun processGasan(terminateObj: BppsApp.TerminateObj, itemsOffset: Int, totalItems : Int, countItems : Boolean) : Int{
        var itemsCtr = itemsOffset
        val db = app.gasanDb ?: return itemsCtr

        val rawItemsList = db.getAll()

        if(countItems) {
            itemsCtr += rawItemsList.size
            return itemsCtr
        }

        for(rawDataItem in rawItemsList){

            val topic = "gdw_raw1/" + app.settings.id
            val res = publishMqttMessageData(topic, rawDataItem.data, terminateObj)

            if(res) {
                db.delete(rawDataItem)
                itemsCtr++
                updateProgress(itemsCtr, totalItems, terminateObj)
            }
            else
                break
        }
        return itemsCtr
    }

    /**
     * Sends pox, ACTVT and TMPR samples, then events, each list stopping at its first failed
     * publish. With serverEventsAck set, at most one event is counted and sent per round.
     */
    private fun processGbrafe(terminateObj: BppsApp.TerminateObj, itemsOffset: Int, totalItems : Int, countItems : Boolean) : Int{
        var itemsCtr = itemsOffset
        val db = app.gbrafeDb ?: return itemsCtr

        val poxSamples = db.loadByType(GBrafeDb.DataType.POX.toString())
        val actvtSamples = db.loadByType(GBrafeDb.DataType.ACTVT.toString())
        val tmprSamples = db.loadByType(GBrafeDb.DataType.TMPR.toString())
        val events = db.loadByType(GBrafeDb.DataType.EVENT.toString())

        //With server acknowledgement only one event is sent at a time
        val eventsToProcess =
        if(app.settings.serverEventsAck)
            min(events.size, 1)
        else
            events.size


        if(countItems) {
            itemsCtr += poxSamples.size + actvtSamples.size + tmprSamples.size + eventsToProcess
            return itemsCtr
        }

        for(itemIndx in poxSamples.indices){
            val poxSample = poxSamples[itemIndx]
            val deserializedObj = GBraFeProcessor.PoxSample.deserialize(poxSample.data)
            poxCtr++
            val topic = "gdw_raw/" + app.settings.id
            val res = publishMqttMessageData(topic, encodeGbrafeItem(deserializedObj), terminateObj)
            if(res) {
                db.delete(poxSample)
                itemsCtr++
                updateProgress(itemsCtr, totalItems, terminateObj)
            }
            else
                break
        }

        // The newest pox sample is cached even if its publish failed. Zero hr or spo2 is stored as
        // null, meaning the value is absent.
        if(poxSamples.isNotEmpty()){
            val poxSample = poxSamples[poxSamples.size - 1]
            val deserializedObj = GBraFeProcessor.PoxSample.deserialize(poxSample.data)
            val hr = if(deserializedObj.hr != 0.0f) deserializedObj.hr else null
            val spo2 = if(deserializedObj.spo2 != 0.0f) deserializedObj.spo2 else null
            val poxDataInfo = PoxDataInfo(hr, spo2, deserializedObj.second)
            lastPoxDataInfo = poxDataInfo
        }

        for(itemIndx in actvtSamples.indices){
            val actvtSample = actvtSamples[itemIndx]
            val deserializedObj = GBraFeProcessor.ActvtSample.deserialize(actvtSample.data)
            actvtCtr++
            val topic = "gdw_raw/" + app.settings.id
            val res = publishMqttMessageData(topic, encodeGbrafeActvtItem(deserializedObj), terminateObj)
            if(res) {
                 db.delete(actvtSample)
                itemsCtr++
                updateProgress(itemsCtr, totalItems, terminateObj)
            }
            else
                break
        }

        for(itemIndx in tmprSamples.indices){
            val tmprSample = tmprSamples[itemIndx]
            val deserializedObj = GBraFeProcessor.TmprSample.deserialize(tmprSample.data)
            tmprCtr++
            val topic = "gdw_raw/" + app.settings.id
            val res = publishMqttMessageData(topic, encodeGbrafeTmprItem(deserializedObj), terminateObj)
            if(res) {
                db.delete(tmprSample)
                itemsCtr++
                updateProgress(itemsCtr, totalItems, terminateObj)
            }
            else
                break
        }



        // Without serverEventsAck, each published event is deleted at once. With it, the first
        // encodable event is kept in gbrafeEventToAck and the loop stops. The event stays in the
        // database and is published again each round until processServerMessages sees its
        // acknowledgement. Events that encode to null are deleted without being counted.
        for(itemIndx in events.indices){
            val event = events[itemIndx]
            val deserializedObj = GBraFeProcessor.Event.deserialize(event.data)
            evtCtr++
            val topic = "gdw_raw/" + app.settings.id
            val eventItem = encodeGbrafeEventItem(deserializedObj)
            val res = publishMqttMessageData(topic, eventItem, terminateObj)
            if(eventItem != null) {
                Log.d("EVTACK", "Event published: " + event.uid)
            }
            if(res) {
                if(!app.settings.serverEventsAck) {
                    gbrafeEventToAck = null
                    deleteGbrafeEvent(event)
                    itemsCtr++
                    updateProgress(itemsCtr, totalItems, terminateObj)
                }
                else if(eventItem != null) {
                    gbrafeEventToAck = event
                    itemsCtr++
                    updateProgress(itemsCtr, totalItems, terminateObj)
                    break
                }
                else{
                    deleteGbrafeEvent(event)
                }
            }
            else
                break
        }
        return itemsCtr
    }

    /**
     * A no-op when the database is not available.
     */
    private fun deleteGbrafeEvent(event : GBrafeDb.Item){
        val db = app.gbrafeDb ?: return
        db.delete(event)
        Log.d("EVTACK", "Event deleted: " + event.uid)
    }

    /**
     * A null payload counts as sent, so callers delete rows that yield no frame. Messages go out
     * with QoS 1, not retained, and a 20 s timeout. Any failure or exception calls disconnect(),
     * which ends the round's publishing because later publishes fail at once, and process()
     * reconnects after connRetryPeriod.
     */
    private fun publishMqttMessageData(topic : String, encodedPayload : ByteArray?, terminateObj: BppsApp.TerminateObj) : Boolean{
        if(encodedPayload == null)
            return true

        try {
            val message = MqttMessage(encodedPayload)
            message.qos = 1
            message.isRetained = false
            val res =
                publishMessage(topic, message, terminateObj, 20000)
            if (res) {
                return true
            }
            else {
                disconnect()
                return false
            }
        }catch (ex : Exception){
            disconnect()
            return false
        }
    }

    private fun encodeGbrafeActvtItem(deser: GBraFeProcessor.ActvtSample?): ByteArray?{
        return null
    }

    /**
     * One flag byte (0x10 for event id 0x02, 0x20 for id 0x01) followed by 4 bytes of
     * event.second. For example, id 0x02 at second 0x12345678 gives 10 12 34 56 78. Other ids
     * return null.
     */
    private fun encodeGbrafeEventItem(event: GBraFeProcessor.Event) : ByteArray?{
        val data = ArrayList<Byte>()
        var b = 0.toByte()
        if(event.eventId == 0x02.toByte())
            //SOS
            b = (b + 0x10).toByte()
        if(event.eventId == 0x01.toByte())
            //Падение
            b = (b + 0x20).toByte()

        if(b.toInt() == 0)
            return null

        data.add(b)

        //Время
        var bin = event.second
        data.add(bin.ushr(24).and(0xff).toByte())
        data.add(bin.ushr(16).and(0xff).toByte())
        data.add(bin.ushr(8).and(0xff).toByte())
        data.add(bin.ushr(0).and(0xff).toByte())

        return data.toByteArray()
    }

    private fun encodeGbrafeTmprItem(tmprSample : GBraFeProcessor.TmprSample) : ByteArray?{
        val data = ArrayList<Byte>()

        data.add(0x02)      //Версия протокола

        var b0 = 0x00.toByte()
        // Fixed masks: 0x40 in mask 0 marks the temperature byte, and mask 1 carries the 0x08 bit
        // that every sensors-style frame sets.
        b0 = (b0 + (0x40)).toByte()

        var b1 = 0x00.toByte()
        b1 = (b1.toInt() + 0x08).toByte()

        //Битовая маска 1
        data.add(b1)
        //Битовая маска 0
        data.add(b0)

        //Температура
        var tmpr = tmprSample.temperature.toInt() + 20
        // The integer part of the temperature is offset by 20 and clamped to 0..255. For example,
        // 36.6 gives 56, and -25.0 gives -5, which is clamped to 0.
        if(tmpr < 0)
            tmpr = 0
        if(tmpr > 255)
            tmpr = 255
        data.add(tmpr.toByte())

        //Время
        var bin = tmprSample.second
        // event.second is already in seconds, so it is written without dividing.
        data.add(bin.ushr(24).and(0xff).toByte())
        data.add(bin.ushr(16).and(0xff).toByte())
        data.add(bin.ushr(8).and(0xff).toByte())
        data.add(bin.ushr(0).and(0xff).toByte())

        return data.toByteArray()
    }

    /**
     * Same mask layout as encodeSensorsItem, but timed with the current clock. hr and spo2 come
     * from the cached pox sample only when it is younger than hrActuality seconds. Returns null
     * only when both battery values are null.
     */
    private fun encodeBppsBatteryItem(batteryLeft: Int?, chargeState : Boolean, gbrafeBatteryLeft: Int?) : ByteArray?{
        if(batteryLeft == null && gbrafeBatteryLeft == null)
            return null

        val data = ArrayList<Byte>()

        data.add(0x02)      //Версия протокола

        var b0 = 0x00.toByte()
        var b1 = 0x00.toByte()

        val hr : Float?
        val spo2 : Float?

        val poxTime = lastPoxDataInfo.time
        // Both values are in seconds. For example, with hrActuality 60, a sample taken 45 s ago is
        // included and one taken 61 s ago is not.
        if(poxTime != null && System.currentTimeMillis()/1000 - poxTime < app.settings.hrActuality){
            hr = lastPoxDataInfo.hr
            spo2 = lastPoxDataInfo.spo2
        }
        else{
            hr = null
            spo2 = null
        }

        if(batteryLeft != null)
            b0 = (b0 + 0x08).toByte()
        if(gbrafeBatteryLeft != null)
            b1 = (b1 + 0x01).toByte()
        if(hr != null)
            b0 = (b0 + 0x10).toByte()
        if(spo2 != null)
            b0 = (b0 + 0x20).toByte()
        //Битовая маска 1
        b1 = (b1 + 0x08).toByte()
        data.add(b1)
        //Битовая маска 0
        data.add(b0)

        // Fields follow the mask bits in the same order as encodeSensorsItem: phone battery, hr,
        // spo2, then the gbrafe battery.
        if(batteryLeft != null) {
            var b = 0.toByte()
            if(chargeState)
                b = (b + 0x80.toByte()).toByte()
            data.add((batteryLeft + b).toByte())
        }
        if(hr != null){
            var intHr = hr.toInt()
            if(intHr > 255)
                intHr = 255
            data.add(intHr.toByte())
            Log.d("BPPSH","hr=" + intHr)
        }
        if(spo2 != null)
            data.add(spo2.toInt().toByte())
        if(gbrafeBatteryLeft != null)
            data.add(gbrafeBatteryLeft.toByte())

        //Time
        val bin = System.currentTimeMillis()/1000
        data.add(bin.ushr(24).and(0xff).toByte())
        data.add(bin.ushr(16).and(0xff).toByte())
        data.add(bin.ushr(8).and(0xff).toByte())
        data.add(bin.ushr(0).and(0xff).toByte())

        return data.toByteArray()
    }

    private fun encodeGbrafeItem(poxSample : GBraFeProcessor.PoxSample) : ByteArray?{
        return null
    }

    /**
     * Compares each sensor's current alarm flags with prevAlarmInfo and sends a frame listing only
     * the sensors that changed. When no history exists, it sends a full snapshot of every sensor.
     * The counting pass leaves prevAlarmInfo untouched, so the sending pass sees the same changes.
     */
    private fun processGasanAlarms(
        terminateObj: BppsApp.TerminateObj,
        itemsOffset: Int,
        totalItems: Int,
        countItems: Boolean
    ) : Int{
        var itemsCtr = itemsOffset

        val sensorData = app.gashubData ?: return itemsCtr


        var first = false
        var changed = false
        val sensorDataCopy = ArrayList<GashubProcessor.HubData.SensorData>()
        //Sensor set changed: forget the previous alarm state
        prevAlarmInfo?.let {
            // The sensor set is compared by count and by type at each index. Any difference clears
            // the history, so the next frame is a full snapshot.
            if(it.size == sensorData.sensorData.size){
                changed = false
                for(i in sensorData.sensorData.indices){
                    if(it[i].type != sensorData.sensorData[i].type){
                        changed = true
                        break
                    }
                }
                if(changed)
                    it.clear()
            }
            else
                it.clear()
        }

        // With empty history, a snapshot is sent even for an empty sensor list.
        if(prevAlarmInfo.size == 0){
            first = true
            for(data in sensorData.sensorData){
                if(!countItems)
                    prevAlarmInfo.add(AlarmInfo(data.type, getAlarmFlags(data)))
                sensorDataCopy.add(data)
            }
        }
        else{
            for(i in sensorData.sensorData.indices){
                var alarmFlags = getAlarmFlags(sensorData.sensorData[i])
                // Data older than BppsApp.gasanActuality ms is treated as having no alarms for
                // change detection.
                if(System.currentTimeMillis() - app.gashubDataTick > BppsApp.gasanActuality)
                    alarmFlags = 0
                if(prevAlarmInfo[i].flags != alarmFlags){
                    sensorDataCopy.add(sensorData.sensorData[i])
                    if(!countItems)
                        prevAlarmInfo[i].flags = alarmFlags
                }
            }
        }

        // Nothing changed and no snapshot is due, so no item is counted.
        if(sensorDataCopy.size == 0 && !first)
            return itemsCtr

        if(countItems){
            itemsCtr++
            return itemsCtr
        }

        val num = sensorDataCopy.size
        val data = ArrayList<Byte>()
        if(first){
            // Header byte: bits 4 to 6 hold the entry count and the low nibble holds 4. A snapshot
            // adds one fixed 5-byte entry before the sensors and counts it. For example, a
            // snapshot of 2 sensors starts with (3 << 4) + 4 = 0x34.
            data.add((0.shl(7) + (num + 1).shl(4) + 4).toByte())
            data.add(0x1F.toByte())
            data.add(0.toByte())
            data.add(0.toByte())
            data.add(0xFF.toByte())
            data.add(0xFF.toByte())
        }
        else
            data.add((0.shl(7) + (num).shl(4) + 4).toByte())

        for(i in sensorDataCopy.indices){
            addSensorData(data, sensorDataCopy[i], true)
        }

        //Время
        var bin = System.currentTimeMillis()/1000
        data.add(bin.ushr(24).and(0xff).toByte())
        data.add(bin.ushr(16).and(0xff).toByte())
        data.add(bin.ushr(8).and(0xff).toByte())
        data.add(bin.ushr(0).and(0xff).toByte())


        val topic = "gdw_raw/" + app.settings.id
        publishMqttMessageData(topic, data.toByteArray(), terminateObj)
        itemsCtr++
        updateProgress(itemsCtr, totalItems, terminateObj)

        return itemsCtr
    }

    /**
     * Builds a two-bit alarm word: 0x01 when the gbrafe battery tick is older than 30 s, and 0x02
     * when gbrafeWearState is 1. The frame is sent only when the word changes or after a
     * reconnect.
     */
    fun processGbrafeAlarms(terminateObj: BppsApp.TerminateObj, itemsCtr: Int, totalItems : Int, countItems : Boolean):Int{
        var alarms = 0

        if(System.currentTimeMillis() - app.curDevicesState.gbrafeBatteryTick > 30000)
            alarms = alarms or 0x01
        if(app.curDevicesState.gbrafeWearState == 1)
            alarms = alarms or 0x02

        if(gbrafeAlarms == alarms && !gbrafeAlarmsNotSent)
            return itemsCtr

        Log.d("BRAFE", "state: " + app.curDevicesState.gbrafeWearState.toString());

        if(countItems)
            return itemsCtr + 1

        val data = ArrayList<Byte>()

        // The frame is 10 bytes: 20, 32, alarm word high and low bytes, pulse low byte (0 when
        // unknown), 0, then 4 bytes of seconds. For example, both alarms with pulse 72 give 14 20
        // 00 03 48 00 followed by the time.
        val b0 = 20
        val b1 = 32
        val b2 = alarms.shr(8).and(0xff)
        val b3 = alarms.and(0xff)
        val b4 = app.curDevicesState.gbrafePulse ?: 0
        data.add(b0.toByte())   //Start symbol
        data.add(b1.toByte())    //Message type
        data.add(b2.toByte())    //Alarm flags
        data.add(b3.toByte())    //Alarm flags
        data.add((b4.and(0xff)).toByte())    //Pulse
        data.add(0)

        //Время
        val bin = System.currentTimeMillis()/1000
        data.add(bin.ushr(24).and(0xff).toByte())
        data.add(bin.ushr(16).and(0xff).toByte())
        data.add(bin.ushr(8).and(0xff).toByte())
        data.add(bin.ushr(0).and(0xff).toByte())

        updateProgress(itemsCtr+1, totalItems, terminateObj)

        val topic = "gdw_raw/" + app.settings.id
        publishMqttMessageData(topic, data.toByteArray(), terminateObj)

        updateProgress(itemsCtr+1, totalItems, terminateObj)
        // Recording the word makes later rounds skip the frame until the alarms change or a
        // reconnect sets gbrafeAlarmsNotSent.
        gbrafeAlarms = alarms
        gbrafeAlarmsNotSent = false


        return itemsCtr + 1
    }

    /**
     * Event sent and awaiting the server's acknowledgement, or null when none is pending.
     */
    private var gbrafeEventToAck : GBrafeDb.Item? = null
    /**
     * Cached pox values, where null means absent. time is in seconds.
     */
    data class PoxDataInfo(val hr : Float? = null, val spo2 : Float? = null, val time : Long? = null)


    fun terminate(){
    }

    /**
     * Drains app.sosBuffer as a ring buffer from the read index up to the write index, captured
     * once, and sends each tick as an event with id 0x02. For example, with size 8, r = 6 and w =
     * 1, it sends entries 6, 7 and 0 and leaves r = 1. Entries written meanwhile wait for the next
     * call.
     */
    fun processSos(terminateObj: BppsApp.TerminateObj){
        var rIndx = app.sosBufferRIndx
        val wIndx = app.sosBufferWIndx

        while(rIndx != wIndx){
            val eventTick = app.sosBuffer[rIndx]

            var eventObj = GBraFeProcessor.Event()
            eventObj.eventId = 0x02
            eventObj.second = eventTick / 1000

            val topic = "gdw_raw/" + app.settings.id
            val eventItem = encodeGbrafeEventItem(eventObj)
            val res = publishMqttMessageData(topic, eventItem, terminateObj)
            if(res){
                // The read index is stored after each success, so a failed publish leaves that
                // entry and the rest for the next call. sosSendTick is set once the buffer is
                // empty.
                rIndx = (rIndx + 1) % app.sosBuffer.size
                app.sosBufferRIndx = rIndx
                if(rIndx == wIndx)
                    app.sosSendTick = System.currentTimeMillis()
            }
            else
                break
        }

        // ffBuffer events are flushed after every SOS flush.
        processFf(terminateObj)
    }

    /**
     * Same ring-buffer drain as processSos, applied to app.ffBuffer with event id 0x01. It
     * advances app.ffBufferRIndx and sets ffSendTick when the buffer is empty.
     */
    fun processFf(terminateObj: BppsApp.TerminateObj){
        var rIndx = app.ffBufferRIndx
        val wIndx = app.ffBufferWIndx

        while(rIndx != wIndx){
            val eventTick = app.ffBuffer[rIndx]

            var eventObj = GBraFeProcessor.Event()
            eventObj.eventId = 0x01
            eventObj.second = eventTick / 1000

            val topic = "gdw_raw/" + app.settings.id
            val eventItem = encodeGbrafeEventItem(eventObj)
            val res = publishMqttMessageData(topic, eventItem, terminateObj)
            if(res){
                rIndx = (rIndx + 1) % app.ffBuffer.size
                app.ffBufferRIndx = rIndx
                if(rIndx == wIndx)
                    app.ffSendTick = System.currentTimeMillis()
            }
            else
                break
        }
    }
}
