/*
 * Runs one blocking Bluetooth LE GATT session for a linked device and lets subclasses supply the
 * device-specific work. beginProcess looks the device up, connects with retries and sets the
 * context and terminateObj that later calls depend on. connect, discovery and subscription each
 * set the volatile state field, start an asynchronous GATT call under the shared Bluetooth lock,
 * then poll until the GATT callback moves state on. The callback passes read, write and change
 * events to the open hooks only for the current btGatt. startContinuousProc repeats process on a
 * background thread until terminated.
 */
package com.dormevio.bpps

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.UUID
import kotlin.concurrent.thread

open class DeviceProcessor {
    /**
     * Each asynchronous step sets one of these waiting states, and waitDifferentState returns as
     * soon as the callback replaces it with any other value.
     */
    enum class eState
    {
        STT_IDLE, STT_CONNECTING, STT_CONNECTED, STT_SERVICE_DISCOVERY, STT_SERVICE_DISCOVERED, STT_SUBSCRIBE, STT_SUBSCRIBED
    }

    /**
     * Device-specific work done by subclasses; startContinuousProc calls it with singleProc false
     * and a terminate object that also fires on a restart request.
     */
    open fun process(app:BppsApp, deviceAddr:String, terminateObj:BppsApp.TerminateObj, singleProc:Boolean)
    {
    }

    /**
     * Returns early if the address is not in linkList, or after marking it Connecting if the
     * adapter is missing or off. Otherwise it makes up to two connect attempts 1000 ms apart and
     * sets connected only on success, so callers must check connected afterwards. procProgress is
     * reset only when the connect loop is reached, whatever its outcome.
     */
    fun beginProcess(app:BppsApp, deviceAddr:String, terminateObj:BppsApp.TerminateObj)
    {
        var linkDevice = app.linkList.get(deviceAddr) ?: return
        btSyncObject = app.btSyncObj
        linkDevice.status = BppsApp.DeviceProcStatus.Connecting
        this.terminateObj = terminateObj
        this.context = app.baseContext
        var btd: BluetoothDevice? = null
        // connectSync belongs to the companion, so it is shared by every instance: only one device
        // connects at a time, while app.btSyncObj is held just around the adapter calls.
        synchronized(connectSync) {
            synchronized(app.btSyncObj) {
                val bta = BluetoothAdapter.getDefaultAdapter()
                if (bta == null || !bta.isEnabled)
                    return

                btd = bta.getRemoteDevice(deviceAddr)
            }
            if (btd == null)
                return

            val attempts = 2
            for (attempt in 1..attempts) {
                Log.d("BPPSL1","connect attempt")
                val res = connect(app.btSyncObj, btd!!)
                Log.d("BPPSL1","connect=$res")
                if (res) {
                    this.connected = true
                    break
                }
                Thread.sleep(1000)
            }
        }

        linkDevice.procProgress = 0
    }

    /**
     * Loads the history row for this address. If there is none, it inserts a default row with id 0
     * and reloads it so the caller gets the stored row. The !! throws if the reload still finds
     * nothing.
     */
    fun getHardwareHistoryDb(app:BppsApp, deviceAddr:String, defaultJsonString: String):HardwareHistoryDb.HardwareHistory
    {
        app.hardwareHistoryDb.getAll()
        var hh = app.hardwareHistoryDb.loadByAddr(deviceAddr)
        if (hh == null)
        {
            hh = HardwareHistoryDb.HardwareHistory(0, deviceAddr, defaultJsonString)
            app.hardwareHistoryDb.insert(hh)
            hh = app.hardwareHistoryDb.loadByAddr(deviceAddr)
        }
        app.hardwareHistoryDb.getAll()
        return hh!!
    }

    /**
     * With disconnect true the GATT link is closed and the device goes Idle; with false the link
     * stays open and the device is marked ProcessingPause. The disconnect happens before the
     * linkList lookup, so it runs even if the address is no longer listed.
     */
    fun endProcess(disconnect:Boolean, app:BppsApp, deviceAddr:String, terminateObj:BppsApp.TerminateObj)
    {
        if (disconnect)
            disconnect(app.btSyncObj)
        val linkDevice = app.linkList.get(deviceAddr) ?: return
        if (disconnect)
            linkDevice.status = BppsApp.DeviceProcStatus.Idle
        else
            linkDevice.status = BppsApp.DeviceProcStatus.ProcessingPause
        linkDevice.persist.lastProcTime = System.currentTimeMillis()
        app.saveLinkList()
    }

