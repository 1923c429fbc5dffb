// Stand-in for MPAndroidChart (not served by a registry here): the chart components that
// MainFragment sets up. They only keep what they are given.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.IAxisValueFormatter

open class ComponentBase {
    var isEnabled = true
}

open class AxisBase : ComponentBase() {
    var axisMaximum = 0f
    var axisMinimum = 0f
    var valueFormatter: IAxisValueFormatter? = null
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase()

class Legend : ComponentBase()

class Description : ComponentBase() {
    var text = "Description Label"
}
