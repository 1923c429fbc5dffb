/*
 * Makes sure the device location settings satisfy a LocationRequest, asks the user to turn
 * location on when needed, and reports the outcome through the finished and successful flags.
 * start registers a result launcher on the fragment once. Then, on a worker thread, it runs
 * checkGeolocation, a blocking check, and if that fails it calls geolocationEnableRequest, which
 * can show the system dialog. start must run before the fragment reaches STARTED, as
 * registerForActivityResult requires. Callers poll isFinished, then read isSuccessful.
 */
package com.dormevio.bpps

import android.app.Activity
import android.app.PendingIntent
import android.content.IntentSender

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes

import java.util.concurrent.atomic.AtomicBoolean

/**
 * finished and successful hold the outcome of start. They are set by the launcher callback, the
 * settings check's callback or the worker thread, and callers poll them.
 */
class GeolocationEnabler {
    @Volatile var finished: Boolean = false
    @Volatile var successful: Boolean = false
    /**
     * Set once by start and reused for the dialog; once it is non-null, later start calls do
     * nothing.
     */
    var resolutionForResult: ActivityResultLauncher<IntentSenderRequest>? = null

    fun isFinished(): Boolean {
        return finished
    }

    fun isSuccessful(): Boolean {
        return successful
    }

    /**
     * Blocks until the settings check answers or 10 s pass, and returns true only for SUCCESS. A
     * timeout, RESOLUTION_REQUIRED and SETTINGS_CHANGE_UNAVAILABLE all give false. It busy-waits,
     * so call it off the main thread, as start does.
     */
    internal fun checkGeolocation(activity: Activity, locationRequest: LocationRequest): Boolean {
        var upperResult = false
        // This local, not the field, is what the callback sets and the loop polls, so the class
        // state is untouched here. The callback runs on another thread, hence the atomic.
        val finished = AtomicBoolean(false)
        val googleApiClient = GoogleApiClient.Builder(
            activity
        )
            .addApi(LocationServices.API).build()
        googleApiClient.connect()
        var builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)
        val result = LocationServices.SettingsApi.checkLocationSettings(
            googleApiClient,
            builder.build()
        )
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {
                var status: Status = result.getStatus()
                // Status codes other than these three leave the flag unset, so the loop below ends
                // only by the 10 s timeout.
                when (status.getStatusCode()) {


                    LocationSettingsStatusCodes.SUCCESS -> {
                        upperResult = true
                        finished.set(true)
                    }
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        upperResult = false
                        finished.set(true)
                    }

                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        upperResult = false
                        finished.set(true)
                    }
                }
            }
        })
        // wait up to 10 s for the settings check result
        val startTick = System.currentTimeMillis()
        while (true) {
            if (finished.get())
                break;
            var tick = System.currentTimeMillis()
            // A timeout counts as a failed check, so start goes on to request enabling.
            if (tick - startTick > 10000) {
                googleApiClient.disconnect()
                return false
            }
        }
        googleApiClient.disconnect()
        return upperResult;
    }

    /**
     * RESOLUTION_REQUIRED shows the system dialog, and the launcher registered in start then sets
     * finished. SUCCESS and SETTINGS_CHANGE_UNAVAILABLE set finished at once, with their outcome.
     */
    fun geolocationEnableRequest(activity: Activity, locationRequest: LocationRequest) {
        val googleApiClient = GoogleApiClient.Builder(
            activity
        )
            .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(
            googleApiClient,
            builder.build()
        )
        // Unlike checkGeolocation this returns at once; the flags are set later, from this
        // callback or from the launcher.
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {
                val status: Status = result.getStatus()
                when (status.getStatusCode()) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        successful = true
                        finished = true
                    }
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->

                        try {
                            // Show the system dialog through the registered launcher
                            val resolution: PendingIntent = status.getResolution()!!
                            val intentSenderRequest =
                                IntentSenderRequest.Builder(resolution).build()
                            // With no launcher registered the callback returns here, and finished
                            // stays false.
                            val resolutionForResult = resolutionForResult ?: return;
                            resolutionForResult.launch(intentSenderRequest)
                        } catch (e: IntentSender.SendIntentException) {
                            // Ignore the error.
                        }

                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        successful = false
                        finished = true
                    }
                }
                // The client is released once the status is handled; the dialog outcome arrives
                // later through the launcher.
                googleApiClient.disconnect()
            }
        })
    }


    fun start(fragment: Fragment, locationRequest: LocationRequest):Unit {
        // Locking on this makes concurrent start calls register the launcher and spawn the worker
        // only once.
        synchronized(this, {
            if (resolutionForResult == null) {
                resolutionForResult =
                    fragment.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult())
                    { activityResult ->

                        if (activityResult.resultCode == Activity.RESULT_OK) {
                            successful = true;
                        } else {
                            successful = false;
                        }
                        finished = true;
                    }

                kotlin.concurrent.thread {
                    // fragment.activity is read on the worker thread. If the fragment is detached
                    // it is null, and neither flag is ever set.
                    val activity = fragment.activity
                    if (activity != null) {
                        // A passing check sets both flags at once. A failing or timed-out check
                        // falls through to the request, whose outcome comes later.
                        if (!checkGeolocation(activity, locationRequest)) {
                            geolocationEnableRequest(activity, locationRequest);
                        }
                        else
                        {
                            successful = true;
                            finished = true;
                        }
                    }
                }
            }
        })
    }
}
