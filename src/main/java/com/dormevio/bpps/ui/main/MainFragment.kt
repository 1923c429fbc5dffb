/*
 * Builds and keeps refreshing the main screen: start/stop scan buttons, scan, link and sensor
 * lists, step counter table and bar chart, gashub and gbrafe readings, server status and action
 * bar items. Views come from a data-bound layout inflated in onCreateView, which also wires the
 * adapters and the four gasan slots. After that, updateInterface is called with a growing counter;
 * it redraws some parts on every call and others only when the counter hits a multiple of a
 * period. Cached fields such as gashubDataTick, barsStepCounterDay and the menu item states skip
 * work when the app's data has not changed. The options menu is stored when created and read by
 * the menu item updaters.
 */
package com.dormevio.bpps.ui.main

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.dormevio.bpps.BppsApp
import com.dormevio.bpps.GashubProcessor
import com.dormevio.bpps.MainActivity
import com.dormevio.bpps.R
import com.dormevio.bpps.ServerProc
import com.dormevio.bpps.StepCounter
import com.dormevio.bpps.databinding.MainFragmentBinding
import java.util.Date
import kotlin.concurrent.thread
import kotlin.experimental.and

/**
 * updateInterface is overridden from UpdateFragment, which passes in updateCtr, and this class
 * calls the super version last.
 */
class MainFragment : UpdateFragment() {

    /**
     * Periods are counted in updateInterface calls, and the counter is tested with modulo. With
     * updateCtr 40, all three checks pass. With 30, only the link list and message checks pass.
     */
    private val UPDATE_SCANLIST_PERIOD = 20
    private val UPDATE_LINKLIST_PERIOD = 10
    private val UPDATE_NEWMESSAGES_SHOW_CHECK = 10


    private lateinit var viewModel: MainViewModel

    /**
     * Starts geoEnabler with a new location request before the base fragment attaches, so that
     * happens each time the fragment is attached to a context.
     */
    override fun onAttach(context: Context) {
        val app = context.applicationContext as BppsApp
        app.geoEnabler.start(this, app.createLocationRequest())
        super.onAttach(context)
    }

    /**
     * Day for which the two previous-day step items were last drawn. It is set to 0 so the first
     * scan-period update always fills them.
     */
    private var interfaceStepCounterDay = 0L

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, onCreateOptionsMenu is not invoked, menu stays null, and the SOS,
        // message and server link icons are never updated.
        setHasOptionsMenu(true)

        val ab = (activity as MainActivity).supportActionBar
        ab?.setDisplayHomeAsUpEnabled(false)
        activity?.title = Html.fromHtml("<font color=\"#000000\"></font>")
        ab?.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        binding = DataBindingUtil.inflate(inflater, R.layout.main_fragment, container, false)
        // onCreateView can run again with a new binding, so the slot list is rebuilt instead of
        // appended to. Slot index i shows gashubData.sensorData[i], so only four sensors have
        // views.
        gasanLayouts.clear()
        gasanLayouts.add(GasanLayout(binding.gasanLayout0, binding.gasanGasType0, binding.gasanDimension0,
            binding.gasanValue0, binding.gasanAlarm0))
        gasanLayouts.add(GasanLayout(binding.gasanLayout1, binding.gasanGasType1, binding.gasanDimension1,
            binding.gasanValue1, binding.gasanAlarm1))
        gasanLayouts.add(GasanLayout(binding.gasanLayout2, binding.gasanGasType2, binding.gasanDimension2,
            binding.gasanValue2, binding.gasanAlarm2))
        gasanLayouts.add(GasanLayout(binding.gasanLayout3, binding.gasanGasType3, binding.gasanDimension3,
            binding.gasanValue3, binding.gasanAlarm3))

        val app = context?.applicationContext as BppsApp
        // The buttons only switch the app-wide state; any scanning itself happens outside this
        // fragment.
        binding.btnStart.setOnClickListener {
            app.setState(BppsApp.State.Scan)
        }

        binding.btnStop.setOnClickListener {
            app.setState(BppsApp.State.Idle)
        }

        // Each adapter is built from the application object and gets fresh data only when
        // updateInterface calls its updateData.
        scanListArrayAdapter = ScanListArrayAdapter(app)
        binding.scanList.layoutManager = LinearLayoutManager(context)
        binding.scanList.adapter = scanListArrayAdapter

