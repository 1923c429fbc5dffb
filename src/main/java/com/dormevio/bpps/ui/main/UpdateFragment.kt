package com.dormevio.bpps.ui.main

import androidx.fragment.app.Fragment

import java.util.Timer
import java.util.TimerTask

// rodic pro vsechny fragmenty, ktere si pravidelne updatuji svuj interface
// fragmenty si udrzuji vlastni updateInterface()
open class UpdateFragment : Fragment() {
    lateinit var updateTimer: Timer // Timer = plánovač(scheduler) úloh

    var updateCtr = 0 // vnitrni pocitadlo pro aktualizaci interface

    override fun onStart() {
        // Restarts at each start, so updateInterface gets 0 on the first tick.
        updateCtr = 0
        super.onStart()
        updateTimer = Timer() // vytvoří scheduler
        // první spuštění hned po zavolaní, cyklení po 100ms
        updateTimer.schedule(object : TimerTask() {
            override fun run() {
                // The timer runs on its own thread; the UI work is posted to the UI thread and
                // skipped while no activity is attached.
                activity?.runOnUiThread {
                    updateInterface(updateCtr++)
                }
            }
        }, 0, 100)
    }

    // The timer ends with the screen's stop; the next start makes a new one.
    override fun onStop() {
        updateTimer.cancel()
        super.onStop()
    }

    open fun updateInterface(updateCtr: Int) {}
}
