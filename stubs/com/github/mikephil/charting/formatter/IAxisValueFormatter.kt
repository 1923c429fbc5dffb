// Stand-in for MPAndroidChart (not served by a registry here): the axis label formatter.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase

fun interface IAxisValueFormatter {
    fun getFormattedValue(value: Float, axis: AxisBase?): String
}
