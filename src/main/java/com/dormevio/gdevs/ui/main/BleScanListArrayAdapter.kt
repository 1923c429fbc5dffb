/*
 * Shows a list of scanned devices as rows with address, name and signal strength, and lets the
 * user pick one. The index in selItem is the state shared by row binding, the click handlers,
 * getSelectedItem and clearSelection. Binding a row reads its entry from scanList and greys out
 * the row whose index equals selItem. A click stores the row's position and redraws every row, and
 * getSelectedItem later turns that index back into an entry.
 */
package com.dormevio.gdevs.ui.main

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dormevio.bpps.R

class BleScanListArrayAdapter : RecyclerView.Adapter<BleScanListArrayAdapter.ViewHolder>() {
    /**
     * Index into scanList of the highlighted row; -1 means nothing is selected.
     */
    var selItem = -1

    var scanList: ArrayList<BleScanItem> = ArrayList()

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        lateinit var addrView: TextView
        lateinit var nameView: TextView
        lateinit var rssiView: TextView
        lateinit var layout:LinearLayout

        init {
            addrView = view.findViewById(R.id.bleAddr)
            nameView = view.findViewById(R.id.bleName)
            rssiView = view.findViewById(R.id.bleRssi)
            layout = view.findViewById(R.id.scanListLayout)
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ble_scan_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (scanList == null) {
            return
        }
        holder.addrView.text = scanList[position].addr
        holder.nameView.text = scanList[position].name
        var rssi:String
        // RSSI is only shown while the scan result is fresh
        val itemAge = System.currentTimeMillis() - scanList[position].tick
        // The age is checked only when the row is bound: with tick 10000, a bind at 13500 gives
        // age 3500 and shows the number, while a bind at 14500 shows "--".
        if (itemAge < 4000L) {
            rssi = "${scanList[position].rssi}"
        } else {
            rssi = "--"
        }
        holder.rssiView.text = rssi

        if (selItem == position) {
            holder.layout.setBackgroundColor(0xffc0c0c0.toInt())
        } else {
            holder.layout.setBackgroundColor(Color.TRANSPARENT)
        }

        holder.layout.setOnClickListener {
            // Redrawing all rows, not just this one, lets the previously selected row lose its
            // grey background.
            selItem = position
            this.notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return scanList.size
    }

    fun getSelectedItem() : BleScanItem? {
        if (selItem == -1) {
            return null
        }
        return scanList.get(selItem)
    }
    /**
     * After this, getSelectedItem returns null and the redraw clears the highlight.
     */
    fun clearSelection() {
        selItem = -1
        this.notifyDataSetChanged()
    }
}
