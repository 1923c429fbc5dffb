/*
 * Buffers the latest readings from several sources (beacon sightings, a GPS fix, two battery
 * levels, pulse-oximetry values and a raw byte payload) until a caller pops them. Beacon and GPS
 * methods lock syncObj; the other readings are plain fields. Beacon sightings keep one entry per
 * address and track the largest cluster seen within 500 ms, cleared on pop. Timed pops return a
 * reading only if it is no older than the caller's period in milliseconds, and reset clears every
 * source.
 */
package com.dormevio.bpps

import android.location.Location

class LocationAcc {
    data class GpsLocationInfo(val latitude: Double, val longitude: Double)

    var gpsLocation: GpsLocationInfo? = null

    /**
     * Window in milliseconds: beacons seen within 500 of the newest sighting count as one group.
     */
    private val beaconSamePosTimeout = 500;
    data class BeaconInfo(val addr: String? = null, val rssi: Int = 0, val id: Long = 0, val battery: Int = 0, val time: Long = 0)

    var beaconHistory = ArrayList<BeaconInfo>()
    var beaconBestRes = ArrayList<BeaconInfo>()
    /**
     * Summed rssi of beaconBestRes, used to break ties between groups of equal size.
     */
    var beaconBestResRssi = 0

    fun onBeaconMet(addr: String, rssi: Int, id: Long, battery: Int) {
        onBeaconMetTime(addr, rssi, id, battery, System.currentTimeMillis())
    }

    fun onBeaconMetTime(addr: String, rssi: Int, id: Long, battery: Int, time: Long) {
        synchronized(syncObj)
        {
            var rssiAcc = 0
            // Dropping the earlier entry for this address and re-adding it at the end keeps one
            // entry per address, ordered by arrival.
            for (i in 0 until beaconHistory.size) {
                if (beaconHistory[i].addr.equals(addr)) {
                    beaconHistory.removeAt(i)
                    break
                }
            }
            beaconHistory.add(BeaconInfo(addr, rssi, id, battery, time))

            // Group of the newest beacons seen within beaconSamePosTimeout of this one
            var cnt = 0
            // Walks back from the newest entry, relying on that arrival order. Example: times
            // 1000, 1300, 1600 with the new one at 1600 give 300 (kept) then 600 (break), so cnt
            // is 2.
            for (i in beaconHistory.size - 1 downTo 0) {
                if (time - beaconHistory[i].time > beaconSamePosTimeout)
                    break
                rssiAcc += beaconHistory[i].rssi
                cnt++
            }
            // A larger group wins; at equal size the higher rssi sum wins, e.g. -120 beats -150.
            if (cnt > (beaconBestRes.size) ||
                ((cnt == beaconBestRes.size) && (rssiAcc > beaconBestResRssi))) {
                beaconBestResRssi = rssiAcc;
                beaconBestRes.clear()
                // The subList is a view of beaconHistory, so its entries are copied into
                // beaconBestRes.
                beaconBestRes.addAll(beaconHistory.subList(beaconHistory.size - cnt, beaconHistory.size))
            }
        }
    }

    fun pushGpsLocation(location: Location) {
        synchronized(syncObj)
        {
            gpsLocation = GpsLocationInfo(location.latitude, location.longitude)
        }
    }

    fun popBeaconResult(): ArrayList<BeaconInfo>? {
        synchronized(syncObj)
        {
            // The old list is handed out and fresh lists are swapped in, so the caller keeps the
            // returned list; it is null when no group was found.
            val retVal = beaconBestRes
            beaconHistory = ArrayList<BeaconInfo>()
            beaconBestRes = ArrayList<BeaconInfo>()
            beaconBestResRssi = 0
            if (retVal.size < 1)
                return null
            return retVal
        }
    }

    fun popGpsLocation(): GpsLocationInfo? {
        synchronized(syncObj)
        {
            val res = gpsLocation
            gpsLocation = null
            return res
        }
    }

