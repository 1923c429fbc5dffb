/*
 * A StateProcessor that connects to an MQTT broker when the state is entered and then, while
 * connected, publishes a numbered test payload to a fixed topic about once a second. The
 * connection is asynchronous: initState returns at once, and the callbacks move connStatus from
 * Connecting to Connected or Failed. processState only checks that field on each pass.
 * terminateState disconnects the client when the service leaves this state.
 */
package com.dormevio.bpps

import android.content.Context
import android.util.Log

import info.mqtt.android.service.MqttAndroidClient

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

class DefaultStateProc: StateProcessor() {

    private lateinit var mqttAndroidClient: MqttAndroidClient

    var lastInfoTick = 0L

    var testCtr = 0

    enum class ConnStatus {
        Idle,
        Connected,
        Connecting,
        Failed
    }

    /**
     * Written by the connect callbacks and read by processState, possibly on different threads, so
     * it is marked volatile.
     */
    @Volatile var connStatus = ConnStatus.Idle

    override fun initState(context: Context) {
        lastInfoTick = System.currentTimeMillis()
        testCtr = 0

        val applicationContext = context.applicationContext
        val serverUri = "tcp://192.168.0.51:1883"
        val clientId = ""
        // A new client is made each time this state is entered. Nothing here reconnects, so after
        // Failed no publishing happens until the state is left and entered again.
        mqttAndroidClient = MqttAndroidClient(applicationContext, serverUri, clientId)

        try {
            connStatus = ConnStatus.Connecting

            mqttAndroidClient.connect(null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    connStatus = ConnStatus.Connected
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    connStatus = ConnStatus.Failed
                    exception.printStackTrace()
                }
            })
        } catch (e: MqttException) {
            connStatus = ConnStatus.Failed
            e.printStackTrace()
        }

        Log.d("BPPSL", "Default init")
    }

    override fun processState(terminateObj: BppsApp.TerminateObj) {
        if(System.currentTimeMillis() - lastInfoTick > 1000) {
            lastInfoTick = System.currentTimeMillis()

            if (connStatus == ConnStatus.Connected) {
                // Payloads run Test0, Test1, ... The counter advances only with a publish that
                // went out, so a failed one is tried again a second later.
                val data = "Test" + testCtr
                val topic = "Test/Topic"

                try {
                    val mqttMessage = MqttMessage(data.toByteArray(Charsets.UTF_8))
                    // QoS 2 asks for exactly-once delivery. publish returns without waiting for
                    // that delivery, so the counter advances once the message is handed to the
                    // client.
                    mqttMessage.qos = 2
                    mqttMessage.isRetained = false
                    mqttAndroidClient.publish(topic, mqttMessage)
                    testCtr++
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Log.d("BPPSL", "Default working")
        }
        Thread.sleep(100)
    }

    override fun terminateState() {
        Log.d("BPPSL", "Default terminate")
        // initState must have run first, since the client is lateinit.
        mqttAndroidClient.disconnect()
    }
}
