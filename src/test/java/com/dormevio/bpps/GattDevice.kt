package com.dormevio.bpps

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * A BLE device played by a test behind Robolectric's GATT shadows: it answers the app's
 * connection, offers one service with a write and a notify characteristic, hands each write to
 * onWrite and sends notifications in packets of at most 20 bytes.
 */
abstract class GattDevice(private val addr: String, service: String, tx: String, rx: String) {
    private val service = BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val txChar = BluetoothGattCharacteristic(UUID.fromString(tx), BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val rxChar = BluetoothGattCharacteristic(UUID.fromString(rx), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private lateinit var gatt: BluetoothGatt
    private lateinit var app: BluetoothGattCallback
    var connections = 0
    @Volatile var answering = true
    @Volatile private var discovered = false

    init {
        rxChar.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        this.service.addCharacteristic(txChar)
        this.service.addCharacteristic(rxChar)
    }

    abstract fun onWrite(bytes: ByteArray)

    /** Waits for the app's next connect and accepts it. */
    fun accept(timeoutMs: Long) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr)
        val end = System.currentTimeMillis() + timeoutMs
        while (shadowOf(device).bluetoothGatts.size <= connections) {
            check(System.currentTimeMillis() < end) { "no connect from the app" }
            AppStart.runMainLooper(50)
        }
        gatt = shadowOf(device).bluetoothGatts[connections++]
        app = shadowOf(gatt).gattCallback
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                discovered = true
                app.onServicesDiscovered(g, status)
            }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val bytes = c.value.copyOf()
                app.onCharacteristicWrite(g, c, status)
                if (c == txChar && answering)
                    onWrite(bytes)
            }
        })
        // Reported again until the app, which takes it only once connectGatt has returned to it,
        // goes on to discover the services.
        discovered = false
        while (!discovered) {
            check(System.currentTimeMillis() < end) { "the app did not take the connection" }
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED)
            Thread.sleep(300)
        }
    }

    /** One notification, as the device sends it. */
    fun notify(packet: ByteArray) {
        synchronized(this) {
            rxChar.value = packet
            app.onCharacteristicChanged(gatt, rxChar)
        }
    }

    fun notifyChunked(bytes: ByteArray) {
        for (from in bytes.indices step 20)
            notify(bytes.copyOfRange(from, minOf(from + 20, bytes.size)))
    }
}
