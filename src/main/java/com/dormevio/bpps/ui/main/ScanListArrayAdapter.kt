/*
 * Shows the devices from app.scanList that were seen in the last 8 seconds as a list ordered by
 * signal strength, strongest first. updateData rebuilds items from the app and must run again for
 * the list to change, while onBindViewHolder reads items and selItem by position. Tapping a row
 * opens a popup menu. Its link action either calls app.linkDevice or shows a toast, depending on
 * the device type and on whether the address is already in app.linkList. The row whose addr equals
 * app.selAddr is highlighted.
 */
package com.dormevio.bpps.ui.main

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dormevio.bpps.BppsApp
import com.dormevio.bpps.BppsApp.DeviceType
import com.dormevio.bpps.R

class ScanListArrayAdapter() : RecyclerView.Adapter<ScanListArrayAdapter.ViewHolder>() {
    lateinit var app: BppsApp
    var items = arrayListOf<BppsApp.ScanItem>()
    /**
     * Index in items of the device with app.selAddr, or -1 when that device is not listed;
     * recomputed at the end of each updateData.
     */
    var selItem = -1

    /**
     * The app must be set before updateData or any bind runs, since both read it; this constructor
     * sets it first and then fills the list at once.
     */
    constructor(app: BppsApp) : this() {
        this.app = app
        updateData()
    }

    fun updateData() {
        notifyDataSetChanged()
        val newItems = arrayListOf<BppsApp.ScanItem>()
        // zarizeni nevidena dele nez 8 s se nezobrazuji, ostatni se radi podle rssi sestupne
        for (item in app.scanList.values.filter {
            System.currentTimeMillis() - it.lastSeen <= 8000L
        }) {
            // Insertion sort by rssi, descending: each item goes before the first entry with a
            // lower rssi, otherwise to the end. Equal values keep scan order, so rssi -60, -40,
            // -60 gives -40, -60, -60.
            var ix = 0
            while (ix < newItems.size) {
                if (item.rssi > newItems[ix].rssi) {
                    newItems.add(ix, item)
                    break
                }
                ix++
            }
            if (ix >= newItems.size)
                newItems.add(item)
        }
        // With an unchanged count each row is refreshed in place; a different count needs a full
        // data-set refresh.
        if (newItems.size != items.size) {
            items = newItems
            notifyDataSetChanged()
        } else {
            items = newItems
            for (ix in items.indices)
                notifyItemChanged(ix)
        }
        selItem = -1
        for (ix in items.indices)
            if (items[ix].addr == app.selAddr) {
                selItem = ix
                break
            }
    }

    // metody implementovane z RecyclerView.Adapter
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.scan_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.addr.text = items[position].addr
        holder.name.text = items[position].name
        holder.rssi.text = "" + items[position].rssi
        when (items[position].deviceType) {
            DeviceType.GBraFe -> holder.type.text = "GB"
            DeviceType.GToken -> holder.type.text = "GT"
            DeviceType.Beacon -> holder.type.text = "BC"
            DeviceType.Gashub -> holder.type.text = "GH"
            else -> holder.type.text = "?"
        }
        // The listener keeps the position from this bind, so when tapped it reads whatever item is
        // at that index then.
        holder.view.setOnClickListener {
            val device = items[position]
            val menu = PopupMenu(app, holder.view, Gravity.CENTER_HORIZONTAL)
            menu.inflate(R.menu.menu_scan_item)
            menu.menu.findItem(R.id.action_scan_item_link)?.setOnMenuItemClickListener {
                when (device.deviceType) {
                    DeviceType.Unknown ->
                        Toast.makeText(app, "Тип устройства не определен", Toast.LENGTH_LONG).show()
                    DeviceType.GBraFe,
                    DeviceType.GToken -> {
                        // A device already present in linkList is not linked a second time.
                        if (app.linkList[device.addr] != null)
                            Toast.makeText(app, "Устройство уже привязано",
                                Toast.LENGTH_LONG).show()
                        else
                            app.linkDevice(device)
                    }
                    DeviceType.Beacon ->
                        Toast.makeText(app, "Устройство (${DeviceType.Beacon}) не предназначено для обработки",
                            Toast.LENGTH_LONG).show()
                    else -> {}
                }
                // Returning true marks the menu click as handled.
                true
            }
            menu.show()
        }
        if (position == selItem)
            holder.view.setBackgroundColor(
                ContextCompat.getColor(app, R.color.teal_200)
            )
        else
            holder.view.setBackgroundColor(
                Color.WHITE
            )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // trida pro jednu polozku seznamu
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var addr: TextView = view.findViewById(R.id.scanListAddr)
        var name: TextView = view.findViewById(R.id.scanListName)
        var rssi: TextView = view.findViewById(R.id.scanListRssi)
        var type: TextView = view.findViewById(R.id.scanListType)
    }
}
