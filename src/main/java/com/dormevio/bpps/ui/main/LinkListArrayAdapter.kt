/*
 * Shows the app's linked devices in a RecyclerView and offers an action menu for each row. items
 * is a sorted copy of app.linkList taken by updateData, so the list shows changes only after
 * updateData runs again; unlinking calls it right away. onBindViewHolder fills each row from that
 * copy and attaches the popup menu. The companion formats numbers and durations for display.
 */
package com.dormevio.bpps.ui.main

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dormevio.bpps.BppsApp
import com.dormevio.bpps.R

/**
 * Lists the linked devices of app.linkList in the order they were linked. A row's popup processes
 * the device now or unlinks it.
 */
class LinkListArrayAdapter() : RecyclerView.Adapter<LinkListArrayAdapter.ViewHolder>() {
    /**
     * Set only by the secondary constructor; with the no-arg constructor, updateData or a row
     * click before app is set throws.
     */
    lateinit var app: BppsApp
    /**
     * Sorted copy of the linked devices; rows index into it by adapter position.
     */
    var items = arrayListOf<BppsApp.LinkDevice>()

    constructor(app: BppsApp) : this() {
        this.app = app
        updateData()
    }

    fun updateData() {
        // Sorts by linkTime ascending into a new list, so later changes to linkList don't appear
        // until the next call.
        items = ArrayList(app.linkList.values.sortedBy { it.persist.linkTime })
        // Refreshes the whole list, since the new order can differ at every position.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.link_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = items[position]
        holder.addr.text = device.persist.addr
        holder.type.text = device.persist.deviceType.toString()
        holder.status.text = device.status.toString()
        // procProgress is shown with a percent sign: 40 gives "40 %".
        holder.progress.text = "${device.procProgress} %"
        holder.view.setOnClickListener {
            // The popup uses the application as its context and is centred horizontally on the
            // row.
            val menu = PopupMenu(app, holder.view, Gravity.CENTER_HORIZONTAL)
            menu.inflate(R.menu.menu_link_item)
            menu.menu.findItem(R.id.action_link_item_process)?.setOnMenuItemClickListener {
                // Timer-processed devices are picked up by the scan state; the others restart
                // their continuous processing.
                if (BppsApp.isTypeTimerProc(device.persist.deviceType))
                    device.forceProc = true
                else
                    device.processor?.restartContinuousProc()
                true
            }
            menu.menu.findItem(R.id.action_link_item_unlink)?.setOnMenuItemClickListener {
                app.unlinkDevice(device)
                // Reloads from linkList right after unlinking, so the row disappears.
                updateData()
                true
            }
            menu.show()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up the row's four text views once per holder, not on every bind.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var addr: TextView = view.findViewById(R.id.linkListAddr)
        var type: TextView = view.findViewById(R.id.linkListType)
        var status: TextView = view.findViewById(R.id.linkListStatus)
        var progress: TextView = view.findViewById(R.id.linkListProgress)
    }

    companion object {
        /**
         * 7 gives "07"; numbers of two or more digits are unchanged.
         */
        fun twoDigits(value: Int): String {
            // Negative values are left as they are: -3 gives "-3".
            return if (value in 0..9) "0$value" else "$value"
        }

        /**
         * The age of received data: 42 gives "42 с", 125 "2 мин 05 с", 3720 "1 ч 02 мин", and a
         * day or more "N сут".
         */
        fun formatTimeText(seconds: Long): String {
            // Limits are checked in rising order: 59 gives "59 с" and 60 gives "1 мин 00 с".
            if (seconds < 60)
                return "$seconds с"
            if (seconds < 60 * 60)
                return "${seconds / 60} мин ${twoDigits((seconds % 60).toInt())} с"
            if (seconds < 24 * 60 * 60)
                // Leftover seconds are dropped from here on: 3661 gives "1 ч 01 мин".
                return "${seconds / 3600} ч ${twoDigits((seconds / 60 % 60).toInt())} мин"
            // Whole days, rounded down: 172799 seconds still gives "1 сут".
            return "${seconds / (24 * 60 * 60)} сут"
        }
    }
}
