/*
 * Runs one session with a Bluetooth LE device that answers text commands and streams stored event
 * records. Commands go out over the write characteristic trChar in chunks of up to 20 bytes.
 * Replies arrive as numbered notifications on rcChar, and onCharacteristicChanged copies their
 * bytes into the rcQueue ring buffer, flagging each byte as text or binary;
 * getCommandResponseTimeout drains that ring into one text reply or one fixed-size binary record.
 * process finds and subscribes to the characteristics, pins the device clock to local time,
 * optionally programs settings, then repeatedly downloads events from the stored eventIdReq,
 * inserts them into contarchDb and saves HardwareHistory as JSON. numeratedReceive and
 * receiveProgress are the state shared between the notification path and the reading loops.
 */
package com.dormevio.bpps

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

import com.google.gson.Gson
import com.dormevio.bpps.BppsApp.Companion.uint8t

import java.util.UUID
import kotlin.math.abs
import kotlin.math.min

class ContArchProcessor: DeviceProcessor() {

    /**
     * Decodes the notification stream byte by byte: checks the packet sequence, and runs
     * incremental matchers that detect the status which switches the rest of the stream to
     * CRC-checked binary. The error flag is sticky: once set, onCharacteristicChanged ignores
     * every packet and getCommandResponseTimeout returns null, and nothing in this class clears
     * it.
     */
    class NumeratedReceiveState {

        /**
         * elbSts and ocbSts are complete 12-byte patterns matched by processElb and processOcb;
         * elbExSts is a 15-byte prefix after which processElbEx reads two parameters.
         */
        val elbSts = byteArrayOf(0x7B, 0x22, 0x73, 0x22, 0x3A, 0x20, 0x22, 0x65, 0x6C, 0x62, 0x22, 0x7D)
        val elbExSts = byteArrayOf(0x7B, 0x22, 0x73, 0x22, 0x3A, 0x20, 0x5B, 0x22, 0x65, 0x6C, 0x62, 0x22, 0x2C, 0x20, 0x22)
        val ocbSts = byteArrayOf(0x7B, 0x22, 0x73, 0x22, 0x3A, 0x20, 0x22, 0x6F, 0x63, 0x62, 0x22, 0x7D)
        /**
         * -1 means no packet has been seen yet, so the first packet's index is accepted whatever
         * it is.
         */
        var packCtr = -1
        var error = false
        /**
         * elb and ocb become true on the byte that completes a pattern; while either is true,
         * onCharacteristicChanged treats packet payloads as binary with a trailing CRC byte.
         */
        var elb = false
        var elbCtr = 0
        var elbExCtr = 0
        var ocb = false
        var ocbCtr = 0

        /**
         * Its Process result is compared with the last byte of each binary packet.
         */
        var crc8 = Crc8(7)

        /**
         * Current step of processElbEx, from 0 (matching the prefix) to 4 (waiting for the closing
         * byte).
         */
        var elbExStateCtr = 0
        var elbExParam1: String? = null
        var elbExParam2: String? = null

        private fun resetCounters() {
            elbCtr = 0
            elbExCtr = 0
            ocbCtr = 0
        }

        /**
         * Advances an incremental pattern match by one byte: it returns ctr + 1 when value equals
         * sts[ctr], otherwise 0. For example, with ctr 5 and value equal to sts[5] it returns 6. A
         * mismatching byte is not itself retried as sts[0]. ctr must stay below sts.size, which
         * callers keep by resetting counters after a full match.
         */
        fun processXb(value: Byte, sts: ByteArray, ctr: Int): Int {
            return if (sts[ctr] == value)
                ctr + 1
            else
                0
        }

        /**
         * Returns true only for the byte that completes elbSts; resetCounters then also drops any
         * partial ocb or elbEx match.
         */
        fun processElb(value: Byte): Boolean {
            elbCtr = processXb(value, elbSts, elbCtr)
            if (elbCtr == elbSts.size) {
                resetCounters()
                return true
            }
            return false
        }

        // Parses the extended status {"s": ["elb", "<param1>", "<param2>"}
        fun processElbEx(value: Byte): Boolean {
            // State 0 matches the prefix; 1 collects param1 until a 0x22 byte; 2 skips to the next
            // 0x22; 3 collects param2 until 0x22; 4 waits for 0x7D and then reports completion.
            // Each byte maps to one Char.
            when (elbExStateCtr) {
                0 -> {
                    elbExCtr = processXb(value, elbExSts, elbExCtr)
                    if (elbExCtr == elbExSts.size) {
                        elbExStateCtr++
                        elbExParam1 = ""
                        elbExParam2 = ""
                    }
                }

                1 -> {
                    if (value == 0x22.toByte()) {
                        elbExStateCtr++
                    } else {
                        elbExParam1 += value.toInt().toChar()
                    }
                }

                2 -> {
                    if (value == 0x22.toByte()) {
                        elbExStateCtr++
                    }
                }

                3 -> {
                    if (value == 0x22.toByte()) {
                        elbExStateCtr++
                    } else {
                        elbExParam2 += value.toInt().toChar()
                    }
                }

                4 -> {
                    if (value == 0x7D.toByte()) {
                        // Returns to prefix matching, so a later status of the same form is parsed
                        // afresh.
                        elbExStateCtr = 0
                        resetCounters()
                        return true
                    }
                }
            }
            return false
        }