        linkListArrayAdapter = LinkListArrayAdapter(app)
        binding.linkedList.layoutManager = LinearLayoutManager(context)
        binding.linkedList.adapter = linkListArrayAdapter

        binding.progressBar.progress = 0
        sensorListArrayAdapter = SensorListArrayAdapter(app)
        binding.sensorsList.layoutManager = LinearLayoutManager(context)
        binding.sensorsList.adapter = sensorListArrayAdapter

        // Pending new messages take over the container at once. The flag is cleared so the screen
        // does not open again on the next view creation or the periodic check.
        if (app.newMessagesShow)
        {
            val ft = activity?.supportFragmentManager?.beginTransaction()
            ft?.replace(R.id.container, MessagesFragment(true))
            ft?.addToBackStack(null)
            ft?.commit()
            app.newMessagesShow = false
        }

        // The step layout stays hidden until the first scan-period pass makes it visible. With
        // gashubDataTick reset to 0, the next gashub data counts as new. Counter 0 passes every
        // modulo check, so this call does a full refresh. A sosBtnState of -1 makes updateSosItem
        // reset the SOS icon the next time it runs with a menu.
        binding.stepCtrLayout.visibility = View.GONE
        gashubDataTick = 0
        updateInterface(0)
        sosBtnState = -1
        sosBlinkState = false
        return binding.root
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        // Resetting this value makes the next scan-period update redraw the previous-day step
        // items.
        interfaceStepCounterDay = 0
    }

    /**
     * Every return to this screen puts the app back into Scan, whatever state the Stop button left
     * it in.
     */
    override fun onResume() {
        super.onResume()
        val app = context?.applicationContext as BppsApp
        app.setState(BppsApp.State.Scan)
    }

    override fun onPause() {
        super.onPause()
    }

    private lateinit var scanListArrayAdapter: ScanListArrayAdapter
    private lateinit var linkListArrayAdapter: LinkListArrayAdapter
    private lateinit var sensorListArrayAdapter: SensorListArrayAdapter

    private lateinit var binding: MainFragmentBinding

    /**
     * Views of one gasan slot. layout is hidden, shown and tinted as a whole, and gasDim's text
     * colour is reused to restore gasValue after an alarm.
     */
    data class GasanLayout(val layout: LinearLayout, val gastype: TextView, val gasDim: TextView,
                           val gasValue: TextView, val alarm: TextView)

    var gasanLayouts = ArrayList<GasanLayout>()

    data class GasanAlarm(val flag: Int, var text: String)
    /**
     * Each flag is a bit position tested as 1 shl flag against the alarm code. Array order sets
     * priority: the first entry that matches is shown. A code with bits 9 and 10 both set shows
     * the flag 10 text, because that entry comes before flag 9.
     */
    val gasanAlarms = arrayOf(GasanAlarm(14, "Перегрузка (Overload)"),
                              GasanAlarm(11, "Второй высокий порог (High High Alarm)"),
                              GasanAlarm(10, "Высокий порог (High Alarm)"),
                              GasanAlarm(9, "Низкий порог (Low Alarm)"),
                              GasanAlarm(12, "Прев.ср.кратк. (STEL Alarm)"),
                              GasanAlarm(13, "Прев.ср.смен. (TWA Alarm)"),
                              GasanAlarm(4, "Сбой аппарат. (HW Error)"))
    /**
     * lastTick is the wall time of the previous pass through the gashub branch. gashubDataTick is
     * the app's data tick that the sensor slots were last drawn from.
     */
    var lastTick = 0L
    var gashubDataTick = 0L

    companion object {
        fun newInstance() = MainFragment()
    }

    val stepDays = 7
    /**
     * Index 0 holds today and index i holds i days ago. A null entry means the counter returned no
     * value and is shown as "--" in the table and as 0 in the chart.
     */
    var stepArray = Array<Int?>(stepDays, {i -> 0})
    /**
     * Day on which indexes 1 to 6 of stepArray were last loaded. It makes those reads happen once
     * per day, not once per refresh.
     */
    private var barsStepCounterDay = 0L

    /**
     * Fills the date range label and stepArray, then redraws whichever of the bars and table is
     * visible. Today's count is re-read on every call, because it keeps changing during the day.
     */
    fun updateStepInterface()
    {
        val app = context?.applicationContext as BppsApp
        val curDay = StepCounter.currentDay.toLong()

        // Multiplying by 86 400 000 ms treats curDay as whole days since the epoch. Date.date and
        // Date.month are read in local time, and month is zero-based, hence +1. firstDate is
        // stepDays-1 days back, so the range spans seven days inclusive.
        var lastDate = Date(curDay * 1000 * 60 * 60 * 24)
        var firstDate = Date((curDay - stepDays + 1) * 1000 * 60 * 60 * 24)
        binding.stepDates.text = LinkListArrayAdapter.twoDigits(firstDate.date) + "." + LinkListArrayAdapter.twoDigits(firstDate.month+1) + "-" +
            LinkListArrayAdapter.twoDigits(lastDate.date) + "." + LinkListArrayAdapter.twoDigits(lastDate.month+1)

        // A missing counter or missing value gives 0 here, while older days may keep null, so
        // today's cell never shows "--".
        stepArray[0] = app.stepCounter?.getStepCounterVal(curDay.toInt()) ?: 0

        // When the day changes, for example from 19000 to 19001, indexes 1 to 6 are reloaded for
        // days 19000 down to 18995. While stepCounter is null, older entries keep their previous
        // values and barsStepCounterDay stays unchanged, so the load is retried later.
        if (barsStepCounterDay != curDay && app.stepCounter != null) {
            for (i in 1 until stepDays) {
                stepArray[i] = app.stepCounter?.getStepCounterVal((curDay - i).toInt())
            }
            barsStepCounterDay = curDay
        }


        updateStepBars(curDay)
        updateStepTable(curDay)
    }

    /**
     * Column i shows curDay minus i, using only the day of the month. Nothing is written while the
     * table is not visible.
     */
    fun updateStepTable(curDay: Long)
    {
        var tvDays = arrayOf(binding.stepTableDay0, binding.stepTableDay1, binding.stepTableDay2, binding.stepTableDay3,
            binding.stepTableDay4, binding.stepTableDay5, binding.stepTableDay6)
        var tvSteps = arrayOf(binding.stepTableSteps0, binding.stepTableSteps1, binding.stepTableSteps2, binding.stepTableSteps3,
            binding.stepTableSteps4, binding.stepTableSteps5, binding.stepTableSteps6)
        if (binding.stepTable.visibility != View.VISIBLE) return
        for (i in 0 until stepDays)
        {
            val date = Date((curDay - i) * 1000 * 60 * 60 * 24)
            tvDays[i].text = date.date.toString()
            val steps = stepArray[i];
            if (steps == null)
                tvSteps[i].text = "--"
            else
                tvSteps[i].text = steps.toString()
        }
    }

    var sosBlinkState = false
    private var sosTick = 0L

    /**
     * The chart runs oldest to newest from left to right, while stepArray runs newest first.
     * Nothing is drawn while the chart view is not visible.
     */
    fun updateStepBars(curDay: Long)
    {
        if (binding.stepBars.visibility != View.VISIBLE)
            return

        val xLabels = ArrayList<String>()
        // Seven labels for days curDay-6 through curDay, so label index 0 is the oldest day.
        for (d in curDay-stepDays+1 until curDay+1) {

            val date = Date(d * 1000 * 60 * 60 * 24)
            xLabels.add(date.date.toString())
        }

        val values = ArrayList<BarEntry>()
        for (i in 0 until stepDays) {
            // The index is reversed so that bar 0 takes stepArray[6] and bar 6 takes today's
            // stepArray[0].
            val steps = stepArray[stepDays - 1 - i] ?: 0
            values.add(BarEntry(i.toFloat(), steps.toFloat()))
        }

        val dataSet = BarDataSet(values, "12")
        var colors = ArrayList<Int>()
        // Bars above 30000 steps get the first colour, above 10000 up to 30000 the second, and
        // 10000 or fewer the third. A day with 10000 steps exactly uses the third colour.
        for ((i, x) in values.withIndex())
        {
            if (x.y > 10000) {
                if (x.y > 30000)
                    colors.add(0xFF9F0000.toInt())
                else
                    colors.add(0xFF9F9F00.toInt())
            }
            else
                colors.add(0xFF009F00.toInt())
        }
        dataSet.setColors(colors)
        dataSet.setLabel("")
        dataSet.setDrawValues(false)

        val data = BarData(dataSet)
        // The data set label is cleared a second time in the chart data so no label text is drawn.
        data.dataSetLabels[0] = ""
        binding.stepBars.data = data

        var axis: YAxis = binding.stepBars.axisRight
        // Both Y axes are fixed to 0 to 40000, so bar heights keep one scale from day to day.
        // Counts above 40000 go past the top, and the left axis is hidden.
        axis.axisMaximum = 40000f
        axis.axisMinimum = 0f
        axis = binding.stepBars.axisLeft
        axis.axisMaximum = 40000f
        axis.axisMinimum = 0f
        axis.isEnabled = false

        val axisX = binding.stepBars.xAxis
        axisX.position = XAxis.XAxisPosition.BOTTOM
        // Bar x values are 0 to 6, so value.toInt() indexes xLabels directly.
        axisX.valueFormatter = IAxisValueFormatter { value, _ -> xLabels[value.toInt()] }

        val legend: Legend = binding.stepBars.legend
        legend.isEnabled = false

        val description = Description()
        description.text = ""
        binding.stepBars.description = description
        // Touch is turned off, so the chart cannot be zoomed or dragged away from the fixed layout
        // set above.
        binding.stepBars.setTouchEnabled(false)

        binding.stepBars.setDrawValueAboveBar(false)
        binding.stepBars.invalidate()
    }

    /**
     * Does nothing but call super while the fragment has no context. Permissions, progress, server
     * status and menu items are refreshed on every call. Lists, step data, gashub and gbrafe data
     * are refreshed only on their periods.
     */
    override fun updateInterface(updateCtr: Int) {

        if (context?.applicationContext != null) {
            val app = context?.applicationContext as BppsApp

            if (app.permissionsOk)
                binding.permissionsFailedLayout.visibility = View.GONE
            else
                binding.permissionsFailedLayout.visibility = View.VISIBLE
            if (updateCtr % UPDATE_SCANLIST_PERIOD == 0) {
                scanListArrayAdapter.updateData()
                val curDay = StepCounter.currentDay.toLong()
                // Today's small step item is refreshed on each scan period. The two earlier days
                // change only at a day rollover.
                updateStepCounterItem(app, curDay, binding.stepCtrDate0, binding.stepCtrVal0)
                if (interfaceStepCounterDay != curDay)
                {
                    interfaceStepCounterDay = curDay
                    updateStepCounterItem(app, curDay-1, binding.stepCtrDate1, binding.stepCtrVal1)
                    updateStepCounterItem(app, curDay-2, binding.stepCtrDate2, binding.stepCtrVal2)
                }
                binding.stepCtrLayout.visibility = View.VISIBLE
                updateStepInterface()
            }
            // The progress bar spins only while app.scanStarted is true.
            binding.progressBar.isIndeterminate = app.scanStarted;
            if (updateCtr % UPDATE_LINKLIST_PERIOD == 0) {
                // An empty link list swaps the list for the placeholder, and the adapter is only
                // updated when it has entries.
                if (app.linkList.size == 0) {
                    binding.linkedList.visibility = View.GONE
                    binding.noLinkDevices.visibility = View.VISIBLE
                } else {
                    binding.linkedList.visibility = View.VISIBLE
                    binding.noLinkDevices.visibility = View.GONE
                    linkListArrayAdapter.updateData()
                }

                val gashubData = app.gashubData
                if (gashubData != null) {
                    // Age is in whole seconds since the app last received gashub data, computed
                    // with integer division.
                    val dataAge = (System.currentTimeMillis() - app.gashubDataTick) / 1000
                    binding.gashubDataAge.text = LinkListArrayAdapter.formatTimeText(dataAge)

                    binding.gashubBleHwVer.text = gashubData.bleHwVer.toString()
                    binding.gashubBleFwVer.text = gashubData.bleFwVer.toString()
                    binding.gashubDevHwVer.text = gashubData.devHwVer.toString()
                    binding.gashubDevFwVer.text = gashubData.devFwVer.toString()
                    binding.gashubDevId.text = gashubData.devId.toString()
                    binding.gashubCharge.text = gashubData.charge.toInt().toString() + " %"

                    binding.gashubLayout.visibility = View.VISIBLE

                    val tick = System.currentTimeMillis()
                    // data was actual on the previous update and has become stale since then
                    val actualityLoss = ((lastTick - app.gashubDataTick < BppsApp.gasanActuality) && (tick - app.gashubDataTick >= BppsApp.gasanActuality))
                    lastTick = tick

                    // Slots are rebuilt only for new data or at the moment of expiry. Between
                    // those points they keep their last drawn values.
                    if (gashubDataTick != app.gashubDataTick || actualityLoss) {
                        sensorListArrayAdapter.updateData()

                        gashubDataTick = app.gashubDataTick

                        if (gashubData.sensorData.size > 0) {
                            binding.gasanDummyLayout.visibility = View.GONE

                            for ((i, item) in gashubData.sensorData.withIndex()) {
                                val layout = gasanLayouts[i]
                                layout.gastype.text = SensorListArrayAdapter.getGasTypeShort(item.type)

                                // Only the low two bits pick the unit, so every settingChannel
                                // value maps to one of the four suffixes.
                                when (item.settingChannel.toInt() and 3) {
                                    0-> layout.gasDim.text = " ppm"
                                    1-> layout.gasDim.text = " mg/m3"
                                    2-> layout.gasDim.text = " % lel"
                                    3-> layout.gasDim.text = " % vol"
                                }

                                // Stale data keeps the slot visible but shows "--" in place of the
                                // concentration.
                                if ((System.currentTimeMillis() - gashubDataTick) < BppsApp.gasanActuality)
                                    layout.gasValue.text = item.calcConcentration().toString()
                                else
                                    layout.gasValue.text = "--"

                                layout.layout.visibility = View.VISIBLE

                                // An alarm look is used only for fresh data with any of the low
                                // six bits of stateChannel set. Otherwise the slot goes back to a
                                // white background, normal text colour and empty alarm text.
                                if ((System.currentTimeMillis() - gashubDataTick) < BppsApp.gasanActuality &&
                                    (item.stateChannel and 0x3F).toInt() != 0
                                ) {
                                    val bkgndColor = 0xFFFFD8D8.toInt()
                                    layout.layout.setBackgroundColor(bkgndColor)
                                    layout.gasValue.setTextColor(Color.RED)
                                    // The converted code is a bit mask checked against gasanAlarms
                                    // in array order. If none of the listed bits is set, the alarm
                                    // text keeps what it showed before.
                                    var alarmCode = GashubProcessor.convertGasanAlarmPlatform(item)
                                    for (alarm in gasanAlarms) {
                                        if (alarmCode and (1 shl alarm.flag) != 0) {
                                            layout.alarm.text = alarm.text
                                            layout.alarm.setTextColor(Color.RED)
                                            break
                                        }
                                    }
                                } else {
                                    layout.layout.setBackgroundColor(Color.WHITE)
                                    layout.gasValue.setTextColor(layout.gasDim.currentTextColor)
                                    layout.alarm.text = ""
                                }
                            }
                            // Slots after the last reported sensor are hidden, for example slots 2
                            // and 3 when two sensors are reported.
                            for (i in gashubData.sensorData.size until gasanLayouts.size) {
                                gasanLayouts[i].layout.visibility = View.GONE
                            }
                        } else {
                            for (item in gasanLayouts)
                                item.layout.visibility = View.GONE
                            binding.gasanDummyLayout.visibility = View.VISIBLE
                        }
                    }

                    // The second age label and the battery view are refreshed on every link
                    // period, even when the slots were not redrawn.
                    binding.gashubDataAge2.text = LinkListArrayAdapter.formatTimeText(dataAge)

                    if ((System.currentTimeMillis() - gashubDataTick) < BppsApp.gasanActuality) {
                        binding.gashubBattView.setLevelPercent(gashubData.charge.toFloat())

                        binding.gashubCharge2.text = gashubData.charge.toInt().toString() + " %"
                    } else {
                        binding.gashubCharge2.text = "-- %"
                        binding.gashubBattView.setLevelPercent(0f)
                    }
                } else {
                    // Without gashub data, every gashub view is reset and the placeholder is
                    // shown. The age still uses the app's last data tick.
                    binding.gashubLayout.visibility = View.GONE
                    val dataAge = (System.currentTimeMillis() - app.gashubDataTick) / 1000
                    binding.gashubCharge2.text = "-- %"
                    binding.gashubBattView.setLevelPercent(0f)
                    binding.gashubDataAge2.text = LinkListArrayAdapter.formatTimeText(dataAge)
                    for (item in gasanLayouts)
                        item.layout.visibility = View.GONE
                    binding.gasanDummyLayout.visibility = View.VISIBLE
                }


                // Battery is the only value tested for null. It decides whether the gbrafe layout
                // is shown at all.
                var gbrafeBatt = app.curDevicesState.gbrafeBattery
                var gbrafeDataTick = app.curDevicesState.gbrafeBatteryTick
                var gbrafePulseValue = app.curDevicesState.gbrafePulse
                var gbrafeWearState = app.curDevicesState.gbrafeWearState
                if (gbrafeBatt != null) {
                    val dataAge = (System.currentTimeMillis() - gbrafeDataTick) / 1000
                    binding.gbrafeDataAge.text = LinkListArrayAdapter.formatTimeText(dataAge)

                    binding.gbrafeDataAge2.text = LinkListArrayAdapter.formatTimeText(dataAge)

                    // The pulse is shown only when it is non-null, non-zero and wear state is 2.
                    // The same test guards pulseValue further down.
                    if (gbrafePulseValue != null && gbrafePulseValue != 0 && gbrafeWearState == 2)
                        binding.gbrafePulse.text = "$gbrafePulseValue уд/мин"
                    else
                        binding.gbrafePulse.text = "---"
                    binding.gbrafeCharge.text = "$gbrafeBatt %"

                    // Wear states other than 0, 1 and 2 leave both state labels with their
                    // previous text.
                    when (gbrafeWearState)
                    {
                        0-> {
                            binding.gbrafeState.text = "Неизвестно"
                            binding.gbrafeState2.text = "Статус: неизвестный"
                        }
                        1-> {
                            binding.gbrafeState.text = "Снят"
                            binding.gbrafeState2.text = "Статус: снят"
                        }
                        2-> {
                            binding.gbrafeState.text = "Надет"
                            binding.gbrafeState2.text = "Статус: надет"
                        }
                    }

                    binding.gbrafeLayout.visibility = View.VISIBLE
                    binding.gbrafeBattText.text = "$gbrafeBatt %"
                    binding.gbrafeBattView.setLevelPercent(gbrafeBatt.toFloat())

                    if (gbrafePulseValue != null && gbrafePulseValue != 0 && gbrafeWearState == 2)
                        binding.pulseValue.text = gbrafePulseValue.toString()
                    else
                        binding.pulseValue.text = "Н/Д"
                } else {
                    // Only the second state label is reset here. The age label still uses the last
                    // battery tick, even though no battery value is present.
                    binding.gbrafeState2.text = "Состояние: неизвестно"


                    binding.gbrafeLayout.visibility = View.GONE
                    binding.gbrafeBattText.text = "-- %"
                    binding.gbrafeBattView.setLevelPercent(0f)
                    val dataAge = (System.currentTimeMillis() - gbrafeDataTick) / 1000
                    binding.gbrafeDataAge2.text = LinkListArrayAdapter.formatTimeText(dataAge)

                    binding.pulseValue.text = "Н/Д"
                }
            }
            // Server name and status icons are refreshed on every call. A null serverProc leaves
            // the status views as they were.
            binding.serverName.text = app.settings.serverUri
            val serverProc = app.serverProc
            if (serverProc != null) {
                when (serverProc.state) {
                    ServerProc.State.ConnectPause -> {
                        binding.statusImage.setImageResource(R.drawable.ic_status_failed_24)
                        binding.statusImage.visibility = View.VISIBLE
                        binding.connectProgress.visibility = View.GONE
                        binding.processProgress.visibility = View.GONE
                    }
                    ServerProc.State.Processing -> {
                        binding.connectProgress.visibility = View.GONE
                        binding.statusImage.visibility = View.GONE
                        binding.processProgress.visibility = View.VISIBLE
                        binding.processProgress.progress = serverProc.progress
                    }
                    ServerProc.State.Connecting -> {
                        binding.connectProgress.isIndeterminate = true
                        binding.connectProgress.visibility = View.VISIBLE
                        binding.statusImage.visibility = View.GONE
                        binding.processProgress.visibility = View.GONE
                    }
                    ServerProc.State.ProcPause -> {
                        binding.statusImage.setImageResource(R.drawable.ic_status_ok_24)
                        binding.statusImage.visibility = View.VISIBLE
                        binding.connectProgress.visibility = View.GONE
                        binding.processProgress.visibility = View.GONE
                    }
                }
            }
            // The flag stops a second checker thread from starting while one is still running. The
            // flag is read on the worker thread, but the fragment transaction runs on the UI
            // thread. If the fragment is detached, activity is null and nothing is posted, but the
            // flag is still reset.
            if (updateCtr % UPDATE_NEWMESSAGES_SHOW_CHECK == 0 && !newMessageThread)
            {
                newMessageThread = true
                thread {
                    if (app.newMessagesShow) {
                        activity?.runOnUiThread {
                            val ft = activity?.supportFragmentManager?.beginTransaction()
                            ft?.replace(R.id.container, MessagesFragment(true))
                            ft?.addToBackStack(null)
                            ft?.commit()
                            app.newMessagesShow = false
                        }
                    }
                    // The flag is cleared as soon as the UI block is posted, which can be before
                    // that block has run.
                    newMessageThread = false
                }
            }
            updateNewMessagesItem()
            updateServerLinkItem()
            updateSosItem()
        }
            // The base class update runs whether or not a context was present.
            super.updateInterface(updateCtr)
    }

    /**
     * Fills one small step item with the day and month of curDay, using the same whole-day
     * conversion as the chart. A missing counter or value shows "---".
     */
    private fun updateStepCounterItem(app: BppsApp, curDay: Long, stepCtrDate: TextView, stepCtrVal: TextView) {
        var date = Date(curDay * 1000 * 60 * 60 * 24)
        stepCtrDate.text = LinkListArrayAdapter.twoDigits(date.date) + "." + LinkListArrayAdapter.twoDigits(date.month+1)
        val value = app.stepCounter?.getStepCounterVal(curDay.toInt())
        if (value != null)
            stepCtrVal.text = value.toString()
        else
            stepCtrVal.text = "---"
    }

    /**
     * sosBtnState caches the icon shown: 0 normal, 1 the alternate image, 2 no icon, and -1 forces
     * a reset. Icons change only when the state differs, to avoid setting them on every call.
     */
    private fun updateSosItem() {
        val item = menu?.findItem(R.id.action_sos) ?: return
        if (sosBtnState == -1) {
            sosBtnState = 0
            sosBlinkState = false
            item.setIcon(R.drawable.sos_image)
        } else {
            val app = context?.applicationContext as BppsApp
            // Counts half seconds since the app's last SOS put. For example, 1700 ms gives tick 3,
            // an odd phase, and 2100 ms gives tick 4, an even phase.
            val tick = (System.currentTimeMillis() - app.sosPutTick) / 500
            if (app.sosBufferRIndx != app.sosBufferWIndx)
                // Blinking starts while the app's SOS buffer read and write indexes differ.
                sosBlinkState = true

            // Odd phases show the alternate icon while blinking, or restore the normal icon once
            // blinking has stopped. Even phases hide the icon while blinking.
            if ((tick % 2) == 1L) {
                if (sosBlinkState) {
                    if (sosBtnState != 1) {
                        item.setIcon(R.drawable.sos_image_a0)
                        sosBtnState = 1
                    }
                } else {
                    if (sosBtnState != 0) {
                        sosBtnState = 0
                        item.setIcon(R.drawable.sos_image)
                    }
                }
            } else {
                if (sosBlinkState && (sosBtnState != 2)) {
                    item.setIcon(null)
                    sosBtnState = 2
                }
                // Blinking stops only in an even phase after tick 5, so at least 3000 ms after the
                // put and with the buffer indexes equal. The next odd phase then restores the
                // normal icon.
                if (app.sosBufferRIndx == app.sosBufferWIndx &&
                    tick > 5
                )
                    sosBlinkState = false
            }
        }
    }

    internal var newMessageThread = false
    private var menu: Menu? = null
    /**
     * The menu is stored for the item updaters. Both cached states are marked unknown, so the new
     * menu's items are set even if the app state has not changed.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        activity?.menuInflater?.inflate(R.menu.menu_main, menu)
        this.menu = menu
        newMessagesStateUnknown = true
        serverLinkStateUnknown = true
        updateNewMessagesItem()
        updateServerLinkItem()
        updateSosItem()
    }

    /**
     * The cached value and unknown flag let updateNewMessagesItem touch the menu only when
     * app.newMessages changes or a new menu needs setting up.
     */
    var newMessagesStateUnknown = true
    var newMessagesState = false
    private var sosBtnState = 0
    /**
     * Exactly one of the two message items is visible. The dummy item is always disabled, so it
     * acts as a placeholder for the same slot.
     */
    private fun updateNewMessagesItem() {
        val app = context?.applicationContext as BppsApp
        val messagesState = app.newMessages
        if ((newMessagesState != messagesState) || newMessagesStateUnknown) {
            newMessagesStateUnknown = false
            newMessagesState = messagesState;
            var item = menu?.findItem(R.id.action_new_messages)
            item?.isVisible = app.newMessages
            item = menu?.findItem(R.id.action_dummy_new_messages)
            item?.isVisible = !app.newMessages
            item?.isEnabled = false
        }
    }

    var serverLinkState = false
    var serverLinkStateUnknown = true
    /**
     * A link counts as up only while serverProc is in Processing or ProcPause. A null serverProc
     * counts as down.
     */
    private fun updateServerLinkItem() {
        val app = context?.applicationContext as BppsApp
        val serverProc = app.serverProc
        val serverState = if (serverProc == null) false else
            (serverProc.state == ServerProc.State.Processing
                          || serverProc.state == ServerProc.State.ProcPause)
        if ((serverLinkState != serverState) || serverLinkStateUnknown) {
            serverLinkStateUnknown = false
            serverLinkState = serverState
            var item = menu?.findItem(R.id.action_server_link)
            item?.isVisible = serverState
            item?.isEnabled = false
            // action_dummy is only disabled, while action_dummy2 takes the place of the server
            // link icon when the link is down.
            item = menu?.findItem(R.id.action_dummy)
            item?.isEnabled = false
            item = menu?.findItem(R.id.action_dummy2)
            item?.isVisible = !serverState
            item?.isEnabled = false
        }
    }

    /**
     * Each navigation item replaces the container and adds the change to the back stack, so Back
     * returns to this screen. These items return true, so super is not called for them.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_app_settings -> {
                val ft = activity?.supportFragmentManager?.beginTransaction()
                ft?.replace(R.id.container, SettingsFragment())
                ft?.addToBackStack(null)
                ft?.commit()
                return true
            }
            R.id.action_messages -> {
                val ft = activity?.supportFragmentManager?.beginTransaction()
                ft?.replace(R.id.container, MessagesFragment(false))
                ft?.addToBackStack(null)
                ft?.commit()
                return true
            }
            R.id.action_new_messages -> {
                val ft = activity?.supportFragmentManager?.beginTransaction()
                ft?.replace(R.id.container, MessagesFragment(true))
                ft?.addToBackStack(null)
                ft?.commit()
                return true
            }
            R.id.action_settings_contarch -> {
                val ft = activity?.supportFragmentManager?.beginTransaction()
                ft?.replace(R.id.container, ContarchSettingsFragment())
                ft?.addToBackStack(null)
                ft?.commit()
                return true
            }
            R.id.action_settings_gbrafe -> {
                val ft = activity?.supportFragmentManager?.beginTransaction()
                ft?.replace(R.id.container, GBrafeSettingsFragment())
                ft?.addToBackStack(null)
                ft?.commit()
                return true
            }
            // SOS has no return here, so it falls through and returns the base class result.
            R.id.action_sos -> {
                val app = context?.applicationContext as BppsApp
                app.putSos()
                sosTick = System.currentTimeMillis()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
