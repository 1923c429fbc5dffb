/*
 * Detects movement and free fall from accelerometer samples given in m/s². process takes each
 * 3-axis sample. When free-fall detection is enabled it passes the sample's magnitude in mg to
 * FfProc, and it sets a movement flag when the change from the previous sample exceeds moveThresh.
 * getMoveInfo reports that flag and clears it, but returns nothing while data is stale or too soon
 * after lastResetTick.
 */
package com.dormevio.bpps

import kotlin.math.sqrt

class MovAcc
{
    private val app:BppsApp
    private var lastAccValues: FloatArray? = null
    var lastDataTick = 0L   // [ms] last data received tick
    var lastMovTick = 0L    // [ms] last movement tick
    var lastResetTick = System.currentTimeMillis()    // [ms] last reset tick
    private var moveFlag:Boolean = false

    var ffProc:FfProc

    constructor(app:BppsApp)
    {
        this.app = app
        ffProc = FfProc(app)
    }

    fun sqr(value:Float):Float
    {
        return value * value
    }

    fun process(accValues:FloatArray?) {    // [m/s^2]
        if (accValues == null)
            return

        // Free-Fall detector
        if (app.settings.freeFallEnable)
        {
            // Vector magnitude converted to mg; for example (0, 0, 9.8) gives 1000 mg, about 1 g
            // at rest, while a free fall drives it toward 0.
            var summVectorCoord = sqrt(sqr(accValues[0]) + sqr(accValues[1]) + sqr(accValues[2])) / 9.8 * 1000.0
            ffProc.process(summVectorCoord)
        }

        // Movement detector
        if (lastAccValues != null)
        {
            // Euclidean distance between consecutive samples; the first sample has no predecessor,
            // so it is only stored.
            val dist = sqrt((sqr(lastAccValues!![0] - accValues[0]) + sqr(lastAccValues!![1] - accValues[1]) + sqr(lastAccValues!![2] - accValues[2])).toDouble())  // [m/s^2]
            val distMg = dist / 9.8 * 1000.0       // [mg]

            if (distMg > app.settings.moveThresh)
            {
                lastMovTick = System.currentTimeMillis()
                moveFlag = true
            }
        }

        // Values are copied rather than the reference kept, so later changes to the caller's array
        // cannot alter the stored previous sample.
        if (lastAccValues == null)
            lastAccValues = FloatArray(3)
        for (n in 0..2)
            lastAccValues!![n] = accValues[n]

        lastDataTick = System.currentTimeMillis()
    }

    fun getMoveInfo():MovInfo?
    {

        // Gives null if no sample arrived for over 10 s.
        if (System.currentTimeMillis() - lastDataTick > 10_000) {
            return null       // sensor data is lost
        }
        if (System.currentTimeMillis() - lastResetTick < 40_000) { // time is required to let MEMS filters settle down
            return null
        }

        // moving needs the flag set since the last call and a movement within 1.5 × locationPeriod
        // seconds; locationPeriod 60 allows 90,000 ms. notMoving40 needs over 40 s without
        // movement.
        val retVal = MovInfo(moveFlag && (System.currentTimeMillis() - lastMovTick < app.settings.locationPeriod * 1.5 * 1000),
                        (System.currentTimeMillis() - lastResetTick > 40000) && (System.currentTimeMillis() - lastMovTick > 40000))

        // Clearing here means each flagged movement is reported by one call only.
        moveFlag = false

        return retVal

    }


    data class MovInfo(val moving:Boolean, val notMoving40:Boolean)


}
