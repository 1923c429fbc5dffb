/*
 * Draws a battery icon on top of the text view's own content: the body outline, a terminal, and an
 * inner fill whose width follows level. Everything is drawn in the current text colour.
 * setLevelPercent and setColor1 store new values and invalidate the view, so onDraw repaints it.
 * The icon keeps a 7:3 shape and is centred in the view.
 */
package com.dormevio.bpps.ui.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

class BatteryLevelView : androidx.appcompat.widget.AppCompatTextView {

    var level: Float = 0.5f
    var color: Int = Color.WHITE

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet) :
            super(context, attrs)

    constructor(context: Context) :
            super(context)

    // Sets the view's level from a percentage
    fun setLevelPercent(perc: Float) {
        level = perc/100.0f
        invalidate() // Schedules the view to be redrawn
    }

    // Sets the color and redraws
    fun setColor1(color: Int) {
        this.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas==null) {
            // Do not draw anything
            return
        }


        // Fits the largest 7:3 box in the frame. For a 302x62 view, the frame is 300x60, and 300/k
        // ≈ 128.6 exceeds 60, so the box is 60*k = 140 wide and 60 high.
        val k = 7.0f / 3.0f // Aspect ratio (width/height)
        val r = 0.1f // Relative width of the battery terminal
        val termHeightScale = 0.5f

        val borderWidth = 2.0f // Border width
        val canvasFrame = RectF(1.0f, 1.0f, (canvas.width-1).toFloat(), (canvas.height-1).toFloat())
        val halfUnitHeight = canvasFrame.width() / k
        val halfUnitWidth = canvasFrame.height() * k
        val unitFrame = RectF()
        if (halfUnitHeight > canvasFrame.height()) {
            unitFrame.set(0.0f, 0.0f, halfUnitWidth, halfUnitWidth/k)
        } else {
            unitFrame.set(0.0f, 0.0f, halfUnitHeight*k, halfUnitHeight)
        }
        // Centres the box; in the 302x62 example its left edge moves to 1 + (302-140)/2 = 82.
        unitFrame.offset(
            canvasFrame.left+(canvas.width-unitFrame.width())/2.0f,
            canvasFrame.top+(canvas.height-unitFrame.height())/2.0f)

        val batFrame = RectF(unitFrame)
        // The body takes the left 90% of the box, 126 of 140 in the example.
        batFrame.right = (unitFrame.width()*(1-r)+unitFrame.left)

        val termFrame = RectF(unitFrame)
        termFrame.left = (batFrame.right)
        // The terminal keeps the middle half of the height, trimming 15 from the top and bottom
        // when the box is 60 high.
        termFrame.top = (unitFrame.top+(1.0f-termHeightScale)*unitFrame.height()/2.0f)
        termFrame.bottom = (unitFrame.bottom-(1.0f-termHeightScale)*unitFrame.height()/2.0f)

        // The text is drawn here, after the layout maths and before the icon, so the lines appear
        // over it.
        super.onDraw(canvas)

        val linePen = Paint()
        linePen.style = Paint.Style.STROKE
        linePen.color = this.currentTextColor
        linePen.strokeWidth = borderWidth
        canvas.drawRect(termFrame, linePen)

        val fillRect = RectF(batFrame)
        linePen.style = Paint.Style.FILL
        // A 3-pixel inset keeps the fill off the outline.
        fillRect.left = fillRect.left + 3
        fillRect.right = fillRect.right - 3
        fillRect.top = fillRect.top + 3
        fillRect.bottom = fillRect.bottom - 3

        // Trims the fill from the right by (1-level) of its width; at 0.5, an inset width of 120
        // loses 60.
        fillRect.right = (fillRect.right - fillRect.width()*(1-level))
        canvas.drawRect(fillRect, linePen)
        linePen.style = Paint.Style.STROKE
        canvas.drawRect(batFrame, linePen)


    }
}
