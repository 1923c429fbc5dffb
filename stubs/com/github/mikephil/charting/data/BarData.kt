// Stand-in for MPAndroidChart (not served by a registry here): the bar data that MainFragment
// builds for BarChart.
package com.github.mikephil.charting.data

class BarEntry(val x: Float, val y: Float)

class BarDataSet(val entries: List<BarEntry>, private var label: String) {
    private var colors: List<Int> = listOf(0xFF8CEAFF.toInt())
    private var drawValues = true

    fun getLabel() = label

    fun setLabel(label: String) {
        this.label = label
    }

    fun getColor(index: Int) = colors[index % colors.size]

    fun setColors(colors: List<Int>) {
        this.colors = colors
    }

    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }
}

class BarData(vararg val dataSets: BarDataSet) {
    val dataSetLabels: Array<String> = Array(dataSets.size) { dataSets[it].getLabel() }
}