        fun processOcb(value: Byte): Boolean {
            ocbCtr = processXb(value, ocbSts, ocbCtr)
            if (ocbCtr == ocbSts.size) {
                resetCounters()
                return true
            }
            return false
        }
    }

    /**
     * Progress of one event download, filled in by startDataReceive and onCharacteristicChanged
     * and read by process to compute the progress percentage. Updates to several fields at once
     * are made under syncObj.
     */
    class DataReceiveProgress {
        val syncObj = Object()
        var preparation = false
        var started = false
        var receiveCtr = 0
        var receiveAmount = 0
        var eventIdStart = 0L

        /**
         * Starts idle: not preparing, not started, receiveAmount 1.
         */
        init {
            onStopReceive()
        }

        fun onStopReceive() {
            synchronized(syncObj) {
                preparation = false
                started = false
                receiveCtr = 0
                receiveAmount = 1
            }
        }

        fun onStartPreparation() {
            synchronized(syncObj) {
                preparation = true
                started = false
                receiveCtr = 0
                receiveAmount = 0
            }
        }
    }

    private var trChar: BluetoothGattCharacteristic? = null
    /**
     * Set by sendCommand before each chunk write and cleared in onCharacteristicWrite; sendCommand
     * waits on it to pace its chunks.
     */
    private var trWritePending: Boolean = false
    private var rcChar: BluetoothGattCharacteristic? = null

    private var numeratedReceive = NumeratedReceiveState()

