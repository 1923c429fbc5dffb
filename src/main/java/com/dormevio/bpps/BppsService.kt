/*
 * Keeps the app's background work alive as a foreground service and hosts a state machine over
 * StateProcessor objects. setState only records a requested State. The loop in threadProc notices
 * the difference, calls terminateState on the old processor, builds and initialises the new one,
 * and then calls processState on it on each pass. onStartCommand posts the ongoing notification
 * that foreground status requires. onDestroy requests Terminate so the loop can end, quits the
 * handler looper and tells BppsApp the service is gone.
 */
package com.dormevio.bpps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log

import androidx.core.app.NotificationCompat

class BppsService : Service() {

    /**
     * States the worker loop can switch to. Undefined and Terminate map to no processor, and
     * Terminate also ends the loop.
     */
    enum class State {
        Undefined,
        Idle,
        Terminate,
        Default,
        Scan,
        Brafe
    }

    private lateinit var serviceLooper: Looper
    private lateinit var serviceHandler: ServiceHandler
    private var started = false

    /**
     * state is the one the loop has applied and statePending the one last requested. They start
     * unequal, so the first pass after permissions are granted builds an IdleStateProc.
     */
    private var state = State.Undefined
    private var statePending = State.Idle

    val CHANNEL_ID = "ForegroundServiceChannel"

    /**
     * Runs on the background HandlerThread's looper. Each message blocks that thread for five
     * seconds and then calls stopSelf with the start id carried in arg1.
     */
    private inner class ServiceHandler(looper: Looper): Handler(looper) {
        override fun handleMessage(msg: Message) {

            try {
                // Normally we would do some work here, like download a file.
                // For our sample, we just sleep for 5 seconds.
                Thread.sleep(5000)
            } catch (e: InterruptedException) {
                // Restore interrupt status.
                Thread.currentThread().interrupt()
            }

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1)
        }
    }

    private fun threadProc(context: Context) {
        var stateProc: StateProcessor? = null

        Log.d("BPPSL", "Started")
        // Lets a processor ask whether the loop is ending. It reads state, which only this loop
        // itself sets.
        val terminateObj: BppsApp.TerminateObj = BppsApp.TerminateObj {
            state == State.Terminate
        }

        while (state != State.Terminate) {
            // Until BppsApp reports permissions granted, no processor is built and the loop just
            // polls every 100 ms.
            if (!(application as BppsApp).permissionsOk) {
                Thread.sleep(100)
            } else {
                // The old processor is ended before the new one is created, so two never run at
                // once. state is updated only after initState returns, so a request made in the
                // meantime is picked up on a later pass.
                if (statePending != state) {
                    if (stateProc != null) {
                        stateProc.terminateState()
                        stateProc = null
                    }

                    stateProc = when (statePending) {
                        State.Undefined -> null
                        State.Idle -> IdleStateProc()
                        State.Terminate -> null
                        State.Default -> DefaultStateProc()
                        State.Scan -> ScanStateProc()
                        State.Brafe -> BrafeStateProc()
                    }

                    stateProc?.initState(context)

                    state = statePending
                }

                // Called on every pass with no delay of its own, so the pace of this loop is left
                // to the processor.
                stateProc?.processState(terminateObj)
            }
        }
        Log.d("BPPSL", "Terminated")
    }

    /**
     * Only records the request, and the switch happens on the loop's next check. A request that is
     * replaced before then is never applied.
     */
    fun setState(state: State) {
        statePending = state
    }

    /**
     * A background-priority HandlerThread gives ServiceHandler its own thread. Its looper is quit
     * in onDestroy.
     */
    override fun onCreate() {
        // Начинаем тяжелую работу на HandlerThread
        val thread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()

        // Получаем HandlerThread и используем его Looper для нашего Handler
        serviceLooper = thread.looper
        serviceHandler = ServiceHandler(thread.looper)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val notificationText = "App is running in background"
            //Create a notification builder that's compatible with platforms >= version 26
            val NOTIFICATION_CHANNEL_ID = "com.dormevio.bpps"
            val channelName = "Bpps Background Service"
            val chan = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE)

            chan.lightColor = Color.BLUE
            chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(chan)
            val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

            val notification: Notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notificationText)
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()

            // From API 29 a foreground service type is passed, declared here as location. Every
            // branch uses id 1001, so repeated starts replace one notification instead of adding
            // more.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else
                startForeground(1001, notification)
        }
        else {
            val notificationText = "App is running in background"
            val notificationBuilder = NotificationCompat.Builder(this)
            val notification: Notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notificationText)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
            startForeground(1001, notification)
        }

        // Если нас прервут в процессе запроса, не пытаемся перезапустить
        // службу с нулевым значением Intent
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null;
    }

    /**
     * Terminate is requested first. The worker loop then ends the current processor, applies
     * Terminate and exits on its next check.
     */
    override fun onDestroy() {
        Log.d("BPPSL", "Service onDestroy")
        setState(State.Terminate)
        serviceLooper.quit()
        val app = applicationContext as BppsApp
        app.onServiceDestroyed()
        super.onDestroy()
    }

    /**
     * Removing the app's task stops the service, which then runs onDestroy.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        println("onTaskRemoved called")
        super.onTaskRemoved(rootIntent)
        //stop service
        stopSelf()
    }
}
