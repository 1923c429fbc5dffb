/*
 * An empty ViewModel with no state or methods of its own.
 */
package com.dormevio.bpps.ui.main

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel()
