/*
 * Drives a device over Bluetooth LE with a line-based text protocol and copies its stored pox,
 * activity, temperature and event records into a local database. Commands go out as ASCII plus CR
 * LF in chunks of at most 20 bytes on one characteristic. Each reply arrives by notification on
 * another, where onCharacteristicChanged splits it into a status word and up to three fields of
 * the CommandInfo that executeCommand is waiting on. process finds the two characteristics, loads
 * or builds the per-kind sample id history, reads the version and a time stamp, then polls counts
 * and fetches batches each pass, decoding them with the parse functions and storing them through
 * the nested classes' serialize. Only one command can be in flight, because the reply parser keeps
 * its state in shared fields that executeCommand resets.
 */
package com.dormevio.bpps

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.dormevio.bpps.BppsApp.Companion.uint8t
import com.dormevio.bpps.BppsApp.DeviceProcResult
import com.dormevio.bpps.BppsApp.DeviceProcStatus
import com.dormevio.bpps.BppsApp.TerminateObj
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.UUID

/**
 * The fields below are written by the Bluetooth callbacks and read by the polling loops in
 * executeCommand, writeBuffer and readCharacteristic, which check them every 2 ms.
 */
open class GBraFeProcessor : DeviceProcessor() {
    /**
     * RSP_UNKNOWN marks a command still waiting for its reply, and it is the only value
     * executeCommand keeps polling on. RSP_UNDEFINED is both the starting value of a fresh
     * CommandInfo and the result of a complete reply whose first field is neither ok nor error.
     */
    enum class eResponse {
        RSP_UNKNOWN,
        RSP_OK,
        RSP_ERROR,
        RSP_UNDEFINED
    }

    /**
     * command is the text sent without its line ending. The receive parser appends reply fields 1
     * to 3 to param1..param3 as plain text and drops anything after the third field. Callers
     * decode the fields with parseDec or parseBin.
     */
    class CommandInfo(var command: String) {
        var param1: String? = null
        var param2: String? = null
        var param3: String? = null
        var response = eResponse.RSP_UNDEFINED

        companion object {
            /**
             * Integer.decode reads decimal, hex with 0x or #, or octal with a leading 0, so "25",
             * "0x19" and "031" all give 25. Null or empty gives defValue. Text that Integer.decode
             * rejects throws NumberFormatException, and this method does not catch it.
             */
            fun parseDec(param: String?, defValue: Int): Int {
                if (param == null)
                    return defValue
                var value = defValue
                if (param.length != 0)
                    value = Integer.decode(param)
                return value
            }

            fun parseBin(param: String?): ByteArray {
                // An empty field, or one cut short by a reply that timed out, decodes to an empty
                // array.
                return try { Base64.decode(param, Base64.DEFAULT) } catch (e: IllegalArgumentException) { ByteArray(0) }
            }
        }
    }

    /**
     * Commands are written to mTrChar, and notifications on mRcChar carry the replies. process
     * sets both before any command and clears them at the end.
     */
    protected var mTrChar: BluetoothGattCharacteristic? = null
    protected var mRcChar: BluetoothGattCharacteristic? = null
    /**
     * Set before each chunk is written and cleared by onCharacteristicWrite for mTrChar. It is
     * Volatile so the polling loop in writeBuffer sees the callback's change.
     */
    @Volatile private var bTrWritePending: Boolean = false
    /**
     * Set by readCharacteristic and cleared by onCharacteristicRead, whichever characteristic was
     * read.
     */
    @Volatile private var bChReadPending: Boolean = false
    /**
     * The command whose reply is being parsed. The receive parser dereferences it with !!.
     * executeCommand sets it before writing and clears it after a reply.
     */
    private var mCmdInfo: CommandInfo? = null
    /**
     * Index of the reply field being filled: 0 is the status word, 1 to 3 are param1..param3, and
     * higher values are ignored. Every separator byte adds one, so two separators in a row skip a
     * field.
     */
    private var mReceiveState: Int = 0
    private var mRespStr: String = ""
    /**
     * The last byte seen, kept across notifications so that a CR ending one notification and an LF
     * starting the next still end the reply.
     */
    private var mPrevChar = 0.toChar()
    /**
     * received is a 1000-byte ring of every byte that arrives on mRcChar. wrPtr is where the next
     * byte goes and wraps to 0 after index 999, so the ring holds the latest 1000 bytes.
     */
    var wrPtr = 0
    var received = ByteArray(1000)


