// Stand-in for info.mqtt.android.service.MqttAndroidClient (not served by a registry here): hands
// on to Eclipse Paho's MqttAsyncClient. As the Android client does, it calls listeners and the
// MqttCallback on the main thread, after the call that returned the token has returned.
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.MqttToken
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttAndroidClient(context: Context, private val serverURI: String, private val clientId: String) {
    private val handler = Handler(Looper.getMainLooper())
    private var client: MqttAsyncClient? = null
    private var callback: MqttCallback? = null

    private val mainThreadCallback = object : MqttCallback {
        override fun connectionLost(cause: Throwable?) {
            onMain { callback?.connectionLost(cause) }
        }

        override fun messageArrived(topic: String?, message: MqttMessage?) {
            onMain { callback?.messageArrived(topic, message) }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            onMain { callback?.deliveryComplete(token) }
        }
    }

    /**
     * Runs block on the main thread once no call of this client is running and a moment has
     * passed, as the service's round trip would take, so that the caller has stored the token
     * before anything reports on it. The moment is waited out in real time here: a delayed post
     * would only wait for Robolectric's clock, which the test thread moves on at will.
     */
    private fun onMain(block: () -> Unit) {
        Thread.sleep(20)
        handler.post {
            synchronized(this) {}
            block()
        }
    }

    fun setCallback(callback: MqttCallback?) {
        this.callback = callback
    }

    fun connect(userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        connect(MqttConnectOptions(), userContext, callback)

    @Synchronized
    fun connect(options: MqttConnectOptions, userContext: Any?, callback: IMqttActionListener?): IMqttToken {
        val token = newToken(userContext, callback)
        try {
            val newClient = MqttAsyncClient(serverURI, clientId, MemoryPersistence())
            newClient.setCallback(mainThreadCallback)
            client = newClient
            newClient.connect(options, null, onMainThread(token))
        } catch (e: Exception) {
            onMainThread(token).onFailure(token, e)
        }
        return token
    }

    @Synchronized
    fun subscribe(topic: String, qos: Int): IMqttToken {
        val token = newToken(null, null)
        try {
            client!!.subscribe(topic, qos, null, onMainThread(token))
        } catch (e: Exception) {
            onMainThread(token).onFailure(token, e)
        }
        return token
    }

    @Synchronized
    fun publish(topic: String, message: MqttMessage): IMqttDeliveryToken =
        client!!.publish(topic, message)

    /** Closes the connection; a failure, such as a connection already lost, goes to the token. */
    @Synchronized
    fun disconnect(): IMqttToken {
        val token = newToken(null, null)
        try {
            client!!.disconnect(null, onMainThread(token))
        } catch (e: Exception) {
            onMainThread(token).onFailure(token, e)
        }
        return token
    }

    private fun newToken(userContext: Any?, listener: IMqttActionListener?): MqttToken {
        val token = MqttToken(clientId)
        token.userContext = userContext
        token.actionCallback = listener
        return token
    }

    /**
     * Reports the outcome of a Paho call to the listener that is set on the client's own token
     * when the main thread gets to it.
     */
    private fun onMainThread(token: MqttToken) = object : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            onMain { token.actionCallback?.onSuccess(token) }
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable) {
            onMain { token.actionCallback?.onFailure(token, exception) }
        }
    }
}
