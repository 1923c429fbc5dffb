/*
 * Idle state: each processState call only sleeps 100 ms and logs a heartbeat once more than a
 * second has passed since the last one.
 */
package com.dormevio.bpps

import android.content.Context
import android.util.Log

class IdleStateProc : StateProcessor() {
    var lastInfoTick: Long = 0
    override fun initState(context: Context) {
        // Starting the tick here delays the first heartbeat until more than a second after
        // initState.
        lastInfoTick = System.currentTimeMillis()
        Log.d("BPPSL", "Idle init")
    }

    override fun processState(terminateObj: BppsApp.TerminateObj) {
        // log a heartbeat at most once per second
        if(System.currentTimeMillis() - lastInfoTick > 1000) {
            lastInfoTick = System.currentTimeMillis()
            Log.d("BPPSL", "Idle working")
        }
        Thread.sleep(100)
    }

    override fun terminateState() {
        Log.d("BPPSL", "Idle terminate")
    }
}
