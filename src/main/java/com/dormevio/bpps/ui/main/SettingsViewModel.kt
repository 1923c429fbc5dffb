package com.dormevio.bpps.ui.main

import androidx.lifecycle.ViewModel

import com.dormevio.bpps.BppsApp

// trida pro uchovavani rozpracovane kopie nastaveni ve fragmentech s nastavenim
class SettingsViewModel : ViewModel() {
    /**
     * Keeps the working copy from being refilled from app.settings when the view is recreated.
     */
    var initialized = false
    var settings = BppsApp.Settings()
}
