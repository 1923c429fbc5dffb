/*
 * Implements a blocking BLE UART-style client. connect starts a GATT connection and polls state
 * through waitDifferentState while the GATT callbacks advance it: connecting, service discovery,
 * then a descriptor write that subscribes to notifications on the receive characteristic. Notified
 * bytes are appended to a 128-byte ring buffer that receiveData drains. sendData splits output
 * into 20-byte characteristic writes, each serialised by trPending until onCharacteristicWrite
 * confirms it. disconnect unsubscribes, closes the GATT and returns the state to STT_IDLE, so
 * sendData and receiveData only have data or targets after a successful connect.
 */
package com.dormevio.bpps

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import java.util.UUID

/**
 * A quick implementation of Nordic Semiconductor UART Service
 */
open class NrfUart {
    /**
     * Steps of the connection sequence; each callback changes state only from the step it expects,
     * and the waiting code polls for that change.
     */
    enum class eState {
        STT_IDLE,
        STT_CONNECTING,
        STT_CONNECTED,
        STT_SERVICE_DISCOVERY,
        STT_SERVICE_DISCOVERED,
        STT_SUBSCRIBE,
        STT_SUBSCRIBED
    }

    var btGatt: BluetoothGatt? = null
    private var btGattServices: List<BluetoothGattService>? = null

    /**
     * Ring buffer filled by onCharacteristicChanged and drained by receiveData; equal reader and
     * writer indexes mean no pending data.
     */
    private var rcBuffer = ByteArray(128) { 0 }
    private var rcBuffRIndx = 0  // reader index
    private var rcBuffWIndx = 0  // writer index
    /**
     * Outgoing chunk size: sendData never puts more than 20 bytes into one write.
     */
    private var trBuffer = ByteArray(20){0}
    var trChar:BluetoothGattCharacteristic? = null
    var rcChar:BluetoothGattCharacteristic? = null
    /**
     * True from issuing a write until onCharacteristicWrite for trChar clears it, so only one
     * write is in flight.
     */
    private var trPending = false

    /**
     * Characteristic whose descriptor write completion moves STT_SUBSCRIBE to STT_SUBSCRIBED.
     */
    private var subscribeUuid: UUID? = null
    /**
     * Characteristics with notifications enabled; disconnect turns each off again.
     */
    private val subscribed = ArrayList<BluetoothGattCharacteristic>()

    var state: eState = eState.STT_IDLE

