/*
 * Parses gas-hub manufacturer data into a header and per-sensor readings, and maps those readings
 * to values and alarm flags. process only stores the device address and pauses its link.
 * onManufData then handles each packet and needs that address to find the link. Each parsed packet
 * goes to the app and to the location accumulator. At most once per locationPeriod it also goes to
 * GasanDb, on a new thread.
 */
package com.dormevio.bpps

import kotlin.concurrent.thread

open class GashubProcessor : DeviceProcessor() {
      open class HubData {
        class SensorData {
            var type: Byte = 0;
            var concentration: Short = 0;
            var stateChannel: Byte = 0;
            var settingChannel: Byte = 0;
            var reserve: Short = 0;
            /**
             * E.g. concentration 1234 with settingChannel 0x20 gives unit 2 and 12.34; unit 0
             * keeps the raw count.
             */
            public fun calcConcentration(): Float {
                var res: Float = concentration.toFloat()
                // bits 4-5 of settingChannel give the number of decimal places
                var measureUnit: Int = (settingChannel.toInt() shr 4) and 3;
                when (measureUnit) {
                    1 -> res = res / 10;
                    2 -> res = res / 100;
                    3 -> res = res / 1000;
                }

                return res;
            }

            companion object {
                public fun parseShort(data: ByteArray, offset: Int): Short {
                    // Little-endian: bytes 0x34, 0x12 give 0x1234. Values over 0x7FFF wrap
                    // negative, e.g. 0xFF, 0xFF gives -1.
                    var res = ((data[offset].toInt() and 0xff) + ((data[offset + 1].toInt() and 0xff) * 0x100)).toShort()
                    return res
                }

                public fun parse(data: ByteArray, offset: Int): SensorData? {
                    if (data.size - offset < 7)
                        return null;
                    var res: SensorData = SensorData()
                    res.type = data[offset];
                    res.concentration = parseShort(data, offset + 1);
                    res.stateChannel = data[offset + 3];
                    res.settingChannel = data[offset + 4];
                    res.reserve = parseShort(data, offset + 5);
                    return res;
                }
            }
        }

        public var bleHwVer: Byte = 0;
        public var bleFwVer: Byte = 0;
        public var dataStructVer: Byte = 0;
        public var devId: Byte = 0;
        public var devHwVer: Byte = 0;
        public var devFwVer: Byte = 0;
        public var charge: Byte = 0;
        public var sensorsEnabled: Byte = 0;
        public var rfu: Byte = 0

        public var sensorData: ArrayList<SensorData> = arrayListOf<SensorData>()

        companion object {
            public fun parse(data: ByteArray, offset: Int): HubData? {
                if (data.size - offset < 8)
                    return null;
                var res: HubData = HubData()
                // 8-byte header, followed by 7 bytes per enabled sensor
                res.bleHwVer = data[0]
                res.bleFwVer = data[1]
                res.dataStructVer = data[2]
                res.devId = data[3]
                res.devHwVer = data[4]
                res.devFwVer = data[5]
                res.charge = data[6]
                // The low 3 bits of byte 7 give the sensor count, 0 to 7, and the upper 5 bits go
                // to rfu; e.g. 0x1B gives 3 sensors and rfu 3.
                res.sensorsEnabled = (data[7].toInt() and 0x7).toByte()
                res.rfu = ((data[7].toInt() shr 3).and(0x1f)).toByte()

                res.sensorData.clear();
                // A count of 0 gives the empty range 0..-1 and a header-only result. Otherwise a
                // packet shorter than 8 + 7 × count bytes, e.g. under 22 for 2 sensors, makes the
                // whole parse return null rather than a partial list.
                for (n in 0..(res.sensorsEnabled - 1)) {
                    var sensorData: SensorData? = SensorData.parse(data, 8 + n * 7)
                    if (sensorData == null)
                        return null;
                    res.sensorData.add(sensorData);
                }
                return res;
            }
        }
    }

    /**
     * The address is stored even when no link device matches it, and in that case the status is
     * left unchanged.
     */
    override fun process(app: BppsApp, deviceAddr: String, terminateObj: BppsApp.TerminateObj, singleProc: Boolean): Unit {
        this.address = deviceAddr
        var linkDevice: BppsApp.LinkDevice? = app.linkList.get(this.address)
        if (linkDevice == null)
            return;
        linkDevice?.status = BppsApp.DeviceProcStatus.ProcessingPause
    }
    /**
     * Starts one day back, so the first parsed packet is stored whenever locationPeriod is at most
     * 86400 s.
     */
    var lastValTick: Long = System.currentTimeMillis() - 24 * 60 * 60 * 1000

    public var ctr: Int = 0;
    override fun onManufData(app: BppsApp, manufData: ByteArray): Unit {
        var linkDevice: BppsApp.LinkDevice? = app.linkList.get(this.address)
        if (linkDevice == null)
            return;

        var persist: BppsApp.LinkDevicePersist = linkDevice.persist;
        var tick = System.currentTimeMillis()
        // lastProcTime moves for every packet from a known device, even one that then fails to
        // parse.
        persist.lastProcTime = tick;
        if (manufData == null)
            return

        var hubData = HubData.parse(manufData, 0);
        if (hubData == null)
            return;

        app.onGetGashubData(hubData)
        // The raw packet is queued for gdw_raw1 at most once per locationPeriod seconds.
        val gasanDb = app.gasanDb
        if (gasanDb != null && tick - lastValTick >= app.settings.locationPeriod * 1000L) {
            lastValTick = tick
            // Uses a new thread per stored packet, because GasanDb runs the DAO on its caller's
            // thread.
            thread(block = InsertItemAction(gasanDb, GasanDb.Item(0, manufData, tick)))
        }
        var locAcc = app.locationAcc;
        // Not throttled: every parsed packet reaches the accumulator, with a fresh timestamp
        // rather than tick.
        locAcc?.pushGasanResult(manufData, System.currentTimeMillis())
    }

    companion object {
        /**
         * Bits 0-5 of stateChannel map to 0x0200 through 0x4000 (each shifted left 9), bit 6 maps
         * to 0x0010, and bit 7 is dropped. E.g. 0x41 gives 0x0210.
         */
        public fun convertGasanAlarmPlatform(sensorData: HubData.SensorData): Int {

            var res: Int = 0;
            res += if (0 != (sensorData.stateChannel.toInt() and 1)) 0x0200 else 0;
            res += if (0 != (sensorData.stateChannel.toInt() and 2)) 0x0400 else 0;
            res += if (0 != (sensorData.stateChannel.toInt() and 4)) 0x0800 else 0;
            res += if (0 != (sensorData.stateChannel.toInt() and 8)) 0x1000 else 0;
            res += if (0 != (sensorData.stateChannel.toInt() and 0x10)) 0x2000 else 0;
            res += if (0 != (sensorData.stateChannel.toInt() and 0x20)) 0x4000 else 0;
            res += if (0 != (sensorData.stateChannel.toInt() and 0x40)) 0x0010 else 0;

            return res
        }

    }
}