    /**
     * Sleeps in 100 ms steps, so termination is noticed within about 100 ms. Otherwise it returns
     * once timeout ms have passed, and the caller cannot tell which case ended it.
     */
    fun waitTerminate(timeout:Long, terminateObj:BppsApp.TerminateObj)
    {
        val tick0 = System.currentTimeMillis()
        while (System.currentTimeMillis() - tick0 < timeout) {
            Thread.sleep(100)
            if (terminateObj.isTerminate())
                break
        }
    }

    /**
     * Called on the GATT callback thread, and only for events from the current btGatt.
     */
    open fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, status: Int)
    {
    }

    open fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic)
    {
    }

    open fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int)
    {
    }

    /**
     * Runs three stages: it connects and waits up to 22000 ms, then discovers services and waits
     * up to 5000 ms. It returns true only when the link is up and services were found, and leaves
     * state at STT_IDLE. Every failure after connectGatt closes the link through disconnect.
     */
    open fun connect(btSyncObj:Any, device: BluetoothDevice):Boolean
    {
        disconnected = false
        address = device.address
        val gattCallback = object: BluetoothGattCallback() {
            override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status)
            }

            override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
                super.onPhyRead(gatt, txPhy, rxPhy, status)
            }

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                super.onConnectionStateChange(gatt, status, newState)
                // Drops callbacks from an earlier, already closed GATT object.
                if (gatt != btGatt)
                    return
                // Any connection-state callback, including a disconnect, ends the STT_CONNECTING
                // wait, and connect then uses connected to tell success from failure.
                if (state == eState.STT_CONNECTING)
                    state = eState.STT_CONNECTED
                // Once a disconnect has been seen, a later STATE_CONNECTED does not set connected
                // again until connect resets disconnected.
                if (newState == BluetoothGatt.STATE_CONNECTED && !disconnected)
                    connected = true
                if (newState == BluetoothGatt.STATE_DISCONNECTED)
                {
                    Log.i("c", "Disconnected!")
                    connected = false
                    disconnected = true
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                super.onServicesDiscovered(gatt, status)
                if (gatt != btGatt)
                    return
                // A discovery result that arrives when nothing is waiting for it is ignored.
                if (state != eState.STT_SERVICE_DISCOVERY)
                    return

                // Failure is shown by null services rather than by keeping the state, so the wait
                // ends at once and connect treats the null as failure.
                if (status == BluetoothGatt.GATT_SUCCESS)
                    btGattServices = gatt.services
                else
                    btGattServices = null
                state = eState.STT_SERVICE_DISCOVERED
            }

            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                super.onCharacteristicRead(gatt, characteristic, status)
                if (gatt == btGatt)
                    onCharacteristicRead(characteristic, status)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                super.onCharacteristicWrite(gatt, characteristic, status)
                if (gatt == btGatt)
                    onCharacteristicWrite(characteristic, status)
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                super.onCharacteristicChanged(gatt, characteristic)
                if (gatt == btGatt)
                    onCharacteristicChanged(characteristic)
            }

            override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                super.onDescriptorRead(gatt, descriptor, status)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                super.onDescriptorWrite(gatt, descriptor, status)
                if (gatt != btGatt)
                    return
                // Only a descriptor write on the characteristic now being subscribed completes the
                // subscription.
                if (state == eState.STT_SUBSCRIBE)
                {
                    val ch = descriptor.characteristic
                    if (ch.uuid == subscribeUuid)
                        state = eState.STT_SUBSCRIBED
                }
            }

            override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
                super.onReliableWriteCompleted(gatt, status)
            }

            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
                super.onReadRemoteRssi(gatt, rssi, status)
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                super.onMtuChanged(gatt, mtu, status)
            }
        }

        // Set before connectGatt so that the wait below starts from STT_CONNECTING.
        state = eState.STT_CONNECTING
        synchronized(btSyncObj) {
            // From API 23, the LE transport is requested explicitly; older versions use the
            // overload without a transport.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context == null) {
                    state = eState.STT_CONNECTED
                    connected = false
                } else
                    btGatt = device.connectGatt(context, bAutoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
            } else {
                if (context == null) {
                    state = eState.STT_CONNECTED
                    connected = false
                } else
                    btGatt = device.connectGatt(context, bAutoConnect, gattCallback)
            }
            if (btGatt == null)
                return false
        }
        // On a timeout or a failed link, the mode is flipped. bAutoConnect is shared by all
        // instances, so if one attempt used direct connect (false), the retry from beginProcess
        // uses autoConnect (true).
        if (!waitDifferentState(eState.STT_CONNECTING, 22000) || !connected) {
            disconnect(btSyncObj)
            // try the other autoConnect mode on the next attempt
            bAutoConnect = !bAutoConnect
            return false
        }
        state = eState.STT_SERVICE_DISCOVERY
        synchronized(btSyncObj) {
            val bRes = btGatt!!.discoverServices()
            if (!bRes) {
                disconnect(btSyncObj)
                return false
            }
        }
        // A 5000 ms timeout and a failed discovery (null services) are handled the same way.
        if (!waitDifferentState(eState.STT_SERVICE_DISCOVERY, 5000) || btGattServices == null)
        {
            disconnect(btSyncObj)
            return false
        }

        state = eState.STT_IDLE
        return true
    }

    /**
     * Notifications are turned off locally only while the link is still up, and the CCC
     * descriptors are not rewritten. Nulling btGatt afterwards makes the read and write helpers
     * throw until the next connect. When btGatt is already null, only state is reset.
     */
    open fun disconnect(btSyncObj:Any)
    {
        state = eState.STT_IDLE
        if (btGatt != null) {
            synchronized(btSyncObj) {
                if (connected) {
                    for (i in 0..subscribed.size-1) {
                        Log.d("BPPSL1","unsubscribe")
                        btGatt!!.setCharacteristicNotification(subscribed.get(i), false)
                    }
                }
                Log.d("BPPSL1","disconnect")
                subscribed.clear()
                btGatt!!.disconnect()
                btGatt!!.close()
            }
            btGatt = null
            btGattServices = null
        }
    }

    /**
     * Polls every 10 ms using uptime. It returns true when state differs from the given value,
     * whatever the new value, and false on termination or timeout. It needs terminateObj, which
     * beginProcess sets.
     */
    open fun waitDifferentState(state:eState, timeout:Long):Boolean
    {
        val tick0 = SystemClock.uptimeMillis()
        while (this.state === state)
        {
            Thread.sleep(10)
            if (terminateObj.isTerminate() || SystemClock.uptimeMillis() - tick0 > timeout) {
                return false
            }
        }
        return true
    }

    /**
     * Returns the first matching characteristic in the first service with a matching UUID, or null
     * before discovery has succeeded.
     */
    open fun findCharacteristic(uuidService:UUID, uuid:UUID):BluetoothGattCharacteristic?
    {
        if (btGattServices == null)
            return null
        for (s in btGattServices!!)
            if (s.uuid == uuidService)
            {
                for (c in s.characteristics)
                    if (c.uuid == uuid)
                        return c
            }
        return null
    }

    /**
     * Only starts the read; the value arrives later through onCharacteristicRead. Throws if there
     * is no open link.
     */
    open fun readCharacteristic(btSyncObj:Any, characteristic: BluetoothGattCharacteristic?)
    {
        synchronized(btSyncObj) {
            btGatt!!.readCharacteristic(characteristic)
        }
    }


    /**
     * A null characteristic is ignored. The value is set and written under the same lock, so
     * another thread cannot replace it in between. The result arrives through
     * onCharacteristicWrite.
     */
    open fun writeCharacteristic(btSyncObj:Any, characteristic: BluetoothGattCharacteristic?, value:ByteArray?)
    {
        if (characteristic == null)
            return

        synchronized(btSyncObj) {
            characteristic.value = value
            btGatt!!.writeCharacteristic(characteristic)
        }
    }

    open fun subscribeNotification(btSyncObj:Any, characteristic: BluetoothGattCharacteristic):Boolean
    {
        return subscribeNotificationInt(btSyncObj, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    }

    open fun subscribeIndication(btSyncObj:Any, characteristic: BluetoothGattCharacteristic):Boolean
    {
        return subscribeNotificationInt(btSyncObj, characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
    }

    /**
     * state and subscribeUuid are set before the descriptor write so the callback can match the
     * confirmation. The call returns true only if that confirmation arrives within 5000 ms.
     */
    private fun subscribeNotificationInt(btSyncObj:Any, characteristic: BluetoothGattCharacteristic, value:ByteArray):Boolean
    {
        state = eState.STT_SUBSCRIBE
        subscribeUuid = characteristic.uuid
        synchronized(btSyncObj) {
            if (btGatt == null)
                return false
            btGatt!!.setCharacteristicNotification(characteristic, true)
            // Recorded before the descriptor write is confirmed, so disconnect turns it off even
            // if the subscription then fails.
            subscribed.add(characteristic)
            characteristic.writeType =  BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            val descriptor: BluetoothGattDescriptor =
                characteristic.getDescriptor(CCC_BITS_UUID)
            descriptor.setValue(value)
            val bRes = btGatt!!.writeDescriptor(descriptor)
            if (!bRes)
                return false
        }
        if (!waitDifferentState(eState.STT_SUBSCRIBE, 5000))
            return false

        return state === eState.STT_SUBSCRIBED
    }

    /**
     * Returns at once; started stays true until the background loop ends. Each pass runs process,
     * then waits the retry period in seconds (for example, a period of 60 gives 60000 ms).
     */
    fun startContinuousProc(app: BppsApp, deviceAddr:String, deviceType: BppsApp.DeviceType, terminateObj:BppsApp.TerminateObj)
    {
        started = true
        terminate = false
        // loopTerminateObj ends the loop on outside termination or terminate(); passTerminateObj
        // also ends the current pass and wait when a restart is requested, but the loop continues.
        val loopTerminateObj = BppsApp.TerminateObj {
                    terminateObj.isTerminate() || terminate
        }
        val passTerminateObj = BppsApp.TerminateObj {
            loopTerminateObj.isTerminate() || restartContinuousProc
        }

        thread {
            do {
                // Cleared at the start of each pass, so one request made during the previous wait
                // causes only one restart.
                restartContinuousProc = false
                process(app, deviceAddr, passTerminateObj, false)
                waitTerminate (BppsApp.getTimerProcRetryPeriod(deviceType).toLong() * 1000, passTerminateObj)
                // A restart request cuts the wait short, and this 2000 ms pause comes before the
                // next pass. It is still broken by real termination.
                if (this.restartContinuousProc)
                    waitTerminate(2000, loopTerminateObj)
            }  while (!loopTerminateObj.isTerminate())
            started = false
        }
    }

    /**
     * Ends the continuous loop once the current pass and wait see the flag.
     */
    fun terminate()
    {
        terminate = true
    }

    /**
     * Cuts short the current pass's wait (and any of process's work that checks the terminate
     * object it was given); the loop then starts a new pass.
     */
    fun restartContinuousProc()
    {
        restartContinuousProc = true
    }

    open fun onManufData(app:BppsApp, manufData:ByteArray)
    {
    }

    lateinit var context: Context
    lateinit var btSyncObject: Any
    var address: String = ""
    private var btGatt:BluetoothGatt? = null
    private var btGattServices:List<BluetoothGattService>? = null
    /**
     * Written on the GATT callback thread and polled on the worker thread.
     */
    @Volatile private var state: eState = eState.STT_IDLE
    lateinit var terminateObj: BppsApp.TerminateObj
    private var subscribeUuid: UUID? = null
    /**
     * Characteristics with notifications enabled, which disconnect turns off before closing.
     */
    private val subscribed = ArrayList<BluetoothGattCharacteristic>()
    private val CCC_BITS_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34fB")
    var connected = false
    /**
     * Set on a disconnect callback and reset only by connect; it keeps a late STATE_CONNECTED from
     * setting connected.
     */
    var disconnected = false
    internal var terminate = false
    internal var restartContinuousProc = false
    var started = false

    companion object {
        /**
         * Shared by all instances and flipped after each failed connect, so attempts alternate
         * between direct connect and autoConnect.
         */
        private var bAutoConnect = false
        val connectSync = Any()
    }
}
