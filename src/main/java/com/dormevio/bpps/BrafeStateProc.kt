/*
 * A StateProcessor that only logs a line about once a second. It sleeps 100 ms per call so the
 * service loop does not spin.
 */
package com.dormevio.bpps

import android.content.Context
import android.util.Log

class BrafeStateProc: StateProcessor() {
    override fun initState(context: Context) {
        lastInfoTick = System.currentTimeMillis()
    }

    override fun processState(terminateObj: BppsApp.TerminateObj) {
        if(System.currentTimeMillis() - lastInfoTick > 1000) {
            lastInfoTick = System.currentTimeMillis()
            Log.d("BPPSL", "Brafe working")
        }
        Thread.sleep(100)
    }

    override fun terminateState() {
    }
    var lastInfoTick = 0L
}
