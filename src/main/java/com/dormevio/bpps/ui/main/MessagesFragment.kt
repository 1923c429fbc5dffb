package com.dormevio.bpps.ui.main

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.dormevio.bpps.BppsApp
import com.dormevio.bpps.MainActivity
import com.dormevio.bpps.MessageDb
import com.dormevio.bpps.R
import com.dormevio.bpps.databinding.FragmentMessagesBinding
import kotlin.concurrent.thread

/**
 * selectNotRead is passed to every adapter build, so each reload preselects the first unread
 * message in the shown order. The default gives the no-argument constructor that the framework
 * recreates the screen with.
 */
class MessagesFragment(selectNotRead: Boolean = false) : UpdateFragment() {

    private lateinit var binding: FragmentMessagesBinding

    private var messagesDbState: Int = -1
    private var messages: List<MessageDb.MessageItem>? = null
    private var messagesAdapter: MessagesListArrayAdapter? = null
    private val selectNotRead: Boolean


    init {
        this.selectNotRead = selectNotRead
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_messages, container, false)

        setHasOptionsMenu(false)
        activity?.title = Html.fromHtml("<font color=\"#000000\">" + "Сообщения" + "</font>")
        val actionBar = (activity as MainActivity).supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        updateMessagesList()

        // Resetting the tick here means a selection must stay unchanged for a full second after
        // the view is created before it counts as read.
        lastSelItemTick = System.currentTimeMillis()

        return binding.root
    }

    private fun updateMessagesList() {
        thread {
            // Detached meanwhile: nothing to show.
            val app = (context ?: return@thread).applicationContext as BppsApp
            // The state is read before the items. A change between the two reads then leaves a
            // mismatch that triggers one more reload.
            messagesDbState = app.messageDb!!.newItemsState
            messages = app.messageDb!!.getAll()
            // Views change on the UI thread only; without an activity nothing is shown.
            val activity = app.activity ?: return@thread
            if (messages == null || messages!!.isEmpty()) {
                activity.runOnUiThread {
                    binding.noMessagesText.visibility = View.VISIBLE
                    binding.messagesLayout.visibility = View.GONE
                }
                return@thread
            }
            activity.runOnUiThread {
                binding.noMessagesText.visibility = View.GONE
                binding.messagesLayout.visibility = View.VISIBLE
                if (messagesAdapter == null) {
                    messagesAdapter = MessagesListArrayAdapter(app, messages!!,selectNotRead)
                } else {
                    messagesAdapter!!.updateData(messages!!,true,selectNotRead)
                }
                binding.messagesList.layoutManager = LinearLayoutManager(app)
                binding.messagesList.adapter = messagesAdapter
                val layoutManager = binding.messagesList.layoutManager
                if (messagesAdapter!!.selItem != -1) {
                    layoutManager?.scrollToPosition(messagesAdapter!!.selItem)
                }
            }
        }
    }

    private var prevSelItem = -1
    private var lastSelItemTick: Long = 0L
    override fun updateInterface(updateCtr: Int) {
        super.updateInterface(updateCtr)

        // Returns quietly if the fragment is detached. A changed database reloads the list, also
        // while none has been shown yet.
        val app = (context ?: return).applicationContext as BppsApp
        if (messagesDbState != app.messageDb!!.newItemsState) {
            updateMessagesList()
        }

        // Nothing else runs until the first load has built the adapter on the UI thread.
        messagesAdapter ?: return
        if ((messagesAdapter!!.selItem != -1) && (messagesAdapter!!.selItem < messagesAdapter!!.items.size)) {
            binding.messageText.text = messagesAdapter!!.items[messagesAdapter!!.selItem].message
        } else {
            binding.messageText.text = ""
        }

        if (messagesAdapter!!.selItem != prevSelItem) {
            prevSelItem = messagesAdapter!!.selItem
            lastSelItemTick = System.currentTimeMillis()
        }

        // Example: selected at t=0, the item is marked at the first update after t=1000 ms.
        if ((System.currentTimeMillis() - lastSelItemTick > 1000) && (prevSelItem != -1)) {
            // Кототкое сообщение перечитано - можно убрать знак нотификации
            val curItem = messagesAdapter!!.items[prevSelItem]
            // The read check limits the database writes to once per item. The in-memory flag and
            // row redraw come first, so the bold style goes away at once.
            if (curItem.read == 0) {
                curItem.read = 1
                messagesAdapter!!.notifyItemChanged(prevSelItem)
                thread {
                    app.messageDb?.onMessageRead(curItem)
                    app.newMessages = app.messageDb?.getNotReadMessages()?.isNotEmpty() ?: false
                    app.messageEvtDb?.onMessageRead(curItem.imi)
                }
            }
        }
    }

}