    data class GbrafeBatteryInfo(val percentage: Int, val time: Long)

    data class BatteryInfo(var percentage: Int, val charge: Boolean, val time: Long)
    var gbrafeBatteryRes: GbrafeBatteryInfo? = null
    var batteryRes: BatteryInfo? = null

    data class PoxInfo(var hr: Int, var hrConf: Int, var spo2: Int, var spo2Conf: Int, var time: Long)
    var poxRes: PoxInfo? = null
    var lastPoxRes: PoxInfo? = null

    var syncObj = Object()

    /**
     * pushPoxResult ignores samples timestamped before this object was built.
     */
    var startTick = System.currentTimeMillis()


    fun popGbrafeBatteryResult(actualPeriod: Int): GbrafeBatteryInfo? {
        val res = gbrafeBatteryRes
        if (res == null) return null
        // With a period of 0, anything older than the current millisecond is dropped.
        if ((System.currentTimeMillis() - res.time) > actualPeriod)
            return null
        return res
    }
    fun popBatteryResult(actualPeriod: Int): BatteryInfo? {
        val res = batteryRes
        if (res == null) return null
        if ((System.currentTimeMillis() - res.time) > actualPeriod)
            return null
        return res
    }
    /**
     * poxRes is cleared on each pop, but lastPoxRes is kept, so later pops return the same values
     * until they age past the period.
     */
    fun popPoxResult(actualPeriod: Int): PoxInfo? {
        var res = poxRes
        if (res == null) res = lastPoxRes
        poxRes = null
        if (res == null) return null
        if ((System.currentTimeMillis() - res.time) > actualPeriod)
            return null
        return res
    }

    fun resetPoxResult()
    {
    }

    fun pushPoxResult(hr: Int, hrConf: Int, spo2: Int, spo2Conf: Int, time: Long) {
        if (time < startTick)
            return

        // A new record is created from the first sample after a pop; its equal confidences then
        // skip both updates below.
        if (poxRes == null)
            poxRes = PoxInfo(hr, hrConf, spo2, spo2Conf, time)

        // Heart rate and SpO2 each keep their highest-confidence value. Example: a record at 50/80
        // merged with 60/70 takes the new hr and keeps the old spo2.
        if (poxRes!!.hrConf < hrConf) {
            poxRes!!.hr = hr
            poxRes!!.hrConf = hrConf
            poxRes!!.time = time
        }
        if (poxRes!!.spo2Conf < spo2Conf) {
            poxRes!!.spo2 = spo2
            poxRes!!.spo2Conf = spo2Conf
            poxRes!!.time = time
        }
        // lastPoxRes points at the same object, so later merges also change it until the next pop.
        lastPoxRes = poxRes
    }

    fun pushBattery(percentage: Int, charge: Boolean) {
        batteryRes = BatteryInfo(percentage, charge, System.currentTimeMillis())
    }

    fun pushGbrafeBattery(percentage: Int) {
        gbrafeBatteryRes = GbrafeBatteryInfo(percentage, System.currentTimeMillis())
    }

    data class GasanRes(var data: ByteArray, var time: Long)
    var gasanRes: GasanRes? = null
    fun popGasanResult(actualPeriod: Int): ByteArray?
    {
        val res = gasanRes
        if(res==null)return null
        if( System.currentTimeMillis()-res.time > actualPeriod)return null
        return res.data
    }
    fun pushGasanResult(data: ByteArray, time:Long)
    {
        gasanRes = GasanRes(data,time)
    }


    fun reset() {
        popBeaconResult()
        popGpsLocation()
        popPoxResult(0);
        popBatteryResult(0);
        popGbrafeBatteryResult(0);
        // The pops above keep these, so they are cleared here.
        lastPoxRes = null
        batteryRes = null
        gbrafeBatteryRes = null
        gasanRes = null
    }
}
