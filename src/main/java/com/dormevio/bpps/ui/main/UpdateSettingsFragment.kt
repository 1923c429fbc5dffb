package com.dormevio.bpps.ui.main

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.View
import android.widget.Button

import androidx.lifecycle.ViewModelProvider

import com.dormevio.bpps.BppsApp
import com.dormevio.bpps.MainActivity
import com.dormevio.bpps.R

// rodic pro vsechny fragmenty se settings a opcionalnim ovladacim tlacitkem pro ulozeni novych nastaveni
// fragmenty si udrzuji vlastni viewModel: <SettingsViewModel> a overriduji metodu getSettingsTitle()
// fragment invokuje onSettingsSaved() teprve nastavi nove hodnoty v app a zada preulozeni nastaveni
open class UpdateSettingsFragment : UpdateFragment() {
    lateinit var viewModel: SettingsViewModel
    open fun getSettingsTitle(): String {return "Настройки"}

    /**
     * Takes only the view, so it is not the Fragment callback; subclasses call it with their root
     * view.
     */
    fun onViewCreated(v: View) {
        setHasOptionsMenu(false)
        val actionBar = (activity as MainActivity).supportActionBar
        activity?.title = Html.fromHtml("<font color=\"#000000\">${getSettingsTitle()}</font>")
        actionBar?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val app = context?.applicationContext as BppsApp
        viewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)
        if (!viewModel.initialized) { // pokud nastavení nebylo inicializováno tak do nich naplnim data
            viewModel.settings.copy(app.settings)
            viewModel.initialized = true
        }
        // The save button is optional; layouts without settings_save get no save action.
        v.findViewById<Button>(R.id.settings_save)?.
            setOnClickListener {
                // The copy must come before onSettingsChanged so that call sees the new values;
                // the fragment is popped before onSettingsSaved runs.
                app.settings.copy(viewModel.settings) // převedu data ze settingsViewModel do app.settings
                app.onSettingsChanged(activity as MainActivity)
                activity?.supportFragmentManager?.popBackStack()
                onSettingsSaved()
            }
    }

    open fun onSettingsSaved() {}
}
