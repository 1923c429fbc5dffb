/*
 * Handles a device on a BLE link in two ways. A connection session finds two characteristics,
 * subscribes to notifications, reads the firmware version and tick counter, and can program
 * settings. It then reports a result and waits in a pause loop until the terminate object signals.
 * The manufacturer-data handler decodes the battery, pulse, SpO2 and status fields of each
 * advertisement and compares them with the previous one held in lastAdvInfo. It uses lastPoxAge
 * and lastPoxAgeTick to decide whether a reading is new, and writes new readings and
 * status-counter changes to the database on background threads.
 */
package com.dormevio.bpps

import android.util.Log
import com.dormevio.bpps.BppsApp.DeviceProcStatus
import java.util.Calendar
import java.util.UUID
import kotlin.concurrent.thread

class GBraFeAdvProcessor : GBraFeProcessor() {

    /**
     * Snapshot of the previous advertisement; only poxAge, ffCtr and clkCtr are read back, to spot
     * new readings and counter changes.
     */
    data class AdvInfo(
        val hr: Int = 0,
        val spo2: Int = 0,
        val poxAge: Int = 0,
        val ffCtr: Int = 0,
        val clkCtr: Int = 0
    )

    /**
     * Null until the first usable packet of a session, so that packet only seeds the snapshot and
     * records nothing.
     */
    var lastAdvInfo: AdvInfo? = null
    /**
     * Wall-clock millis when a sample was last stored; null means none yet, which makes the next
     * compared packet count as a new reading.
     */
    var lastPoxAgeTick: Long? = null
    /** The age the stored sample was reported with. */
    var lastPoxAge = 0

    override fun process(
        app: BppsApp,
        deviceAddr: String,
        terminateObj: BppsApp.TerminateObj,
        singleProc: Boolean
    ) {
        // Cleared so a snapshot or battery value from an earlier session does not drive
        // comparisons or display.
        lastAdvInfo = null
        app.curDevicesState.gbrafeBattery = null

        // Ends silently when the address has no entry in linkList.
        val device = app.linkList[deviceAddr] ?: return

        waitTerminate(2000, terminateObj)
        beginProcess(app, deviceAddr, terminateObj)
        var manualSampleId: Int? = null

        Log.d("BPPSL", "GBrafe sampleId=" + manualSampleId)

        // Starts as Failed and becomes Ok only inside the loop body, so a termination before that
        // persists Failed.
        var lastRes = BppsApp.DeviceProcResult.Failed
        var timeSyncInfo = TimeSyncInfo()

        if (connected) {
            val trSrvId = UUID.fromString("461deced-fd3d-4f93-b797-5ce425f86e1d")
            val trCharId = UUID.fromString("461d0001-fd3d-4f93-b797-5ce425f86e1d")

            mTrChar = findCharacteristic(trSrvId, trCharId)

            val rcSrvId = UUID.fromString("461deced-fd3d-4f93-b797-5ce425f86e1d")
            val rcCharId = UUID.fromString("461d0002-fd3d-4f93-b797-5ce425f86e1d")
            mRcChar = findCharacteristic(rcSrvId, rcCharId)

            // Setup runs only if both characteristics were found and the subscription succeeds;
            // otherwise the device status is left unchanged here.
            if (mTrChar != null && mRcChar != null) {
                if (subscribeNotification(app.btSyncObj, mRcChar!!)) {
                    var cmdInfo = CommandInfo("getVersion")
                    var bRes = executeCommand(cmdInfo, terminateObj)

                    if (bRes && cmdInfo.response == eResponse.RSP_OK) {
                        val fwVersion = CommandInfo.parseDec(cmdInfo.param1, 0)

                        cmdInfo = CommandInfo("getTimeStamp")
                        bRes = executeCommand(cmdInfo, terminateObj)

                        if (bRes && cmdInfo.response == eResponse.RSP_OK) {
                            // Pairs the device tick counter with the phone time read immediately
                            // after, in timeSyncInfo.
                            timeSyncInfo.tickCtr = CommandInfo.parseDec(cmdInfo.param1, 0)
                            timeSyncInfo.calendar = Calendar.getInstance()

                            // With programming enabled, status becomes Processing only when
                            // programSettings returns true.
                            if (app.settings.gbrafeProgramEnable != 0) {
                                val bRes = programSettings(app, terminateObj)
                                if (bRes) {
                                    device.status = DeviceProcStatus.Processing
                                }
                            } else {
                                device.status = DeviceProcStatus.Processing
                            }


                        }
                    }
                }
            }
        }

        // Runs unless status is Connecting. Each pass sets Processing, records Ok through
        // endProcess, switches to ProcessingPause and then waits for termination.
        while (device.status != DeviceProcStatus.Connecting) {
            device.status = DeviceProcStatus.Processing
            if (terminateObj.isTerminate()) {
                break
            }

            lastRes = BppsApp.DeviceProcResult.Ok
            device.persist.lastResult = BppsApp.DeviceProcResult.Ok
            endProcess(true, app, deviceAddr, terminateObj)
            device.status = DeviceProcStatus.ProcessingPause

            // Only termination ends this wait, checked after each 5 s waitTerminate call.
            while (true) {
                if (terminateObj.isTerminate()) {
                    break
                }
                waitTerminate(5000, terminateObj)
            }

            if (terminateObj.isTerminate()) {
                break
            }
        }

        // Saves the final result and drops both characteristics before the closing endProcess
        // call.
        device.persist.lastResult = lastRes
        mRcChar = null
        mTrChar = null

        endProcess(true, app, deviceAddr, terminateObj)
    }

