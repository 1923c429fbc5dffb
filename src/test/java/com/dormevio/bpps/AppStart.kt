package com.dormevio.bpps

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start command (README): starts the app as Android does when its icon is tapped, keeps it
 * running for -Dstart.seconds and prints what the main screen shows every few seconds. Settings
 * given as -Dstart.<key>=<value> are saved first under the keys saveSettings uses. Not part of the
 * default test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val settings = System.getProperties().stringPropertyNames().filter { it.startsWith("start.") && it != "start.seconds" }
            .associate { it.removePrefix("start.") to System.getProperty(it) }
        val seconds = (System.getProperty("start.seconds") ?: "30").toLong()
        val app = RuntimeEnvironment.getApplication() as BppsApp
        val activity = start(app, settings)
        val end = System.currentTimeMillis() + seconds * 1000
        var nextPrint = 0L
        while (System.currentTimeMillis() < end) {
            runMainLooper(200)
            if (System.currentTimeMillis() >= nextPrint) {
                println(describeMainScreen(app, activity))
                nextPrint = System.currentTimeMillis() + 3000
            }
        }
        app.setState(BppsApp.State.Terminate)
        app.stepCounter?.terminate()
        runMainLooper(1000)
        println("Stopped after $seconds s")
    }

    companion object {
        /** Room refuses queries on the main thread, which is the test's thread under Robolectric. */
        fun <T> offMain(block: () -> T): T {
            var result: Result<T>? = null
            thread { result = runCatching(block) }.join()
            return result!!.getOrThrow()
        }

        /** Lets the main thread run until condition holds; fails after the given seconds. */
        fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!condition()) {
                assertTrue("waited for $what", System.currentTimeMillis() < end)
                runMainLooper(100)
            }
        }

        private val stringKeys = setOf("serverUri", "serverLogin", "serverPassword", "id", "gbrafeAddr", "gashubAddr", "beaconNameSpace")

        /** Lets the main thread run what the app posts to it, for about ms milliseconds. */
        fun runMainLooper(ms: Long) {
            val end = System.currentTimeMillis() + ms
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            } while (System.currentTimeMillis() < end)
        }

        /**
         * Saves the settings as the Settings screen would (the server defaults to this machine),
         * creates MainActivity, accepts every permission prompt as a user would and runs the
         * service the app starts.
         */
        fun start(app: BppsApp, settings: Map<String, String>): MainActivity {
            val editor = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
            editor.putString("serverUri", "tcp://127.0.0.1:1883")
            for ((key, value) in settings) {
                if (key in stringKeys) editor.putString(key, value) else editor.putInt(key, value.toInt())
            }
            editor.commit()

            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller!!.get()
            var handled: Any? = null
            for (round in 0 until 20) {
                val dialog = ShadowAlertDialog.getLatestDialog() as? AlertDialog
                if (dialog != null && dialog.isShowing)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                val request = shadowOf(activity).lastRequestedPermission
                if (request != null && request !== handled) {
                    handled = request
                    shadowOf(app).grantPermissions(*request.requestedPermissions)
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                }
                runMainLooper(50)
            }
            val serviceIntent = shadowOf(app).nextStartedService
            Robolectric.buildService(BppsService::class.java, serviceIntent).create().startCommand(0, 1)
            runMainLooper(1000)
            return activity
        }

        private var controller: ActivityController<MainActivity>? = null

        /** Recreates the activity that start made, as Android does after a rotation. */
        fun recreate(): MainActivity {
            val activity = controller!!.recreate().get()
            runMainLooper(500)
            return activity
        }

        private fun texts(view: View?): String = when (view) {
            is TextView -> view.text.toString()
            is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" ")
            else -> ""
        }

        private fun rows(activity: MainActivity, id: Int): String {
            val list = activity.findViewById<RecyclerView>(id) ?: return ""
            return (0 until list.childCount).joinToString("; ") { texts(list.getChildAt(it)) }
        }

        fun describeMainScreen(app: BppsApp, activity: MainActivity): String {
            fun shown(id: Int) = activity.findViewById<View>(id)?.let { if (it.isShown) texts(it) else "" } ?: ""
            return listOf(
                "server: ${shown(R.id.serverName)} (${app.serverProc?.state})",
                "scan list: ${rows(activity, R.id.scanList)}",
                "linked devices: ${rows(activity, R.id.linkedList)} ${shown(R.id.noLinkDevices)}",
                "gas: ${listOf(R.id.gasanLayout0, R.id.gasanLayout1, R.id.gasanLayout2, R.id.gasanLayout3, R.id.gasanDummyLayout).map { shown(it) }.filter { it.isNotBlank() }.joinToString("; ")} | ${shown(R.id.gashubLayout)}",
                "bracelet: ${shown(R.id.gbrafeLayout)} | ${shown(R.id.gbrafeState2)} pulse ${shown(R.id.pulseValue)}",
                "steps: ${shown(R.id.stepCtrLayout)}"
            ).joinToString("\n", prefix = "--- main screen\n")
        }
    }
}
