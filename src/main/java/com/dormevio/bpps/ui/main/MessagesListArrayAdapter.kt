package com.dormevio.bpps.ui.main

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dormevio.bpps.BppsApp
import com.dormevio.bpps.MessageDb
import com.dormevio.bpps.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Shows the messages newest-last-input first, with one highlighted row in selItem.
 */
class MessagesListArrayAdapter() : RecyclerView.Adapter<MessagesListArrayAdapter.ViewHolder>() {

    var items: ArrayList<MessageDb.MessageItem> = ArrayList()
    var selItem: Int = -1
    var selectNotRead = false

    lateinit var app: BppsApp

    constructor (app: BppsApp, items: List<MessageDb.MessageItem>,selectNotRead: Boolean) : this() {
        this.app = app
        updateData(items,false,selectNotRead)
    }

    /**
     * With retainSelection the same message stays selected after a reload, matched by uid. A uid
     * of 0 cannot be kept.
     */
    fun updateData(items: List<MessageDb.MessageItem>,retainSelection: Boolean,selectNotRead: Boolean) {
        var selUid = 0
        if (retainSelection && (this.items!=null) && (selItem != -1)) {
            selUid = this.items[this.selItem].uid
        }

        var isSizeDiff = false
        if (this.items.size != items.size) {
            isSizeDiff = true
        }

        this.items = ArrayList<MessageDb.MessageItem>()

        // Items are stored in reverse order; the selection index counts the items added after the selected one
        selItem =0
        for (item in items) {
            if (this.items.size == 0) {
                this.items.add(item)
            } else  {
                this.items.add(0, item)
            }
            if (retainSelection && (selUid!=0)){
                if (item.uid == selUid) {
                    selItem = 0
                    continue
                }
                selItem++
                continue
            }
            if (selectNotRead){
            if (item.read == 0){
                selItem = 0
                continue
            }
            selItem++
            }
        }

        // A uid that was not found, or no unread item, leaves selItem at items.size. It then falls
        // back to the first row, which is also the result on an empty list.
        if (selItem>=items.size) selItem = 0

        // If the size is unchanged, every row is rebound instead of doing a full refresh.
        if (isSizeDiff) {
            this.notifyDataSetChanged()
        } else {
            for (i in 0 until this.items.size) {
                this.notifyItemChanged(i)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.message_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.messageText.text = items[position].message
        // The time is taken as epoch milliseconds and formatted in the device's default time zone.
        val pattern = "dd.MM.yyyy HH:mm:ss"
        val simpleDateFormat = SimpleDateFormat(pattern)
        val date = simpleDateFormat.format(Date(items[position].time))
        holder.dateTime.text = date

        if (items[position].read == 0) {
            holder.messageText.typeface = Typeface.DEFAULT_BOLD
            holder.dateTime.typeface = Typeface.DEFAULT_BOLD
        } else {
            holder.messageText.typeface = Typeface.DEFAULT
            holder.dateTime.typeface = Typeface.DEFAULT
        }

        holder.view.setOnClickListener {
            // The old row is redrawn so its highlight is cleared.
            if (selItem != -1) this.notifyItemChanged(selItem)
            selItem = position
            this.notifyItemChanged(selItem)
        }

        if (position == selItem) {
            holder.view.setBackgroundColor(ContextCompat.getColor(app, R.color.purple_200))
        } else {
            holder.view.setBackgroundColor(Color.WHITE)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View = view
        var dateTime: TextView = view.findViewById(R.id.dateTime)
        var messageText: TextView = view.findViewById(R.id.messageText)

    }

}
