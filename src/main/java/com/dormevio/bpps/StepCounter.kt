/*
 * Keeps a running step total for the current day from a cumulative step sensor and stores it in
 * preferences and a Room table. onStep turns each sensor total into an increment on curStepCtr. A
 * background thread, started by start, calls process every 500 ms. process moves the change since
 * prevStepCtr into stepInfo, begins a new zeroed record when the day number changes, and saves at
 * most every ten seconds. Until start has run, activity and stepDb are null, so nothing is stored
 * or looked up.
 */
package com.dormevio.bpps

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class StepCounter {

    /**
     * day is a day number from currentDay, and 0 means no day is loaded; stepCtr is that day's
     * total.
     */
    data class StepInfo(var day: Int, var stepCtr: Int)

    var activity: AppCompatActivity? = null

    var stepInfo: StepInfo = StepInfo(0, 0)

    var prevStepCtr = 0
    var curStepCtr = 0

    /**
     * Starts at 0, so the first process call with a day set saves at once.
     */
    var stepSaveTick: Long = 0 // time of last counter save;

    @Volatile var terminate:Boolean = false

    var stepDb: StepDb? = null

    /**
     * Writes nothing when no day is set, so the stored values are left as they were; commit writes
     * synchronously.
     */
    private fun saveStepInfo() {
        val act = activity ?: return
        val preferences = act.getPreferences(Context.MODE_PRIVATE)
        val editor = preferences.edit()
        if (stepInfo.day != 0) {
            editor.putInt("stepDay", stepInfo.day)
            editor.putInt("stepCtr", stepInfo.stepCtr)
        }
        editor.commit()
    }

    /**
     * Looks the day up first because updateByDay changes no rows when the day has no row yet.
     */
    private fun updateStepDbItem(day:Int, stepCtr:Int) {
        val db = stepDb ?: return
        val itm = db.loadByDay(day)

        if (itm.isEmpty()) {
            // uid 0 lets Room assign the primary key.
            val item = StepDb.Item(0, stepCtr, day)
            db.insert(item)
        } else {
            db.updateByDay(day, stepCtr)
        }
    }

    private fun updateStepDb() {
        if (stepInfo.day == 0) {
            return
        }

        updateStepDbItem(stepInfo.day, stepInfo.stepCtr)
    }


    /**
     * Falls back to day 0 when there is no activity or no stored day. If the stored day is older
     * than today, process then flushes it to the table and starts today at 0.
     */
    private fun loadStepInfo() {
        stepInfo = StepInfo(0,0)
        val act = activity ?: return
        val preferences = act.getPreferences(Context.MODE_PRIVATE)
        stepInfo.day = preferences.getInt("stepDay", 0)
        stepInfo.stepCtr = preferences.getInt("stepCtr", 0)

        if (stepInfo.day == 0) {
            stepInfo = StepInfo(0,0)
        }
    }

    fun start(activity: AppCompatActivity) {
        dayShift = 0
        this.activity = activity
        stepDb = StepDb()
        stepDb?.init(activity)
        loadStepInfo()
        thread {
            while (!terminate) {
                Thread.sleep(500)
                process()
            }
        }

    }

    fun terminate() {
        terminate = true
    }

    /**
     * A day change is handled first, so the old total reaches the table before the record is
     * replaced.
     */
    fun process() {
        val newDay = currentDay
        if (newDay != stepInfo.day) {
            updateStepDb()
            stepInfo = StepInfo(newDay, 0)
        }
        // read the counter once, it is changed from another thread
        val curCtr = curStepCtr
        // Example: prevStepCtr 100 and curStepCtr 130 add 30 to today's total.
        val stepsToAdd = curCtr - prevStepCtr
        prevStepCtr = curCtr
        if (stepsToAdd != 0) {
            stepInfo = StepInfo(stepInfo.day, stepInfo.stepCtr+stepsToAdd)

        }
        // Saves to both stores at most once every 10 seconds while a day is set.
        if ((stepInfo.day != 0) &&
            (System.currentTimeMillis() - stepSaveTick > 10*1000)) {
            Log.d("STEP", "stepCounter=${stepInfo.stepCtr}")
            saveStepInfo()
            updateStepDb()
            stepSaveTick = System.currentTimeMillis()
        }
    }

    /**
     * The sensor's total since the device started; -1 until its first event, which only sets the
     * base.
     */
    private var sensorSteps = -1

    /**
     * Example: a first event of 5000 only sets the base, and a next event of 5012 adds 12.
     */
    fun onStep(total: Int) {
        if (sensorSteps >= 0)
            curStepCtr += total - sensorSteps
        sensorSteps = total
    }

    /**
     * Today comes from memory; other days come from the table, or null when there is no database
     * or no row.
     */
    fun getStepCounterVal(day: Int) : Int? {
        if (stepInfo.day == day) {
            return stepInfo.stepCtr
        }

        val db = stepDb ?: return null
        val itm = db.loadByDay(day)

        if (itm.isEmpty()) {
            return null
        }

        return itm[0].stepCtr
    }

    companion object {

        var dayShift = 0L

        /**
         * Counts whole days since the epoch, so days roll over at UTC midnight; dayShift is in
         * milliseconds, and adding 86,400,000 moves forward one day.
         */
        val currentDay: Int
            get() {
                val daySeq: Long
                val stepTime = System.currentTimeMillis() + dayShift
                daySeq = stepTime / 1000 / 60 / 60 / 24
                return daySeq.toInt()
            }
    }
}