    override fun onManufData(app: BppsApp, manufData: ByteArray) {
        val device = app.linkList[address] ?: return
        // Updated before any checks, so even a short packet counts as activity.
        device.persist.lastProcTime = System.currentTimeMillis()

        if (manufData == null) {
            return
        }

        // Packets under 15 bytes are dropped; the fields read go up to index 9.
        if (manufData.size < 15) {
            return
        }

        // Without a database nothing is decoded, and the battery value is not updated either.
        val gbrafeDb = app.gbrafeDb ?: return

        app.curDevicesState.gbrafeBattery = manufData[0].toInt()
        app.curDevicesState.gbrafeBatteryTick = System.currentTimeMillis()
        app.locationAcc?.pushGbrafeBattery(manufData[0].toInt())

        // hr is read as an unsigned byte, while spo2, the confidences and the flags use signed
        // byte conversion.
        val hr = BppsApp.uint8t(manufData[3]).toInt()
        val hrConf = manufData[4].toInt()

        val spo2 = manufData[6].toInt()
        val spo2Conf = manufData[7].toInt()

        val spo2Flags = manufData[5].toInt()

        // Little-endian 16-bit age: byte 1 = 0x10 and byte 2 = 0x01 give 16 + 256 = 272.
        val poxAge = BppsApp.uint8t(manufData[1]) + BppsApp.uint8t(manufData[2]) * 256

        // Status word: bits 4..7 FIFO counter, bits 8..11 clock counter, bits 12..13 wear state
        val status = (BppsApp.uint8t(manufData[8]) + BppsApp.uint8t(manufData[9]) * 256).toLong()

        // For status 0x2A50: ffCtr = (0x2A5 and 0xF) = 5, clkCtr = (0x2A and 0xF) = 10, and wear
        // state = 2.
        val ffCtr = (status shr 4 and 0xFL).toInt()
        val clkCtr = (status shr 8 and 0xFL).toInt()

        // The first packet has nothing to compare with, so it is skipped here.
        if (lastAdvInfo != null) {

            var overrideTimeChg = false

            if (lastPoxAgeTick == null) {
                overrideTimeChg = true
            } else {
                val now = System.currentTimeMillis();
                // Treats poxAge as seconds. Stored age 10 with 30 s elapsed projects 40. A reported
                // age below 39 means a newer measurement.
                val elapsedSec = (now - lastPoxAgeTick!!) / 1000
                val calcPoxAge = lastPoxAge + elapsedSec
                if (poxAge < calcPoxAge - 1) {
                    overrideTimeChg = true
                }
            }

            // Wear state is published only from the second packet of a session onward.
            app.curDevicesState.gbrafeWearState = (status shr 12 and 0x3L).toInt()

            // A new sample is either an age lower than in the previous packet (50 then 3) or one
            // flagged by the projection above.
            if (poxAge < lastAdvInfo!!.poxAge || overrideTimeChg) {
                val s = PoxSample()
                s.hr = hr.toFloat()
                s.spo2 = spo2.toFloat()

                // Timestamp is the phone's receive time; the reported age is not subtracted.
                s.second = System.currentTimeMillis() / 1000
                s.hrConf = hrConf
                s.spo2Conf = spo2Conf


                // Flag bits 0..3 are single flags, bits 4..5 give spo2State and bits 6..7 give
                // scdState; flags 0x94 give low PI true, spo2State 1 and scdState 2.
                s.flgSpO2LowPi = (spo2Flags and (1 shl 2)) != 0;
                s.flgSpO2Motion = (spo2Flags and (1 shl 1)) != 0;
                s.flgSpO2UnreliableR = (spo2Flags and (1 shl 3)) != 0;
                s.flgSpo2Low = (spo2Flags and (1 shl 0)) != 0;

                s.spo2State = (spo2Flags and (3 shl 4)) shr 4;
                s.scdState = (spo2Flags and (3 shl 6)) shr 6;


                // Each insert runs on its own thread, so the callback does not wait on Room, and
                // the write order between inserts is not fixed.
                thread {
                    gbrafeDb.insert(
                        GBrafeDb.Item(
                            0,
                            s.serialize(),
                            s.second * 1000,
                            GBrafeDb.DataType.POX.toString()
                        )
                    )
                }

                app.locationAcc?.pushPoxResult(
                    s.hr.toInt(),
                    s.hrConf,
                    s.spo2.toInt(),
                    s.spo2Conf,
                    s.second * 1000
                )

                app.curDevicesState.gbrafePulse = s.hr.toInt()
                app.curDevicesState.gbrafePulseTick = s.second * 1000

                // Anchors the age projection used for the next packets.
                lastPoxAgeTick = System.currentTimeMillis()
                lastPoxAge = poxAge
            }


            // Any change in the 4-bit counter, including a wrap from 15 to 0, logs event 1;
            // several steps between packets yield one event.
            if (ffCtr != lastAdvInfo!!.ffCtr) {
                val e = Event()
                e.second = System.currentTimeMillis() / 1000
                e.eventId = 1
                thread {
                    gbrafeDb.insert(
                        GBrafeDb.Item(
                            0,
                            e.serialize(),
                            e.second * 1000,
                            GBrafeDb.DataType.EVENT.toString()
                        )
                    )
                }
            }

            // The same check applies to the clock counter, which logs event 2.
            if (clkCtr != lastAdvInfo!!.clkCtr) {
                val e = Event()
                e.second = System.currentTimeMillis() / 1000
                e.eventId = 2
                thread {
                    gbrafeDb.insert(
                        GBrafeDb.Item(
                            0,
                            e.serialize(),
                            e.second * 1000,
                            GBrafeDb.DataType.EVENT.toString()
                        )
                    )
                }
            }

        }

        // Refreshed for every packet that passes the length and database checks.
        lastAdvInfo = AdvInfo(hr, spo2, poxAge, ffCtr, clkCtr)
    }
}
