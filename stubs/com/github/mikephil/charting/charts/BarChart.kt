// Stand-in for MPAndroidChart's BarChart (not served by a registry here): a View that keeps what it
// is given and draws each bar as a plain rectangle in its colour, scaled to the left axis range.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData

class BarChart(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var data: BarData? = null
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()
    val legend = Legend()
    var description = Description()
    private var touchEnabled = true
    private var drawValueAboveBar = true
    private val paint = Paint()

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun setDrawValueAboveBar(enabled: Boolean) {
        drawValueAboveBar = enabled
    }

    override fun onDraw(canvas: Canvas) {
        val set = data?.dataSets?.firstOrNull() ?: return
        val range = axisLeft.axisMaximum - axisLeft.axisMinimum
        if (set.entries.isEmpty() || range <= 0f) return
        val slot = width.toFloat() / set.entries.size
        for ((i, entry) in set.entries.withIndex()) {
            paint.color = set.getColor(i)
            val top = height * (1f - ((entry.y - axisLeft.axisMinimum) / range).coerceIn(0f, 1f))
            canvas.drawRect(i * slot + slot / 8, top, (i + 1) * slot - slot / 8, height.toFloat(), paint)
        }
    }
}