    @SuppressLint("MissingPermission")
    fun connect(context: Context, addr: String): Boolean // address is a mac address
    {
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bta = bm.adapter ?: return false
        val btd = bta.getRemoteDevice(addr) ?: return false

        val callback: BluetoothGattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                // Only moves out of STT_CONNECTING, so other connection state events leave state
                // unchanged.
                if (state == eState.STT_CONNECTING  &&
                    newState == BluetoothProfile.STATE_CONNECTED)
                {
                    state = eState.STT_CONNECTED
                }
                super.onConnectionStateChange(gatt, status, newState)
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                if (state == eState.STT_SERVICE_DISCOVERY &&
                    gatt != null)
                {
                    state = eState.STT_SERVICE_DISCOVERED
                    // Kept for findCharacteristic.
                    btGattServices = gatt.services
                }
                super.onServicesDiscovered(gatt, status)
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
                if(characteristic == rcChar)
                {
                    // Bytes are appended at the writer index, wrapping at the buffer size.
                    var value = characteristic!!.value // one byte or even less

                    for (b in value) {
                        rcBuffer[rcBuffWIndx] = b
                        rcBuffWIndx = (rcBuffWIndx + 1) % rcBuffer.size
                    }
                }

                super.onCharacteristicChanged(gatt, characteristic)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                if(characteristic == trChar)
                {
                    trPending = false
                }
                super.onCharacteristicWrite(gatt, characteristic, status)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                super.onDescriptorWrite(gatt, descriptor, status)

                // Ignores events from a GATT instance other than the current one.
                if(gatt != btGatt) // wrong gatt
                    return
                if(state == eState.STT_SUBSCRIBE)
                {
                    val characteristic = descriptor.characteristic
                    // Only the descriptor of the characteristic being subscribed ends the
                    // subscribe wait.
                    if (characteristic.uuid == subscribeUuid)
                        state = eState.STT_SUBSCRIBED
                }
            }
        }

        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        )
        {
            // Permission must have been checked elsewhere
        }

        // Set before connectGatt so a callback arriving early already finds STT_CONNECTING.
        state = eState.STT_CONNECTING
        // From API 23 the LE transport is requested explicitly.
        val btGatt:BluetoothGatt = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            btd.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        else
            btd.connectGatt(context, false, callback)

        this.btGatt = btGatt

        // Waits up to 22 s; only onConnectionStateChange moves the state out of STT_CONNECTING.
        var waitRes = waitDifferentState(eState.STT_CONNECTING,22_000)

        if(!waitRes) {
            disconnect()
            return false
        }

        // Set before discoverServices for the same reason as STT_CONNECTING.
        state = eState.STT_SERVICE_DISCOVERY

        var bRes = btGatt.discoverServices()

        if(!bRes){
            disconnect()
            return false
        }

        if(!waitDifferentState(eState.STT_SERVICE_DISCOVERY, 5_000)){
            disconnect()
            return false
        }

        // trChar may stay null; writeCharacteristic then returns false.
        trChar = findCharacteristic(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
            );


        rcChar = findCharacteristic(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        )

        // Without the service or its receive characteristic the link is closed again.
        if(rcChar == null || !subscribeNotification(rcChar!!))
        {
            disconnect()
            return false
        }
        return true
    }

    /**
     * Returns true only if the descriptor write is confirmed within 5 s.
     */
    open fun subscribeNotification(characteristic: BluetoothGattCharacteristic):Boolean
    {
        val value: ByteArray = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return subscribeNotificationInt(characteristic, value)
    }


    /**
     * Same path as subscribeNotification, but writes the indication value.
     */
    open fun subscribeIndication(btSyncObj:Any, characteristic: BluetoothGattCharacteristic):Boolean
    {
        val value:ByteArray = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        return subscribeNotificationInt(characteristic, value)
    }

    @SuppressLint("MissingPermission")
    private fun subscribeNotificationInt(characteristic: BluetoothGattCharacteristic, value:ByteArray):Boolean
    {
        // Set before the descriptor write so onDescriptorWrite can match it.
        state = eState.STT_SUBSCRIBE
        subscribeUuid = characteristic.uuid
        val btGatt = btGatt ?: return false

        btGatt.setCharacteristicNotification(characteristic, true)
        // Recorded before the write succeeds, so disconnect also disables a failed subscription.
        subscribed.add(characteristic)

        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        // Client Characteristic Configuration descriptor; writing value to it switches
        // notifications or indications on.
        val descriptor = characteristic.getDescriptor(CCC_BITS_UUID)
        descriptor.value = value

        if(!btGatt.writeDescriptor(descriptor))
            return false

        if(!waitDifferentState(eState.STT_SUBSCRIBE, 5_000))
            return false

        // The wait also ends on other changes, for example disconnect setting STT_IDLE, so success
        // is checked explicitly.
        if(state != eState.STT_SUBSCRIBED)
            return false

        return true
    }

    /**
     * Returns null before service discovery or when no service with uuidService has a
     * characteristic with uuid.
     */
    open fun findCharacteristic(uuidService: UUID, uuid: UUID): BluetoothGattCharacteristic? {
        var btGattServices = btGattServices ?: return null

        for (service in btGattServices)
            if (service.uuid == uuidService)
            {
                for (ch in service.characteristics)
                {
                    if (ch.uuid == uuid)
                        return ch
                }
            }

        return null
    }

    /**
     * Polls every 10 ms; returns true at once if state already differs from state0, and false
     * after timeout ms.
     */
    fun waitDifferentState(state0: eState, timeout:Int): Boolean {
        val tick0 = System.currentTimeMillis()

        while (state == state0) {

            Thread.sleep(10)
            if (System.currentTimeMillis() - tick0 > timeout) return false
        }
        return true
    }

    @SuppressLint("MissingPermission")
    fun disconnect()
    {
        val btGatt = btGatt
        trChar = null
        rcChar = null
        if(btGatt!=null)
        {
            for(i in 0..subscribed.size-1)
            {
                Log.d("BPPSL1","unsubscribe")
                btGatt.setCharacteristicNotification(subscribed[i], false)
            }

            Log.d("BPPSL1","disconnect")
            subscribed.clear()
            btGatt.disconnect()
            btGatt.close()
        }

        // Clearing the services and returning to STT_IDLE lets a later connect start from the
        // beginning.
        btGattServices = null
        state = eState.STT_IDLE
    }

    /**
     * For example, 45 bytes go out as writes of 20, 20 and 5; the first failed write stops
     * sending, and an empty array returns true without writing.
     */
    @Throws(InterruptedException::class)
    fun sendData(data: ByteArray): Boolean {
        var amount = 0
        while (amount != data.size) {
            var curSend = trBuffer.size

            val remain = data.size - amount
            if (remain < curSend) curSend = remain
            if (curSend > 0) {
                var n = 0

                while (n < curSend) {
                    trBuffer[n] = data[amount + n]
                    n++
                }


            }
            // Copy of only the first curSend bytes, so a short last chunk sends no stale bytes
            // from the previous one.
            val trData = trBuffer.copyOfRange(0, curSend)
            if (!writeCharacteristic(trData))
                return false

            amount += curSend
        }

        return true
    }

    @SuppressLint("MissingPermission")
    @Throws(InterruptedException::class)
    fun writeCharacteristic(value: ByteArray): Boolean{
        // One 1 s budget, counted from tick0, covers both waiting for the previous write and for
        // this write's confirmation.
        val timeout = 1000
        val tick0 = System.currentTimeMillis()

        while(trPending)
        {
            Thread.sleep(10)
            if(System.currentTimeMillis()-tick0 > timeout)
                return false
        }
        val trChar = trChar ?: return false
        val btGatt = btGatt ?: return false
        // Set before the write so a fast confirmation that clears it is not overwritten.
        trPending = true

        trChar.value = value
        // Completion is detected only when onCharacteristicWrite clears trPending.
        btGatt.writeCharacteristic(trChar)

        while(trPending)
        {
            Thread.sleep(10)
            if(System.currentTimeMillis()-tick0 > timeout) {
                // Cleared, or every later write would wait for this one.
                trPending = false
                return false
            }
        }


        return true
    }

    /**
     * Copies pending bytes into buffer from indx0 until the ring buffer is empty or buffer is
     * full; returns the count, 0 when nothing is pending.
     */
    fun receiveData(buffer:ByteArray, indx0:Int): Int
    {
        var amount = 0

        while(true)
        {
            if(rcBuffRIndx == rcBuffWIndx) // no pending data
                break

            buffer[indx0 + amount] = rcBuffer[rcBuffRIndx]
            rcBuffRIndx = (rcBuffRIndx + 1) % rcBuffer.size
            amount++

            if(indx0+amount == buffer.size)
                break
        }

        return amount
    }

    /**
     * Used by subscribeNotificationInt to find the descriptor it writes.
     */
    private val CCC_BITS_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34fB") // Client Characteristic Configuration - for storing notification / indication sub
}