    override fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        if (characteristic == mRcChar) {
            val buff = characteristic.value
            // Each payload is first copied into the ring and then parsed byte by byte.
            // Notifications from other characteristics skip both steps but still reach the
            // superclass.
            for (i in 0..buff.size - 1) {
                received[wrPtr] = buff[i]
                wrPtr = (wrPtr + 1) % received.size
            }

            // Trace for the reply ok,42,7 CR LF: o and k build the status "ok"; the comma moves to
            // field 1 and 42 goes to param1; the next comma moves to field 2 and 7 goes to param2;
            // CR moves to 3 and LF to 4. On that LF after CR the response becomes RSP_OK.
            for (i in 0..buff.size - 1) {
                val curChar = buff[i].toChar()

                // Comma, space, CR and LF are all separators and are never stored, so field text
                // can never contain them.
                if (curChar == ',' || curChar == ' ' || curChar == 13.toChar() || curChar == 10.toChar())
                    mReceiveState++
                else
                    when (mReceiveState) {
                        0 -> mRespStr += curChar
                        1 -> {
                            mCmdInfo!!.param1 += curChar
                        }
                        2 -> {
                            mCmdInfo!!.param2 += curChar
                        }
                        3 -> {
                            mCmdInfo!!.param3 += curChar
                        }
                    }

                // A reply ends only at an LF directly after a CR. The status word is compared
                // exactly and with case, so "OK" gives RSP_UNDEFINED. Any of the three outcomes
                // ends the wait in executeCommand.
                if (curChar == 10.toChar() && mPrevChar == 13.toChar()) {
                    if (mRespStr == "ok")
                        mCmdInfo!!.response = eResponse.RSP_OK
                    else if (mRespStr == "error")
                        mCmdInfo!!.response = eResponse.RSP_ERROR
                    else
                        mCmdInfo!!.response = eResponse.RSP_UNDEFINED
                }

                mPrevChar = curChar
            }
        }
        super.onCharacteristicChanged(characteristic)
    }

    /**
     * Only a write to mTrChar releases writeBuffer's wait. status is not checked, so a failed
     * write also counts as done.
     */
    override fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicWrite(characteristic, status)
        if (characteristic == mTrChar)
            bTrWritePending = false
    }

    /**
     * Releases the read wait for any characteristic, after the superclass has handled the
     * callback.
     */
    override fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicRead(characteristic, status)
        bChReadPending = false
    }

    /**
     * Returns true once any complete reply arrives, whatever its status, so callers must also
     * check cmdInfo.response. Returns false if the write fails, no reply ends within 2000 ms, the
     * link drops or terminateObj asks to stop. The fields then hold whatever partial text came in.
     */
    protected fun executeCommand(cmdInfo: CommandInfo, terminateObj: TerminateObj): Boolean {
        // Parser state is reset before writing, because reply bytes may arrive while writeBuffer
        // is still waiting for the last chunk's write callback.
        cmdInfo.param1 = ""
        cmdInfo.param2 = ""
        cmdInfo.param3 = ""
        cmdInfo.response = eResponse.RSP_UNKNOWN
        mCmdInfo = cmdInfo
        mRespStr = ""
        mReceiveState = 0
        mPrevChar = 0.toChar()
        val res = writeCommand(btSyncObject, terminateObj, cmdInfo.command)
        if (!res)
            return false

        // The 2000 ms limit starts only after the last chunk's write is confirmed.
        val tick0 = System.currentTimeMillis()
        while (cmdInfo.response == eResponse.RSP_UNKNOWN) {
            Thread.sleep(2)
            if (System.currentTimeMillis() - tick0 > 2000 || !connected)
                return false
            if (terminateObj.isTerminate())
                return false
        }
        // mCmdInfo is cleared only on this path. After a false return it still points at this
        // command.
        mCmdInfo = null
        return true
    }

    /**
     * Sends one byte per char, then CR and LF. A char above 0xFF keeps only its low byte.
     * getVersion, for example, becomes 12 bytes.
     */
    private fun writeCommand(btSyncObject: Any, terminateObj: TerminateObj, str: String): Boolean {
        val buff = ByteArray(str.length + 2)
        for (i in 0..str.length - 1) {
            buff[i] = str[i].toByte()
        }
        buff[str.length] = 13  //CR
        buff[str.length + 1] = 10  //LF
        return writeBuffer(btSyncObject, terminateObj, buff)
    }

    /**
     * Splits buffer into chunks of at most 20 bytes and writes them in order, waiting for each
     * chunk's write callback before sending the next. A 23-byte command goes out as 20 bytes, then
     * 3. Each chunk has its own 2000 ms limit. A timeout, a lost link or termination returns false
     * with part of the command already sent.
     */
    private fun writeBuffer(btSyncObject: Any, terminateObj: TerminateObj, buffer: ByteArray): Boolean {
        var nSent = 0
        while (nSent < buffer.size) {
            var nCurSend = buffer.size - nSent
            if (nCurSend > 20)
                nCurSend = 20
            val buff = ByteArray(nCurSend)
            for (i in 0..nCurSend - 1)
                buff[i] = buffer[nSent + i]
            bTrWritePending = true
            writeCharacteristic(btSyncObject, mTrChar!!, buff)
            val tick0 = System.currentTimeMillis()
            while (bTrWritePending) {
                Thread.sleep(2)
                if (System.currentTimeMillis() - tick0 > 2000 || !connected)
                    return false
                if (terminateObj.isTerminate())
                    return false
            }
            nSent += nCurSend
        }
        return true
    }

    /**
     * Starts a read, waits up to 2000 ms for onCharacteristicRead, then returns the
     * characteristic's value. Returns null on timeout. Unlike the write wait, it does not check
     * connected or terminateObj.
     */
    private fun readCharacteristic(characteristic: BluetoothGattCharacteristic): ByteArray? {
        bChReadPending = true
        readCharacteristic(btSyncObject, characteristic)
        val tick0 = System.currentTimeMillis()
        while (bChReadPending) {
            Thread.sleep(2)
            if (System.currentTimeMillis() - tick0 > 2000)
                return null
        }
        return characteristic.value
    }

    /**
     * result is the outcome of executeCommand and response is the reply status. num is param1 read
     * as a number, or 0 when that field is empty.
     */
    class GetSampleNumRes {
        var result: Boolean = false
        var response: eResponse? = null
        var num: Int = 0
    }

    /**
     * sampleBuff is param1 decoded from Base64, and sampleId is param2, which process stores and
     * sends with the next request of the same kind.
     */
    class GetSampleRes {
        var result: Boolean = false
        var response: eResponse? = null
        var sampleBuff: ByteArray? = null
        var sampleId: Int = 0
    }

    /**
     * One setParam pair: indx is the parameter number sent to the device and value its setting.
     */
    private data class Param(val indx: Int, val value: Int)
    /**
     * Pairs a device tick count with the phone time read just after it arrived, so the parse
     * functions can turn record ticks into wall-clock times.
     */
    class TimeSyncInfo {
        var tickCtr: Int = 0
        var calendar: Calendar? = null
    }

    /**
     * Per-kind ids that the next count and fetch requests start from. They are saved as JSON in
     * the hardware history table and reloaded on the next run.
     */
    data class HardwareHistory(
            var poxSampleId: Int = 0,
            var actvtSampleId: Int = 0,
            var tmprSampleId: Int = 0,
            var eventSampleId: Int = 0)

    // Keeps the upper byte (reset counter) and decrements the lower 24 bits
    fun prevSampleId(sampleId: Int): Int {
        /**
         * Examples: 0x01000005 gives 0x01000004, and 0x03000000 gives 0x03FFFFFF, because the
         * borrow out of the lower 24 bits is masked off instead of reaching the upper byte. 0
         * gives 0x00FFFFFF, which is why process skips the call for 0.
         */
        val resetCtr = sampleId and 0xff000000.toInt()
        /**
         * The final and with 0xffffffff.toInt(), which is -1, leaves the value unchanged.
         */
        return resetCtr + (((sampleId - 1) and 0x00ffffff) and 0xffffffff.toInt())
    }

    /**
     * Before version 1 the count command carries no id. From version 1 on, the stored sampleId is
     * appended after a comma. An empty param1 yields 0.
     */
    fun getPoxSampleNum(version: Long, sampleId: Long, terminateObj: TerminateObj): GetSampleNumRes {
        val res = GetSampleNumRes()
        if (version < 1) {
            val ci = CommandInfo("getPoxSampleNum")
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.num = CommandInfo.parseDec(ci.param1, 0)
        } else {
            val ci = CommandInfo("getPoxSampleIdNum," + sampleId)
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.num = CommandInfo.parseDec(ci.param1, 0)
        }
        return res
    }

    /**
     * Same version scheme as getPoxSampleNum, applied to activity records.
     */
    fun getActvtSampleNum(version: Long, sampleId: Long, terminateObj: TerminateObj): GetSampleNumRes {
        val res = GetSampleNumRes()
        if (version < 1) {
            val ci = CommandInfo("getActvtSampleNum")
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.num = CommandInfo.parseDec(ci.param1, 0)
        } else {
            val ci = CommandInfo("getActvtSampleIdNum," + sampleId)
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.num = CommandInfo.parseDec(ci.param1, 0)
        }
        return res
    }

    /**
     * Temperature counts need version 1. Lower versions give 0 without sending anything.
     */
    fun getTmprSampleNum(version: Long, sampleId: Long, terminateObj: TerminateObj): GetSampleNumRes {
        val res = GetSampleNumRes()
        if (version < 1) {
            res.result = true
            res.response = eResponse.RSP_OK
        } else {
            // From version 1 on, the count is requested from the stored temperature id.
            val ci = CommandInfo("getTmprSampleIdNum," + sampleId)
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.num = CommandInfo.parseDec(ci.param1, 0)
        }
        return res
    }

    /**
     * Events need version 3. Earlier versions give 0 without sending anything.
     */
    fun getEventNum(version: Long, sampleId: Long, terminateObj: TerminateObj): GetSampleNumRes {
        val res = GetSampleNumRes()
        if (version < 3) {
            res.result = true
            res.response = eResponse.RSP_OK
        } else {
            val ci = CommandInfo("getEventIdNum," + sampleId)
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.num = CommandInfo.parseDec(ci.param1, 0)
        }
        return res
    }

    /**
     * Picks one of three request forms by version. Version 2 and up uses the plural Samples
     * command and version 1 the single SampleId command; both send the stored id and read the next
     * id from param2. Version 0 uses the form without an id, and sampleId is always 0. A negative
     * version sends nothing and leaves result false and response null.
     */
    fun getPoxSamples(version: Long, sampleId: Long, terminateObj: TerminateObj): GetSampleRes {
        val res = GetSampleRes()
        if (version >= 2) {
            val ci = CommandInfo("getPoxSamplesId," + sampleId)
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.sampleBuff = CommandInfo.parseBin(ci.param1)
            res.sampleId = CommandInfo.parseDec(ci.param2, 0)
        } else if (version >= 1) {
            val ci = CommandInfo("getPoxSampleId," + sampleId)
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.sampleBuff = CommandInfo.parseBin(ci.param1)
            res.sampleId = CommandInfo.parseDec(ci.param2, 0)
        } else if (version >= 0) {
            val ci = CommandInfo("getPoxSample")
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.sampleBuff = CommandInfo.parseBin(ci.param1)
            res.sampleId = 0
        }

        return res
    }

    /**
     * Same version scheme as getPoxSamples, applied to activity records.
     */
    fun getActvtSamples(version: Long, sampleId: Long, terminateObj: TerminateObj): GetSampleRes {
        val res = GetSampleRes()
        if (version >= 2) {
            val ci = CommandInfo("getActvtSamplesId," + sampleId)
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.sampleBuff = CommandInfo.parseBin(ci.param1)
            res.sampleId = CommandInfo.parseDec(ci.param2, 0)
        } else if (version >= 1) {
            val ci = CommandInfo("getActvtSampleId," + sampleId)
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.sampleBuff = CommandInfo.parseBin(ci.param1)
            res.sampleId = CommandInfo.parseDec(ci.param2, 0)
        } else if (version >= 0) {
            val ci = CommandInfo("getActvtSample")
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.sampleBuff = CommandInfo.parseBin(ci.param1)
            res.sampleId = 0
        }
        return res
    }

    /**
     * Below version 2 nothing is sent and result stays false, which ends the temperature loop in
     * process at its first request.
     */
    fun getTmprSamples(version: Long, sampleId: Long, terminateObj: TerminateObj): GetSampleRes {
        val res = GetSampleRes()
        if (version >= 2) {
            val ci = CommandInfo("getTmprSamplesId," + sampleId)
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.sampleBuff = CommandInfo.parseBin(ci.param1)
            res.sampleId = CommandInfo.parseDec(ci.param2, 0)
        } else {
            res.result = false
        }
        return res
    }

    /**
     * Uses the same version-3 threshold as getEventNum. Below it, nothing is sent and result stays
     * false.
     */
    fun getEvents(version: Long, sampleId: Long, terminateObj: TerminateObj): GetSampleRes {
        val res = GetSampleRes()
        if (version >= 3) {
            val ci = CommandInfo("getEventsId," + sampleId)
            res.result = executeCommand(ci, terminateObj)
            res.response = ci.response
            res.sampleBuff = CommandInfo.parseBin(ci.param1)
            res.sampleId = CommandInfo.parseDec(ci.param2, 0)
        } else {
            res.result = false
        }
        return res
    }

    /**
     * Runs one session for deviceAddr: setup, then one or more polling passes, then saving the
     * history and calling endProcess(true). With singleProc it stops after the first completed
     * pass. Otherwise it calls endProcess(false) and waits gbrafePollPeriod seconds between
     * passes. Returns at once if the address is not in linkList.
     */
    override fun process(app: BppsApp, deviceAddr: String, terminateObj: TerminateObj, singleProc: Boolean) {

        val device = app.linkList[deviceAddr] ?: return

        waitTerminate(2000, terminateObj)
        beginProcess(app, deviceAddr, terminateObj)

        var hardwareHistory: HardwareHistory? = null
        var dbHardwareHistory: HardwareHistoryDb.HardwareHistory? = null
        val gsbHandle: Any? = null


        Log.d("BPPSL", "GBrafe sampleId=" + gsbHandle)

        // Stays Failed unless a pass reaches its end. Written to device.persist.lastResult on
        // exit.
        var lastRes = DeviceProcResult.Failed

        val timeSyncInfo = TimeSyncInfo()
        // Stays 0 if getVersion never answers ok. It picks the command forms in the count and
        // fetch helpers.
        var version = 0

        var cmdInfo: CommandInfo

        val db = app.gbrafeDb

        // Setup runs only while connected and with a database. A failed step before the history is
        // built leaves hardwareHistory null, which skips the polling loop. The later steps only
        // decide whether status becomes Processing.
        if (connected && db != null) {
            // Commands go out on the first characteristic and replies return on the second, both
            // in the same service. Subscribing to notifications on the second one is what feeds
            // onCharacteristicChanged.
            val trSrvId = UUID.fromString("461DECED-FD3D-4f93-B797-5CE425F86E1D")
            val trCharId = UUID.fromString("461D0001-FD3D-4f93-B797-5CE425F86E1D")
            mTrChar = findCharacteristic(trSrvId, trCharId)

            val rcSrvId = UUID.fromString("461DECED-FD3D-4f93-B797-5CE425F86E1D")
            val rcCharId = UUID.fromString("461D0002-FD3D-4f93-B797-5CE425F86E1D")
            mRcChar = findCharacteristic(rcSrvId, rcCharId)

            if (mTrChar != null && mRcChar != null) {
                val btSyncObj = app.btSyncObj
                val resSubscribe = subscribeNotification(btSyncObj, mRcChar!!)
                if (resSubscribe) {

                    // A stored JSON history is reused as it is. Otherwise the starting ids are
                    // read from the device.
                    dbHardwareHistory = getHardwareHistoryDb(app, deviceAddr, "")
                    if (dbHardwareHistory.jsonData != "")
                        hardwareHistory = Gson().fromJson(dbHardwareHistory.jsonData, HardwareHistory::class.java)
                    else {
                        // Pox and activity ids need an ok reply. Temperature and event ids only
                        // need the command to complete; a reply other than ok leaves them at 0.
                        // Any failed step leaves hardwareHistory null.
                        cmdInfo = CommandInfo("getNextPoxId")
                        if (executeCommand(cmdInfo, terminateObj))
                            if (cmdInfo.response == eResponse.RSP_OK) {
                                var poxSampleId = CommandInfo.parseDec(cmdInfo.param1, 0)
                                // Each start is one before the id the device reports as next. 0 is
                                // kept as 0, because prevSampleId(0) would give 0x00FFFFFF.
                                if (poxSampleId != 0)
                                    poxSampleId = prevSampleId(poxSampleId)

                                cmdInfo = CommandInfo("getNextActvtId")
                                if (executeCommand(cmdInfo, terminateObj))
                                    if (cmdInfo.response == eResponse.RSP_OK) {
                                        var actvtSampleId = CommandInfo.parseDec(cmdInfo.param1, 0)
                                        if (actvtSampleId != 0)
                                            actvtSampleId = prevSampleId(actvtSampleId)

                                        cmdInfo = CommandInfo("getNextTmprId")
                                        if (executeCommand(cmdInfo, terminateObj)) {
                                            var tmprSampleId = 0
                                            if (cmdInfo.response == eResponse.RSP_OK) {
                                                tmprSampleId = CommandInfo.parseDec(cmdInfo.param1, 0)
                                                if (tmprSampleId != 0)
                                                    tmprSampleId = prevSampleId(tmprSampleId)
                                            }

                                            cmdInfo = CommandInfo("getNextEventId")
                                            if (executeCommand(cmdInfo, terminateObj)) {
                                                var eventSampleId = 0
                                                if (cmdInfo.response == eResponse.RSP_OK) {
                                                    eventSampleId = CommandInfo.parseDec(cmdInfo.param1, 0)
                                                    if (eventSampleId != 0)
                                                        eventSampleId = prevSampleId(eventSampleId)
                                                }
                                                Log.d("BPPSE", "eventSampleId=$eventSampleId")
                                                hardwareHistory = HardwareHistory(poxSampleId, actvtSampleId, tmprSampleId, eventSampleId)
                                            }
                                        }
                                    }
                            }
                    }

                    if (hardwareHistory != null) {
                        cmdInfo = CommandInfo("getVersion")
                        // getVersion must answer ok before the time stamp is read. Otherwise
                        // version stays 0 and status is not set here.
                        if (executeCommand(cmdInfo, terminateObj) && cmdInfo.response == eResponse.RSP_OK) {
                            version = CommandInfo.parseDec(cmdInfo.param1, 0)

                            cmdInfo = CommandInfo("getTimeStamp")
                            if (executeCommand(cmdInfo, terminateObj)) {
                                if (cmdInfo.response == eResponse.RSP_OK) {
                                    // param1 is the device tick count at this moment, and the
                                    // phone time taken next anchors every record time. A record
                                    // tick 60000 below tickCtr is dated 60 s earlier.
                                    timeSyncInfo.tickCtr = CommandInfo.parseDec(cmdInfo.param1, 0)
                                    timeSyncInfo.calendar = Calendar.getInstance()
                                    // When programming is enabled, status becomes Processing only
                                    // if every setParam and saveNvs completed.
                                    if (app.settings.gbrafeProgramEnable != 0) {
                                        val res = programSettings(app, terminateObj)
                                        if (res)
                                            device.status = DeviceProcStatus.Processing
                                    } else
                                        device.status = DeviceProcStatus.Processing
                                }
                            }
                        }
                    }
                }
            }
        }

        // Passes repeat while a database and a history exist and the status is not Connecting. The
        // setup above only ever sets Processing, and each pass sets it again.
        while (db != null && hardwareHistory != null && device.status != DeviceProcStatus.Connecting) {

            device.status = DeviceProcStatus.Processing
            // Each poll is a pass of its own: one that breaks off ends as Failed.
            lastRes = DeviceProcResult.Failed

            // A battery or wear reply other than ok is skipped, but a command that gets no
            // complete reply ends the loop.
            cmdInfo = CommandInfo("getBatteryLeft")
            if (!executeCommand(cmdInfo, terminateObj))
                break
            if (cmdInfo.response == eResponse.RSP_OK) {
                // An empty param1 gives -1, which clears the current battery value. The battery
                // tick is updated on any ok reply.
                val battery = CommandInfo.parseDec(cmdInfo.param1, -1)
                if (battery == -1)
                    app.curDevicesState.gbrafeBattery = null
                else {
                    app.curDevicesState.gbrafeBattery = battery
                    if (app.locationAcc != null)
                        app.locationAcc!!.pushGbrafeBattery(battery)
                }
                app.curDevicesState.gbrafeBatteryTick = System.currentTimeMillis()
            }

            cmdInfo = CommandInfo("getWearState")
            if (!executeCommand(cmdInfo, terminateObj))
                break
            if (cmdInfo.response == eResponse.RSP_OK) {
                // Only the first decoded byte is used as the wear state.
                val wearState = CommandInfo.parseBin(cmdInfo.param1)
                val wearValue = wearState[0]
                app.curDevicesState.gbrafeWearState = wearValue.toInt()
            }

            // numTotal adds the four counts for the progress figure. A failed count, or one that
            // is not ok, ends the whole loop with the pass Failed.
            var numTotal = 0

            val gsnrPox = getPoxSampleNum(version.toLong(), hardwareHistory.poxSampleId.toLong(), terminateObj)
            if (!gsnrPox.result || gsnrPox.response != eResponse.RSP_OK)
                break
            numTotal += gsnrPox.num

            val gsnrActvt = getActvtSampleNum(version.toLong(), hardwareHistory.actvtSampleId.toLong(), terminateObj)
            if (!gsnrActvt.result || gsnrActvt.response != eResponse.RSP_OK)
                break
            numTotal += gsnrActvt.num

            val gsnrTmpr = getTmprSampleNum(version.toLong(), hardwareHistory.tmprSampleId.toLong(), terminateObj)
            if (!gsnrTmpr.result || gsnrTmpr.response != eResponse.RSP_OK)
                break
            numTotal += gsnrTmpr.num

            Log.d("BPPSE", "eventSampleIdReq=" + hardwareHistory.eventSampleId)
            val gsnrEvents = getEventNum(version.toLong(), hardwareHistory.eventSampleId.toLong(), terminateObj)
            if (!gsnrEvents.result || gsnrEvents.response != eResponse.RSP_OK)
                break
            Log.d("BPPSE", "eventSampleNum=" + gsnrEvents.num)
            numTotal += gsnrEvents.num

            // loadCtr counts decoded records across all kinds. Progress is loadCtr*100/numTotal
            // capped at 100, so with numTotal 40 and 11 records stored it is 27. One request can
            // return several records, so the ratio can pass 100; the cap keeps it at 100.
            var loadCtr = 0

            // Makes up to num fetches, each starting at the id saved from the previous batch.
            // Termination, a failed or non-ok fetch, or a batch that is not a whole number of
            // records ends only this kind's loop, and the pass goes on to the next kind.
            if (gsnrPox.num > 0) {
                for (i in 0..gsnrPox.num - 1) {
                    if (terminateObj.isTerminate())
                        break
                    val gsr = getPoxSamples(version.toLong(), hardwareHistory.poxSampleId.toLong(), terminateObj)
                    if (!gsr.result || gsr.response != eResponse.RSP_OK)
                        break
                    val smpls = parsePoxSamples(gsr.sampleBuff!!, timeSyncInfo)
                    if (smpls == null)
                        break
                    for (s in smpls) {
                        // Each record is stored with its time in milliseconds and the kind name.
                        // Pox records also go to locationAcc and become the current pulse in
                        // curDevicesState.
                        val item = GBrafeDb.Item(0, s.serialize(), s.second * 1000, GBrafeDb.DataType.POX.toString())
                        db.insert(item)
                        if (app.locationAcc != null)
                            app.locationAcc!!.pushPoxResult(s.hr.toInt(), s.hrConf, s.spo2.toInt(), s.spo2Conf, s.second * 1000)
                        app.curDevicesState.gbrafePulseTick = s.second * 1000
                        app.curDevicesState.gbrafePulse = s.hr.toInt()
                    }
                    // The id advances only after its batch is stored, so a break leaves it at the
                    // last stored batch. That id is saved when the pass ends or the method exits.
                    hardwareHistory.poxSampleId = gsr.sampleId
                    loadCtr += smpls.size
                    device.procProgress = Math.min(loadCtr * 100 / numTotal, 100)
                }
            }

            // Same pattern for activity records, which are only stored.
            if (gsnrActvt.num > 0) {
                for (i in 0..gsnrActvt.num - 1) {
                    if (terminateObj.isTerminate())
                        break
                    val gsr = getActvtSamples(version.toLong(), hardwareHistory.actvtSampleId.toLong(), terminateObj)
                    if (!gsr.result || gsr.response != eResponse.RSP_OK)
                        break
                    val smpls = parseActvtSamples(gsr.sampleBuff!!, timeSyncInfo)
                    if (smpls == null)
                        break
                    for (s in smpls) {
                        val item = GBrafeDb.Item(0, s.serialize(), s.second * 1000, GBrafeDb.DataType.ACTVT.toString())
                        db.insert(item)
                    }
                    hardwareHistory.actvtSampleId = gsr.sampleId
                    loadCtr += smpls.size
                    device.procProgress = Math.min(loadCtr * 100 / numTotal, 100)
                }
            }

            // Same pattern for temperature records.
            if (gsnrTmpr.num > 0) {
                for (i in 0..gsnrTmpr.num - 1) {
                    if (terminateObj.isTerminate())
                        break
                    val gsr = getTmprSamples(version.toLong(), hardwareHistory.tmprSampleId.toLong(), terminateObj)
                    if (!gsr.result || gsr.response != eResponse.RSP_OK)
                        break
                    val smpls = parseTmprSamples(gsr.sampleBuff!!, timeSyncInfo)
                    if (smpls == null)
                        break
                    for (s in smpls) {
                        val item = GBrafeDb.Item(0, s.serialize(), s.second * 1000, GBrafeDb.DataType.TMPR.toString())
                        db.insert(item)
                    }
                    hardwareHistory.tmprSampleId = gsr.sampleId
                    loadCtr += smpls.size
                    device.procProgress = Math.min(loadCtr * 100 / numTotal, 100)
                }
            }

            // Same pattern for events.
            if (gsnrEvents.num > 0) {
                for (i in 0..gsnrEvents.num - 1) {
                    if (terminateObj.isTerminate())
                        break
                    Log.d("BPPSE", "eventSampleIdReq2=" + hardwareHistory.eventSampleId)
                    val gsr = getEvents(version.toLong(), hardwareHistory.eventSampleId.toLong(), terminateObj)
                    if (!gsr.result || gsr.response != eResponse.RSP_OK)
                        break
                    val evns = parseEvents(gsr.sampleBuff!!, timeSyncInfo)
                    if (evns == null)
                        break
                    for (e in evns) {
                        val item = GBrafeDb.Item(0, e.serialize(), e.second * 1000, GBrafeDb.DataType.EVENT.toString())
                        db.insert(item)
                    }
                    Log.d("BPPSE", "eventSampleIdAnsw=" + gsr.sampleId)

                    hardwareHistory.eventSampleId = gsr.sampleId
                    loadCtr += evns.size
                    device.procProgress = Math.min(loadCtr * 100 / numTotal, 100)
                }
            }

            // A termination noticed in any kind's loop ends the session here, with the pass still
            // Failed.
            if (terminateObj.isTerminate())
                break

            // Breaks inside the per-kind loops do not fail the pass; reaching this line marks it
            // Ok.
            lastRes = DeviceProcResult.Ok

            device.persist.lastResult = DeviceProcResult.Ok

            // The history is saved after every pass, so a failure in a later pass keeps these ids.
            if (dbHardwareHistory != null) {
                dbHardwareHistory.jsonData = Gson().toJson(hardwareHistory)
                app.hardwareHistoryDb.update(dbHardwareHistory)
            }

            if (singleProc)
                break
            // Between passes endProcess(false) runs, then waitTerminate waits for the poll period,
            // given in seconds.
            endProcess(false, app, deviceAddr, terminateObj)

            waitTerminate(app.settings.gbrafePollPeriod.toLong() * 1000, terminateObj)

            if (terminateObj.isTerminate())
                break
        }

        // Written on every exit. It is Ok after a completed pass when singleProc or a termination
        // during the wait ended the loop, and Failed after any other break or when no pass ran.
        device.persist.lastResult = lastRes
        if ((dbHardwareHistory != null) && (hardwareHistory != null)) {
            dbHardwareHistory.jsonData = Gson().toJson(hardwareHistory)
            app.hardwareHistoryDb.update(dbHardwareHistory)
        }

        mRcChar = null
        mTrChar = null
        endProcess(true, app, deviceAddr, terminateObj)
        return
    }

    /**
     * Sends the 13 settings in index order as setParam,index,value, then saveNvs. flags packs five
     * switches into bits 0 to 4: with gbrafeAutoMeasureEnable and gbrafeAutoMeasureSpO2Enable
     * non-zero and the rest 0, it is 0x1 + 0x2 = 3. The loop stops at the first command without a
     * complete reply. Reply status is not checked, so an error reply still counts as done.
     */
    protected fun programSettings(app: BppsApp, terminateObj: TerminateObj): Boolean {
        var resCmd = true
        val params = ArrayList<Param>()
        var flags = 0

        flags += if (app.settings.gbrafeAutoMeasureEnable == 0) 0 else 0x1
        flags += if (app.settings.gbrafeAutoMeasureSpO2Enable == 0) 0 else 0x2
        flags += if (app.settings.gbrafeAutoMeasureActivityEnable == 0) 0 else 0x4
        flags += if (app.settings.gbrafeAutoMeasureTemperatureEnable == 0) 0 else 0x8
        flags += if (app.settings.gbrafeAutoMeasureContinuous == 0) 0 else 0x10

        params.add(Param(0, app.settings.gbrafeAutoMeasurePauseSuccess))
        params.add(Param(1, app.settings.gbrafeAutoMeasurePauseFailed))
        params.add(Param(2, app.settings.gbrafeAutoMeasureDuration))
        params.add(Param(3, flags))
        params.add(Param(4, app.settings.gbrafeAutoMeasureHrConfThresh))
        params.add(Param(5, app.settings.gbrafeAutoMeasureSpo2ConfThresh))
        params.add(Param(6, app.settings.gbrafeAutoMeasureActivityPeriod))
        params.add(Param(7, app.settings.gbrafeAutoMeasureTemperaturePeriod))
        params.add(Param(8, app.settings.gbrafeContinuosRemovedPause))

        params.add(Param(9, app.settings.gbrafeHitThreshold))
        params.add(Param(10, app.settings.gbrafeHitDuration))
        params.add(Param(11, app.settings.gbrafeFreefallThreshold))
        params.add(Param(12, app.settings.gbrafeFreefallDuration))

        for (param in params) {
            val ci = CommandInfo("setParam," + param.indx + "," + param.value)
            resCmd = executeCommand(ci, terminateObj)
            if (!resCmd)
                break
        }

        // saveNvs is sent only if every setParam completed. The return value is the outcome of the
        // last command sent.
        if (resCmd) {
            val ci = CommandInfo("saveNvs")
            resCmd = executeCommand(ci, terminateObj)
        }
        return resCmd
    }

    /**
     * Each 11-byte record holds: bytes 0-1 hr in tenths, little-endian; 2 hrConf; 3-4 spo2 in
     * tenths; 5 spo2Conf; 6 flag and state bits; 7-10 tick, little-endian. An empty buffer, or a
     * size that is not a multiple of 11, gives null.
     */
    private fun parsePoxSamples(buff: ByteArray, timeSyncInfo: TimeSyncInfo): ArrayList<PoxSample>? {
        val sampleSize = 11
        if ((buff.size % sampleSize != 0) or (buff.size == 0))
            return null

        val res = ArrayList<PoxSample>()
        val samples = buff.size / sampleSize
        for (i in 0..samples - 1) {
            val sample = PoxSample()
            // Example: bytes 0x2C then 0x03 give 0x032C = 812, so hr is 81.2.
            sample.hr = ((uint8t(buff[i * sampleSize + 1]).toInt() shl 8) + uint8t(buff[i * sampleSize + 0])) / 10.0f
            sample.hrConf = uint8t(buff[i * sampleSize + 2]).toInt()
            sample.spo2 = ((uint8t(buff[i * sampleSize + 4]).toInt() shl 8) + uint8t(buff[i * sampleSize + 3])) / 10.0f
            sample.spo2Conf = uint8t(buff[i * sampleSize + 5]).toInt()
            // In byte 6, bits 0 to 3 are the four flags, bits 4-5 spo2State and bits 6-7 scdState.
            // Masking with 3 after the shift drops the sign extension of the signed byte.
            sample.flgSpo2Low = buff[i * sampleSize + 6].toInt() and 1 != 0
            sample.flgSpO2Motion = buff[i * sampleSize + 6].toInt() and 2 != 0
            sample.flgSpO2LowPi = buff[i * sampleSize + 6].toInt() and 4 != 0
            sample.flgSpO2UnreliableR = buff[i * sampleSize + 6].toInt() and 8 != 0
            sample.spo2State = buff[i * sampleSize + 6].toInt() shr 4 and 3
            sample.scdState = buff[i * sampleSize + 6].toInt() shr 6 and 3

            // The four tick bytes combine little-endian into an Int. A top byte of 0x80 or more
            // makes it negative, and the Int subtraction below still handles that.
            val curTickCtr = (uint8t(buff[i * sampleSize + 7]) +
                    (uint8t(buff[i * sampleSize + 8]).toInt() shl 8) +
                    (uint8t(buff[i * sampleSize + 9]).toInt() shl 16) +
                    (uint8t(buff[i * sampleSize + 10]).toInt() shl 24))

            // The tick difference is added to the sync time as milliseconds. It is computed in Int
            // before widening, so it stays correct across a counter wrap while the gap is under
            // 2^31 ms. The result is then cut to whole seconds.
            val timeMillis = timeSyncInfo.calendar!!.timeInMillis + (curTickCtr - timeSyncInfo.tickCtr).toLong()
            sample.second = timeMillis / 1000
            res.add(sample)
        }
        return res
    }

    /**
     * Each 8-byte record is a little-endian float followed by the 4-byte tick. An empty buffer, or
     * a size that is not a multiple of 8, gives null.
     */
    private fun parseActvtSamples(buff: ByteArray, timeSyncInfo: TimeSyncInfo): ArrayList<ActvtSample>? {
        val sampleSize = 8
        if ((buff.size % sampleSize != 0) or (buff.size == 0))
            return null

        val res = ArrayList<ActvtSample>()
        val samples = buff.size / sampleSize
        for (i in 0..samples - 1) {
            // wrap with an offset sets the position to the record start, so getFloat reads only
            // bytes 0-3 of this record.
            val bb = ByteBuffer.wrap(buff, i * sampleSize, sampleSize)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            val sample = ActvtSample()
            sample.activity = bb.float

            val curTickCtr = (uint8t(buff[i * sampleSize + 4]) +
                    (uint8t(buff[i * sampleSize + 5]).toInt() shl 8) +
                    (uint8t(buff[i * sampleSize + 6]).toInt() shl 16) +
                    (uint8t(buff[i * sampleSize + 7]).toInt() shl 24))

            val timeMillis = timeSyncInfo.calendar!!.timeInMillis + (curTickCtr - timeSyncInfo.tickCtr).toLong()
            sample.second = timeMillis / 1000
            res.add(sample)
        }
        return res
    }

    /**
     * Same record layout as activity, with the float read as the temperature.
     */
    private fun parseTmprSamples(buff: ByteArray, timeSyncInfo: TimeSyncInfo): ArrayList<TmprSample>? {
        val sampleSize = 8
        if ((buff.size % sampleSize != 0) or (buff.size == 0))
            return null

        val res = ArrayList<TmprSample>()
        val samples = buff.size / sampleSize
        for (i in 0..samples - 1) {
            val bb = ByteBuffer.wrap(buff, i * sampleSize, sampleSize)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            val sample = TmprSample()
            sample.temperature = bb.float
            val curTickCtr = (uint8t(buff[i * sampleSize + 4]) +
                    (uint8t(buff[i * sampleSize + 5]).toInt() shl 8) +
                    (uint8t(buff[i * sampleSize + 6]).toInt() shl 16) +
                    (uint8t(buff[i * sampleSize + 7]).toInt() shl 24))

            val timeMillis = timeSyncInfo.calendar!!.timeInMillis + (curTickCtr - timeSyncInfo.tickCtr).toLong()
            sample.second = timeMillis / 1000
            res.add(sample)
        }
        return res
    }

    /**
     * Each 5-byte record is an event id byte followed by the little-endian tick. An empty buffer,
     * or a size that is not a multiple of 5, gives null.
     */
    private fun parseEvents(buff: ByteArray, timeSyncInfo: TimeSyncInfo): ArrayList<Event>? {
        val sampleSize = 5
        if ((buff.size % sampleSize != 0) or (buff.size == 0))
            return null

        val res = ArrayList<Event>()
        val samples = buff.size / sampleSize
        for (i in 0..samples - 1) {
            val event = Event()

            // The id byte is kept signed, as read.
            event.eventId = buff[i * sampleSize + 0]

            val curTickCtr = (uint8t(buff[i * sampleSize + 1]) +
                    (uint8t(buff[i * sampleSize + 2]).toInt() shl 8) +
                    (uint8t(buff[i * sampleSize + 3]).toInt() shl 16) +
                    (uint8t(buff[i * sampleSize + 4]).toInt() shl 24))
            val timeMillis = timeSyncInfo.calendar!!.timeInMillis + (curTickCtr - timeSyncInfo.tickCtr).toLong()
            event.second = timeMillis / 1000
            res.add(event)
        }
        return res
    }

    class ActvtSample {
        var second: Long = 0
        var activity: Float = 0f

        fun serialize(): ByteArray {
            // The stored form is big-endian (ByteBuffer's default): a float, then the long second,
            // in the same 56-byte size PoxSample uses. The last 44 bytes stay zero, and
            // deserialize reads only the first 12.
            val bb = ByteBuffer.allocate(Float.SIZE_BYTES + Long.SIZE_BYTES + 11 * Int.SIZE_BYTES)
            bb.putFloat(activity)
            bb.putLong(second)
            return bb.array()
        }

        companion object {
            fun deserialize(buff: ByteArray): ActvtSample {
                val res = ActvtSample()
                val bb = ByteBuffer.wrap(buff)
                res.activity = bb.float
                res.second = bb.long
                return res
            }
        }
    }

    /**
     * Same stored layout as ActvtSample, with temperature in place of activity.
     */
    class TmprSample {
        var second: Long = 0
        var temperature: Float = 0f

        fun serialize(): ByteArray {
            val bb = ByteBuffer.allocate(Float.SIZE_BYTES + Long.SIZE_BYTES + 11 * Int.SIZE_BYTES)
            bb.putFloat(temperature)
            bb.putLong(second)
            return bb.array()
        }

        companion object {
            fun deserialize(buff: ByteArray): TmprSample {
                val res = TmprSample()
                val bb = ByteBuffer.wrap(buff)
                res.temperature = bb.float
                res.second = bb.long
                return res
            }
        }
    }

    class Event {
        var second: Long = 0
        var eventId: Byte = 0

        fun serialize(): ByteArray {
            // Stored as 12 big-endian bytes: the id widened to Int with its sign, then second.
            // deserialize narrows the Int back to the same byte.
            val bb = ByteBuffer.allocate(Long.SIZE_BYTES + Int.SIZE_BYTES)
            bb.putInt(eventId.toInt())
            bb.putLong(second)
            return bb.array()
        }

        companion object {
            fun deserialize(buff: ByteArray): Event {
                val event = Event()
                val bb = ByteBuffer.wrap(buff)
                event.eventId = bb.int.toByte()
                event.second = bb.long
                return event
            }
        }
    }

    /**
     * Holds the fields that parsePoxSamples decodes from one 11-byte device record. second is the
     * record time in seconds since the epoch.
     */
    class PoxSample {
        var hr: Float = 0f
        var hrConf: Int = 0
        var spo2: Float = 0f
        var spo2Conf: Int = 0
        var flgSpo2Low: Boolean = false
        var flgSpO2Motion: Boolean = false
        var flgSpO2LowPi: Boolean = false
        var flgSpO2UnreliableR: Boolean = false
        var spo2State: Int = 0
        var scdState: Int = 0
        var second: Long = 0

        fun serialize(): ByteArray {
            // Writes 48 big-endian bytes into a 56-byte buffer, so the last 8 stay zero. Order:
            // hr, hrConf, spo2, spo2Conf, the four flags as 0 or 1 Ints, scdState, spo2State,
            // second. scdState comes before spo2State, and deserialize reads them in the same
            // order.
            val bb = ByteBuffer.allocate(Float.SIZE_BYTES + Long.SIZE_BYTES + 11 * Int.SIZE_BYTES)
            bb.putFloat(hr)
            bb.putInt(hrConf)
            bb.putFloat(spo2)
            bb.putInt(spo2Conf)
            bb.putInt(if (flgSpo2Low) 1 else 0)
            bb.putInt(if (flgSpO2Motion) 1 else 0)
            bb.putInt(if (flgSpO2LowPi) 1 else 0)
            bb.putInt(if (flgSpO2UnreliableR) 1 else 0)
            bb.putInt(scdState)
            bb.putInt(spo2State)
            bb.putLong(second)
            return bb.array()
        }

        companion object {
            /**
             * Reads the layout serialize writes. Any flag Int other than 0 reads back as true.
             */
            fun deserialize(buff: ByteArray): PoxSample {
                val res = PoxSample()
                val bb = ByteBuffer.wrap(buff)
                res.hr = bb.float
                res.hrConf = bb.int
                res.spo2 = bb.float
                res.spo2Conf = bb.int
                res.flgSpo2Low = bb.int != 0
                res.flgSpO2Motion = bb.int != 0
                res.flgSpO2LowPi = bb.int != 0
                res.flgSpO2UnreliableR = bb.int != 0
                res.scdState = bb.int
                res.spo2State = bb.int
                res.second = bb.long
                return res
            }
        }
    }
}
