/*
 * Detects free fall from a stream of readings. A value below the threshold starts a timer, and a
 * value above it ends the episode. Once an episode lasts longer than ten times freeFallDuration
 * milliseconds, BppsApp.putFf is called, and only once per episode. A gap of more than 2000 ms
 * between readings also resets, so a stale start is never reported.
 */
package com.dormevio.bpps

class FfProc(var app: BppsApp) {
    var ffStarted: Boolean = false
    var ffNotified: Boolean = false
    var ffStartTick: Long = 0
    var lastDataTick: Long = 0

    init {
        reset()
    }

    fun reset() {
        ffStarted = false
        ffNotified = false
    }

    fun process(distMg: Double) {
        // On the very first call lastDataTick is still 0, so this resets.
        if(System.currentTimeMillis() - lastDataTick > 2000)
            reset()
        lastDataTick = System.currentTimeMillis()

        if (ffStarted) {
            // For example, freeFallDuration 30 gives a 300 ms limit. A reading exactly at the
            // threshold neither starts nor ends an episode.
            if(!ffNotified && (System.currentTimeMillis() - ffStartTick) > 10*app.settings.freeFallDuration) {
                app.putFf()
                ffNotified = true
            }
            if(distMg > app.settings.freeFallThreshold)
                reset()
        } else
            if(distMg < app.settings.freeFallThreshold) {
                ffStarted = true
                ffStartTick = System.currentTimeMillis()
            }
    }
}