    /**
     * Each packet carries a hexadecimal digit as its first byte, giving a sequence index from 0 to
     * F; the payload follows. In text mode each payload byte is queued as text and fed to the
     * status matchers. Once a matcher completes, the remaining bytes of that packet and all later
     * packets are binary, each ending with a CRC byte. A packet whose CRC fails but which starts
     * with an accepted status switches the stream back to text.
     */
    override fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        if (characteristic == rcChar) {
            val buff = characteristic.value
            if (!numeratedReceive.error) {
                // A first byte that is not a hexadecimal digit makes toInt(16) throw
                // NumberFormatException.
                val idx = buff[0].toInt().toChar() + ""

                if (numeratedReceive.packCtr == -1)
                    numeratedReceive.packCtr = idx.toInt(16)
                if (numeratedReceive.packCtr == idx.toInt(16)) {
                    // Next expected index: for example, a packet with index 'F' (15) must be
                    // followed by one with index '0'.
                    numeratedReceive.packCtr = (numeratedReceive.packCtr + 1) % 16
                    var n = 1
                    while (n < buff.size) {
                        if (numeratedReceive.ocb || numeratedReceive.elb) {
                            // A binary packet needs at least two payload bytes plus the CRC byte
                            // after position n.
                            if (buff.size - n >= 3) {
                                Log.d("BUFF1","crc check")
                                // The computed CRC is compared with the last byte of the packet;
                                // that last byte is never queued.
                                val crc = numeratedReceive.crc8.Process(buff, n, buff.size - 1)
                                if (crc == buff[buff.size - 1]) {
                                    Log.d("BUFF1","crc ok")
                                    // From n: bytes before it were text queued above.
                                    var i = n
                                    // Copies the payload, excluding the CRC byte, flagged as
                                    // binary; break ends the packet because it is fully consumed.
                                    while (i < buff.size - 1) {
                                        rcQueue[rcWrPtr] = buff[i]
                                        rcQueueTypeBin[rcWrPtr] = true
                                        rcWrPtr = (rcWrPtr + 1) % rcQueue.size
                                        i++
                                    }
                                    break
                                } else {
                                    // A CRC mismatch is accepted as the end of the binary section
                                    // when the payload from n starts with breakSts, or with eleSts
                                    // while elb is set, or with the local ocbSts pattern while ocb
                                    // is set. Any other payload sets the sticky error.
                                    Log.d("BUFF1","crc error!")
                                    var stsEleElb = true
                                    var stsBreak = true

                                    if (numeratedReceive.elb || numeratedReceive.ocb) {
                                        val breakSts = byteArrayOf(0x7B, 0x22, 0x73, 0x22, 0x3A, 0x20, 0x22, 0x62, 0x72, 0x65, 0x61, 0x6B, 0x22, 0x7D)
                                        var k = 0
                                        while (k <= breakSts.size - 1) {
                                            if (breakSts[k] != buff[n + k]) {
                                                stsBreak = false
                                                break
                                            }
                                            k++
                                        }
                                    }
                                    if (numeratedReceive.elb) {
                                        val eleSts = byteArrayOf(0x7B, 0x22, 0x73, 0x22, 0x3A, 0x20, 0x22, 0x65, 0x6C, 0x65, 0x22, 0x7D)
                                        var k = 0
                                        while (k <= eleSts.size - 1) {
                                            if (eleSts[k] != buff[n + k]) {
                                                stsEleElb = false
                                                break
                                            }
                                            k++
                                        }
                                    }
                                    if (numeratedReceive.ocb) {
                                        val ocbSts = byteArrayOf(0x7B, 0x22, 0x73, 0x22, 0x3A, 0x20, 0x22, 0x6F, 0x63, 0x65, 0x22, 0x7D)
                                        var k = 0
                                        while (k <= ocbSts.size - 1) {
                                            if (ocbSts[k] != buff[n + k]) {
                                                stsEleElb = false
                                                break
                                            }
                                            k++
                                        }
                                    }
                                    if (!stsEleElb && !stsBreak) {
                                        Log.d("BUFF1","Receive error: crc & state!finished")
                                        numeratedReceive.error = true
                                        break
                                    } else {
                                        numeratedReceive.elb = false
                                        numeratedReceive.ocb = false
                                        Log.d("BUFF1","binary finished")
                                    }
                                }
                                // Restarts at the first payload byte with elb and ocb cleared, so
                                // the same packet is processed again in text mode and its status
                                // reaches getCommandResponseTimeout as a text reply.
                                n = 1
                            } else {
                                numeratedReceive.error = true
                                Log.d("BUFF1","Receive error: buff small")
                                break
                            }
                        } else {
                            // The byte is queued before the matchers run, so the status that
                            // switches to binary mode is itself delivered as text.
                            rcQueue[rcWrPtr] = buff[n]
                            rcQueueTypeBin[rcWrPtr] = false
                            rcWrPtr = (rcWrPtr + 1) % rcQueue.size
                            // The flags take the matcher results on every byte; only a completing
                            // byte makes them true, and after that the binary branch runs for the
                            // rest of the packet.
                            numeratedReceive.elb = numeratedReceive.processElb(buff[n])
                            numeratedReceive.ocb = numeratedReceive.processOcb(buff[n])
                            val elbEx = numeratedReceive.processElbEx(buff[n])
                            if (elbEx) {
                                // Both extended-status parameters must parse as Long; they become
                                // the first event id and the event count that startDataReceive
                                // reads once the matching text reply arrives.
                                val eventIdStart = numeratedReceive.elbExParam1?.toLongOrNull()
                                val amount = numeratedReceive.elbExParam2?.toLongOrNull()
                                if (eventIdStart == null || amount == null) {
                                    Log.d("BUFF1","Receive error: elb params")
                                    numeratedReceive.error = true
                                    break
                                }
                                numeratedReceive.elb = true
                                receiveProgress.eventIdStart = eventIdStart
                                receiveProgress.receiveAmount = amount.toInt()
                            }
                            if (numeratedReceive.elb)
                                Log.d("BUFF1","elb!")
                            n++
                        }
                    }
                } else {
                    // An out-of-sequence packet sets the sticky error and its bytes are dropped.
                    Log.d("BUFF1","Receive error: pack counter!")
                    numeratedReceive.error = true
                }
            }
        }
        super.onCharacteristicChanged(characteristic)
    }

    /**
     * Clears trWritePending only for trChar, which releases sendCommand's wait; the status value
     * is not checked.
     */
    override fun onCharacteristicWrite(
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicWrite(characteristic, status)
        if (characteristic == trChar) {
            trWritePending = false
        }
    }

    /**
     * getCommandResponseTimeout fills exactly one field: string holds the text between '{' and '}'
     * without the braces, and data holds one binary record.
     */
    class CommandResponse {
        var string: String? = null
        var data: ByteArray? = null
    }

    private fun getCommandResponse(
        terminateObj: BppsApp.TerminateObj
    ): CommandResponse? {
        // Uses a fixed 4000 ms timeout.
        return getCommandResponseTimeout(terminateObj, 4000)
    }

    /**
     * Spins on the ring buffer until a complete reply, a sticky error, the timeout, or a
     * disconnect. A '{' byte starts a text reply: for example, the bytes of {"s": "ok"} yield the
     * string "s": "ok". Any other first byte selects a binary record size: 0 to 3 give 16, 4 and 5
     * give 12, and 6 gives 8. Later binary-flagged bytes fill the record until it is complete. A
     * text-flagged byte inside a record abandons the record and is re-examined as a new start.
     */
    private fun getCommandResponseTimeout(
        terminateObj: BppsApp.TerminateObj,
        timeout: Long
    ): CommandResponse? {
        val tick0 = System.currentTimeMillis()
        var started = false
        var string = false
        var systemEvent = false
        var structSize = 0
        var dataCtr = 1
        val res = CommandResponse()
        res.string = null
        res.data = null
        while (connected) {
            if (numeratedReceive.error) {
                Log.d("BUFF1","Receive error")
                return null
            }
            if (System.currentTimeMillis() - tick0 > timeout) {
                Log.d("BUFF1","Receive timeout")
                return null
            }
            // Equal pointers mean the ring is empty; the loop keeps polling without sleeping.
            if (rcRdPtr == rcWrPtr)
                continue
            val curByte = rcQueue[rcRdPtr]
            val curChar = curByte.toInt().toChar()
            val typeBin = rcQueueTypeBin[rcRdPtr]
            rcRdPtr = (rcRdPtr + 1) % rcQueue.size
            if (started) {
                if (string) {
                    if (curChar == '}')
                        return res
                    res.string += curChar
                } else {
                    if (typeBin) {
                        res.data!![dataCtr++] = curByte
                        // For system records (first byte 6), a nonzero byte at index 6 shortens
                        // the record to 7 bytes: structSize drops from 8 to 7, and since dataCtr
                        // is already 7 the record is returned at once. A zero byte there leaves
                        // the full 8 bytes, which SystemEvent.deserialize reads as one extra data
                        // byte.
                        if (systemEvent && dataCtr == 7) {
                            if (curByte != 0.toByte()) {
                                val shrinked = ByteArray(structSize - 1)
                                for (k in 0 until dataCtr)
                                    shrinked[k] = res.data!![k]
                                res.data = shrinked
                                structSize--
                            }
                        }
                        if (dataCtr == structSize)
                            return res
                    } else{
                        Log.d("BUFF1","Bin terminated!")
                        started = false
                    }
                }
            }
            if (!started) {
                if (curChar == '{') {
                    res.string = ""
                    string = true
                    started = true
                } else {
                    structSize = 0
                    systemEvent = false
                    if (curChar.code >= 0 && curChar.code <= 3)
                        structSize = 16
                    if (curChar.code >= 4 && curChar.code <= 5)
                        structSize = 12
                    if (curChar.code == 6) {
                        structSize = 8
                        systemEvent = true
                    }
                    if (structSize == 0) {
                        Log.d("BUFF1","char error: '" + curChar + "' (" + Integer.toHexString(curChar.code) + ")")
                        // An unknown first byte sets the sticky error, so the next loop pass
                        // returns null.
                        numeratedReceive.error = true
                    } else {
                        string = false
                        res.data = ByteArray(structSize)
                        res.data!![0] = curByte
                        started = true
                    }
                }
            }
        }
        Log.d("BUFF1","Receive not connected")
        return null
    }

    /**
     * Sends s in chunks of up to 20 bytes, waiting up to 2000 ms per chunk for the write callback
     * and polling every 2 ms. It returns false on timeout, disconnect or termination. For example,
     * a 45-character command goes out as chunks of 20, 20 and 5. Chunk bounds come from s.length
     * but index s.toByteArray(), so they line up when every character encodes to one byte.
     */
    private fun sendCommand(
        s: String,
        terminateObj: BppsApp.TerminateObj
    ): Boolean {
        var nSent = 0
        while (nSent < s.length) {
            var nCurSend = s.length - nSent
            if (nCurSend > 20) nCurSend = 20
            val buff = ByteArray(nCurSend)
            for (n in 0 until nCurSend)
                buff[n] = s.toByteArray()[nSent + n]
            // Set before the write so that a callback arriving quickly is not overwritten
            // afterwards.
            trWritePending = true
            writeCharacteristic(
                btSyncObject,
                trChar,
                buff
            )
            val tick0 = System.currentTimeMillis()
            while (trWritePending) {
                Thread.sleep(2)
                if (System.currentTimeMillis() - tick0 > 2000) {
                    Log.d("BUFF1","Send failed - timeout!")
                    return false
                }
                if (disconnected)
                {
                    Log.d("BUFF1","Send failed - disconnected!")
                    return false
                }
                if (terminateObj.isTerminate()) {
                    return false
                }
            }
            nSent += nCurSend
        }
        return true
    }

    /**
     * Returns the quoted value after "paramName": " (exactly one space after the colon), up to the
     * next quote. For example, with resp "s": "no_data" and paramName s, searchStr is 6 characters
     * long, pos becomes 6 and the next quote is at 13, so it returns no_data. It returns null when
     * the key is missing, nothing follows it, or no closing quote exists. An array value such as
     * "s": ["elb", ... never matches.
     */
    private fun getResponseVal(
        resp: String?,
        paramName: String
    ): String? {
        if (resp == null)
            return null
        val searchStr = "\"$paramName\": \""
        var pos = resp.indexOf(searchStr)
        if (pos == -1)
            return null
        pos += searchStr.length
        if (pos == resp.length)
            return null
        val nextQuotePos = resp.indexOf("\"", pos)
        var s: String? = null
        if (nextQuotePos != -1)
            s = resp.substring(pos, nextQuotePos)
        return s
    }

    /**
     * Discards replies until one read fails or times out after timeOut ms, or a text reply has s
     * equal to break. It is used before commands so that leftover replies are not taken as the
     * answer.
     */
    private fun purgeRx(terminateObj: BppsApp.TerminateObj, timeOut: Long) {
        while (true) {
            val response = getCommandResponseTimeout(terminateObj, timeOut)
                ?: return
            if (response.string != null) {
                val value = getResponseVal(response.string, "s")
                if (value != null && value == "break")
                    break
            }
        }
    }



    private val receiveProgress = DataReceiveProgress()

    /**
     * Holds one decoded record in process; the address and both times are filled only for the
     * record types that process decodes.
     */
    class ContactEvent {
        var type = 0
        var address: Long = 0
        var timeStart: Long = 0
        var timeFinish: Long = 0
        var data: ByteArray? = null
        var dbId: Long = -1
    }

    /**
     * Requests events starting at eventIdReq with the gel2 command, then reads replies until s is
     * no_data (count 0) or a reply starts with the elb array prefix. For the elb reply,
     * onCharacteristicChanged has already stored the event count in receiveAmount while parsing
     * those same bytes. It returns true and sets started only when the count is nonzero. It
     * returns false when sending or reading fails, or when a binary record arrives instead of
     * text.
     */
    private fun startDataReceive(eventIdReq: Long, terminateObj: BppsApp.TerminateObj): Boolean {
        receiveProgress.onStopReceive()

        receiveProgress.onStartPreparation()
        // run only scopes cmdString; because run is inline, the return inside exits
        // startDataReceive.
        run {
            purgeRx(terminateObj, 200)
            val cmdString =
                "{\"cmd\": [\"gel2\", \"$eventIdReq\"]}"
            if (!sendCommand(cmdString, terminateObj)) {
                receiveProgress.onStopReceive()
                return false
            }
        }
        receiveProgress.onStartPreparation()
        val tick0 = System.currentTimeMillis()
        var amount = 0
        while (true) {
            val resp = getCommandResponse(terminateObj)
            if (resp == null) {
                Log.d("BUFF1","getCommandResponse @ startDataReceive failed")
                return false
            }
            Log.d("BUFF1","getCommandsResponse @ startDataReceive: " + resp.string)
            // On termination it reports success with progress stopped, so process sees started
            // false and leaves its read loop normally.
            if (terminateObj.isTerminate()) {
                receiveProgress.onStopReceive()
                return true
            }
            if (resp.string == null) return false
            val sts = getResponseVal(resp.string, "s")
            if (sts != null) {
                Log.d("BUFF1","Received: $sts")
                if (sts == "no_data") {
                    amount = 0
                    break
                }
            } else {
                val elbPrefix = "\"s\": [\"elb\", \""
                if (resp.string!!.indexOf(elbPrefix) == 0) {
                    amount = receiveProgress.receiveAmount
                    Log.d("TST","$amount events")
                    break
                }
            }
        }
        if (amount == 0)
        {
            receiveProgress.onStopReceive()
            return true
        }
        // Switches to the download phase under the lock so that the flags and counters change
        // together.
        synchronized(receiveProgress.syncObj) {
            receiveProgress.preparation = false
            receiveProgress.started = true
            receiveProgress.receiveAmount = amount
            receiveProgress.receiveCtr = 0
        }
        return true
    }

    /**
     * Reads replies until a text reply contains key rt and returns that value. It returns null as
     * soon as a read fails or a binary record comes instead of text.
     */
    private fun getCommandResponseVal(
        rt: String,
        terminateObj: BppsApp.TerminateObj
    ): String? {
        while (true) {
            val resp = getCommandResponse(terminateObj)
                ?: return null
            if (resp.string == null)
                return null
            val value = getResponseVal(resp.string, rt)
            if (value != null)
                return value
        }
    }

    /**
     * Sends the threshold, hysteresis, time-in and time-out commands with values from
     * app.settings. After each command it waits for a reply carrying the matching key (rt, rh, ti,
     * to), and it returns false at the first key that does not arrive.
     */
    private fun programSettings(
        app: BppsApp, terminateObj: BppsApp.TerminateObj
    ): Boolean {
        //threshold
        var cmdString = "{\"cmd\": [\"srt\"," +
                "\"${app.settings.contarchRssiThreshold}\"]}"
        if (sendCommand(cmdString, terminateObj)) {
            if (getCommandResponseVal("rt", terminateObj) == null) return false
        } else return false

        //hysteresis
        cmdString =
            "{\"cmd\": [\"srh\",\"${app.settings.contarchRssiHysteresis}\"]}"
        sendCommand(cmdString, terminateObj)
        if (getCommandResponseVal("rh", terminateObj) == null) return false

        //time in
        cmdString =
            "{\"cmd\": [\"sti\",\"${app.settings.contarchTimeIn}\"]}"
        sendCommand(cmdString, terminateObj)
        if (getCommandResponseVal("ti", terminateObj) == null) return false

        //time out
        cmdString =
            "{\"cmd\": [\"sto\",\"${app.settings.contarchTimeOut}\"]}"
        sendCommand(cmdString, terminateObj)

        return getCommandResponseVal("to", terminateObj) != null
    }

    /**
     * Shifts a device timestamp by the difference between the two pins, all in ms. For example,
     * beaconTime 5,000,000 with beaconPinTime 4,000,000 and localPinTime 10,000,000 gives
     * 11,000,000.
     */
    fun beaconTimeToLocalTime(beaconTime: Long, beaconPinTime: Long, localPinTime: Long): Long{
        return beaconTime - beaconPinTime + localPinTime
    }

    data class Event(
        var timeStart: Long = 0,
        var timeFinish: Long = 0,
        var address: Long = 0,
        var type: Int = 0
    ) {
        companion object{
            /**
             * Only first-byte types 0 to 3 are accepted. The address is assembled from bytes 2 to
             * 7 with byte 2 as the lowest: bytes 01 02 03 04 05 06 give 0x060504030201. data must
             * hold at least 8 bytes.
             */
            fun deserialize(data: ByteArray, timeStart: Long, timeFinish: Long): Event?{
                if (data[0] >= 0 && data[0] <= 3)
                {
                    val e = Event()
                    e.timeStart = timeStart
                    e.timeFinish = timeFinish
                    e.type = data[0].toInt()
                    for (n in 0..5)
                        e.address += (uint8t(data[n + 2]).toLong()) shl (n * 8)
                    return e
                }
                return null
            }
        }
    }

    data class SystemEvent(
        var time: Long = 0,
        var type: Int = 0,
        var data: ByteArray? = null
    ) {
        /**
         * Overridden because the generated data-class equality would compare the ByteArray by
         * reference; this compares it by content, and hashCode matches.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SystemEvent

            if (time != other.time) return false
            if (type != other.type) return false
            if (data != null) {
                if (other.data == null) return false
                if (!data.contentEquals(other.data)) return false
            } else if (other.data != null) return false

            return true
        }

        override fun hashCode(): Int {
            var result = time.hashCode()
            result = 31 * result + type
            result = 31 * result + (data?.contentHashCode() ?: 0)
            return result
        }

        companion object{
            /**
             * Type comes from byte 6. Only type 0 carries the extra byte at index 7, which matches
             * the 8-byte and 7-byte system records built by getCommandResponseTimeout.
             */
            fun deserialize(data: ByteArray, time: Long): SystemEvent?{
                if (data[0] != 6.toByte()) return null
                val e = SystemEvent()
                e.time = time
                e.type = data[6].toInt()
                if (e.type == 0) {
                    if (data.size < 8) return null
                    e.data = ByteArray(1)
                    e.data!![0] = data[7]
                }
                return e
            }
        }
    }

    override fun process(app: BppsApp, deviceAddr: String, terminateObj: BppsApp.TerminateObj, singleProc: Boolean) {
        val bppsDevice = app.linkList[deviceAddr] ?: return
        // Drops any bytes still queued from an earlier session.
        rcRdPtr = rcWrPtr
        beginProcess(app, deviceAddr, terminateObj)

        var hardwareHistoryDb = getHardwareHistoryDb(app, deviceAddr, "")
        // An empty stored JSON gives a fresh history whose eventIdReq is 1.
        var hardwareHistory: HardwareHistory? = if (hardwareHistoryDb.jsonData == "")
            HardwareHistory()
        else
            Gson().fromJson(hardwareHistoryDb.jsonData, HardwareHistory::class.java)

        Log.d("BPPSL", "ContArch eventId=" + hardwareHistory?.eventIdReq)

        var procResult: BppsApp.DeviceProcResult = BppsApp.DeviceProcResult.Failed

        var db = app.contarchDb
        // Set when the device has no stored history. The first download then only consumes events,
        // advancing eventIdReq without inserting them, so the device's existing backlog is
        // skipped.
        var eatEvents = false

        var timePin: Long = 0
        var beaconTimePin: Long = 0

        if (connected) {
            if (db != null) {
                // The write characteristic ends in 0002 and the notify characteristic ends in
                // 0003, both under the same service UUID.
                val trSrvId: UUID =
                    UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
                val trCharId: UUID =
                    UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
                trChar = findCharacteristic(trSrvId, trCharId)

                val rcSrvId: UUID =
                    UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
                val rcCharId: UUID =
                    UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
                rcChar = findCharacteristic(rcSrvId, rcCharId)
                val receiveChar = rcChar

                if ((trChar != null) && (receiveChar != null)) {
                    if (subscribeNotification(app.btSyncObj, rcChar!!)) {
                        hardwareHistoryDb = getHardwareHistoryDb(app, deviceAddr, "")
                        if (hardwareHistoryDb.jsonData != "") {
                            hardwareHistory = Gson().fromJson(hardwareHistoryDb.jsonData, HardwareHistory::class.java)
                        } else {
                            hardwareHistory = HardwareHistory()
                            eatEvents = true
                        }
                        if (hardwareHistory == null) {
                            hardwareHistory = HardwareHistory()
                        }
                        purgeRx(terminateObj, 300)

                        // read the beacon time to map its timestamps to local time
                        var success = false
                        var retCtr = 0
                        // Makes at most two attempts, since retCtr is 1 and then 2. timePin is the
                        // midpoint of the send and reply times: 1000 and 1200 give 1100. The
                        // device reports tl in seconds, so tl 50 gives a beaconTimePin of 50,000
                        // ms.
                        do {
                            retCtr++
                            purgeRx(terminateObj, 200)
                            val timePin1 = System.currentTimeMillis()
                            val cmdString = "{\"cmd\": [\"gtl\"]}"
                            if (sendCommand(cmdString, terminateObj)) {
                                val cmdResp = getCommandResponse(terminateObj)
                                Log.w("R", "tlOut")
                                if ((cmdResp != null) && (cmdResp.string != null)) {
                                    val timePin2 = System.currentTimeMillis()
                                    val tlOut = getResponseVal(cmdResp.string, "tl")
                                    if (tlOut != null) {
                                        beaconTimePin = tlOut.toLong() * 1000
                                        timePin = (timePin1 + timePin2)/2
                                        success = true
                                    }
                                }
                            }
                            if (success)
                                break
                        } while (retCtr <= 1);
                        if (success)
                        {
                            // powerOnTime is the local time at which the device clock read zero. A
                            // shift of more than 15000 ms from the stored value discards the
                            // history, so requests start again from eventIdReq 1. For example,
                            // stored 1,000,000 and new 1,020,000 differ by 20,000, which resets
                            // it.
                            val powerOnTime: Long = timePin - beaconTimePin
                            if (abs(powerOnTime - hardwareHistory.powerOnTime) > 15000){
                                hardwareHistory = HardwareHistory()
                            }
                            hardwareHistory.powerOnTime = powerOnTime

                            // Setting contarchProgramEnable to 0 skips programming. Status becomes
                            // Processing only when programming succeeded or was skipped.
                            if (app.settings.contarchProgramEnable == 0 || programSettings(app, terminateObj))
                            {
                                bppsDevice.status = BppsApp.DeviceProcStatus.Processing
                            }
                        }
                    }
                }
            }
        }

        // Each pass downloads one batch. The loop ends on a setup or download failure, on
        // singleProc, on termination, or when status is Connecting at the top of a pass.
        while (bppsDevice.status != BppsApp.DeviceProcStatus.Connecting) {
            bppsDevice.status = BppsApp.DeviceProcStatus.Processing;
            if ((db == null) || (hardwareHistory == null) || !startDataReceive(hardwareHistory.eventIdReq, terminateObj))
                break

            var fail = false
            // Reads records until started is false (no events, or termination during
            // startDataReceive), an ele status arrives, or a read fails, which marks the pass as
            // failed.
            while (true) {
                if (!receiveProgress.started) {
                    bppsDevice.procProgress = 100
                    break
                }
                var fini = false
                val resp = getCommandResponse(terminateObj)
                if (resp == null) {
                    Log.d("BUFF1", "getCommandResponse @ receiveProgress.started failed")
                    fini = true
                } else {
                    var state = if (resp.string != null)
                        getResponseVal(resp.string, "s")
                    else
                        null
                    if ((state != null) && (state == "ele")) {
                        receiveProgress.onStopReceive()
                        break
                    } else {
                        var contactEvent: ContactEvent? = null
                        if (resp.data != null) {
                            var ce = ContactEvent()
                            // Records of types 0 to 3 carry the address in bytes 2 to 7, the start
                            // in bytes 8 to 11 and the finish in bytes 12 to 15, as device seconds
                            // converted to local ms. Type 6 carries one time in bytes 2 to 5, used
                            // as both start and finish. Types 4 and 5 are not counted or stored.
                            ce.type = resp.data!![0].toInt()
                            ce.data = resp.data
                            var ok = false
                            if (resp.data!![0] >= 0 && resp.data!![0] <= 3) {
                                ce.address = 0
                                for (n in 0..5)
                                    ce.address += (uint8t(resp.data!![n + 2]).toLong()) shl (n * 8)

                                var timeStart: Long = 0
                                for (n in 0..3)
                                    timeStart += (uint8t(resp.data!![n + 8]).toLong()) shl (n * 8)
                                ce.timeStart = beaconTimeToLocalTime(timeStart * 1000L, beaconTimePin, timePin)

                                var timeFinish: Long = 0
                                for (n in 0..3)
                                    timeFinish += (uint8t(resp.data!![n + 12]).toLong()) shl (n * 8)
                                ce.timeFinish = beaconTimeToLocalTime(timeFinish * 1000L, beaconTimePin, timePin)
                                ok = true
                            }
                            if (resp.data!![0] == 6.toByte()) {
                                ce.address = 0
                                var timeStart: Long = 0
                                for (n in 0..3)
                                    timeStart += (uint8t(resp.data!![n + 2]).toLong()) shl (n * 8)
                                ce.timeStart = beaconTimeToLocalTime(timeStart * 1000L, beaconTimePin, timePin)
                                ce.timeFinish = ce.timeStart
                                ok = true
                            }
                            if (ok) {
                                contactEvent = ce
                                receiveProgress.receiveCtr++

                                if (eatEvents) {
                                    bppsDevice.procProgress = 100
                                } else {
                                    // The count is capped at the announced amount; for example,
                                    // amount 40 with 10 received gives 25 percent.
                                    if (receiveProgress.receiveCtr > receiveProgress.receiveAmount)
                                        receiveProgress.receiveCtr =
                                            receiveProgress.receiveAmount

                                    bppsDevice.procProgress = if (receiveProgress.receiveAmount > 0)
                                        min(
                                            receiveProgress.receiveCtr * 100 / receiveProgress.receiveAmount,
                                            100
                                        )
                                    else
                                        100

                                    db.insert(
                                        ContArchDb.Item(
                                            0,
                                            resp.data!!,
                                            contactEvent.timeStart,
                                            contactEvent.timeFinish,
                                            if (resp.data!![0] == 6.toByte()) ContArchDb.EventType.SYSTEM.toString() else ContArchDb.EventType.DEFAULT.toString()
                                        )
                                    )

                                    Log.d(
                                        "CDB", "event " + contactEvent.type + " [" + contactEvent.timeStart + "-" + contactEvent.timeFinish + "] @ " + contactEvent.address.toString(
                                            16
                                        )
                                    )
                                }
                                // The next request id follows the last counted event and wraps at
                                // 32 bits. For example, start 100 with 5 counted gives 105, and
                                // start 0xFFFFFFFE with 3 counted gives 1. It is updated per
                                // event, so a failed pass keeps the events already received.
                                hardwareHistory.eventIdReq = (receiveProgress.eventIdStart + receiveProgress.receiveCtr) and 0xFFFFFFFFL
                            }
                        }
                    }
                }
                if (fini) {
                    fail = true
                    break
                }
            } //while true

            if (fail) {
                procResult = BppsApp.DeviceProcResult.Failed
                bppsDevice.persist.lastResult = BppsApp.DeviceProcResult.Failed
                break
            }

            // After the first successful pass, later passes store their events.
            if (eatEvents) eatEvents = false
            procResult = BppsApp.DeviceProcResult.Ok
            bppsDevice.persist.lastResult = BppsApp.DeviceProcResult.Ok

            // Saves the history after each successful pass, so a later failure resumes from here.
            if (hardwareHistoryDb != null) {
                hardwareHistoryDb.jsonData = Gson().toJson(hardwareHistory)
                app.hardwareHistoryDb.update(hardwareHistoryDb)
            }

            if (singleProc)
                break
            // Between passes the session is ended without finishing and waits up to 5000 ms for
            // termination.
            endProcess(false, app, deviceAddr, terminateObj)
            waitTerminate(5000, terminateObj)
            if (terminateObj.isTerminate())
                break
        } //while cur status != connecting

        bppsDevice.persist.lastResult = procResult
        // While eatEvents is still true, no pass completed, so the history is not saved and the
        // next session again skips the backlog.
        if (!eatEvents) {
            if (hardwareHistoryDb != null) {
                hardwareHistoryDb.jsonData = Gson().toJson(hardwareHistory)
            }
            app.hardwareHistoryDb.update(hardwareHistoryDb)
        }
        endProcess(true, app, deviceAddr, terminateObj)
    }

    var rcQueue: ByteArray = ByteArray(10000)
    var rcQueueTypeBin: BooleanArray = BooleanArray(rcQueue.size)
    var rcRdPtr = 0
    @Volatile var rcWrPtr = 0


    /**
     * Serialized with Gson into the hardware history record. powerOnTime is the local ms at which
     * the device clock read zero, and eventIdReq is the next event id to request, starting at 1.
     */
    private data class HardwareHistory(var powerOnTime: Long = 0, var eventIdReq: Long = 1)
}
