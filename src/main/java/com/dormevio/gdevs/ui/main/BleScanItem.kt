/*
 * Holds one scanned Bluetooth device's name, address, signal strength and timestamp.
 */
package com.dormevio.gdevs.ui.main

data class BleScanItem(
    val name: String,
    val addr: String,
    var rssi: Int,
    var tick: Long)
