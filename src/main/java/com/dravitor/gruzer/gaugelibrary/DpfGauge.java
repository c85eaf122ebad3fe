/*
 * Turns the parent gauge into a percentage dial with a fixed "DPF" caption. Each constructor lets
 * the parent build first and then runs init, which styles the arc and both text paints and sets
 * the arc angles. On draw, the value and the caption are placed in a frame moved toward the view
 * centre and scaled by getScaleRatio.
 */
package com.dravitor.gruzer.gaugelibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class DpfGauge extends FullGauge {

    /**
     * Start 150 plus sweep 240 ends at 390, that is 30 degrees, leaving a 120-degree gap in the
     * arc.
     */
    private float sweepAngle = 240;
    private float startAngle = 150;
    private float gaugeBGWidth = 40;

    public DpfGauge(Context context) {
        super(context);
        init();
    }

    public DpfGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DpfGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DpfGauge(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle, defStyle2);
        init();
    }

    @Override
    public void drawValueText(Canvas canvas) {
        if (drawValueText) {
            canvas.save();
            // With getRectRight at 400 the shift puts text x 200 on the horizontal centre;
            // vertically, baseline 240 minus offset 190 puts the value 50 scaled units below
            // centre.
            canvas.translate(getWidth() / 2f - getRectRight() / 2f * getScaleRatio(), getHeight() / 2f - 190 * getScaleRatio());
            canvas.scale(getScaleRatio(), getScaleRatio());
            // The int cast truncates, so a value of 45.9 shows as "45%".
            canvas.drawText(((int)getValue()) + "%", 200, 240, getTextPaint());
            canvas.restore();
        }
    }

    @Override
    public void drawValueText2(Canvas canvas) {
        if (drawValueText2) {
            canvas.save();
            // Offset 290 against baseline 240 puts the caption 50 scaled units above centre, 100
            // above the value.
            canvas.translate(getWidth() / 2f - getRectRight() / 2f * getScaleRatio(), getHeight() / 2f - 290 * getScaleRatio());
            canvas.scale(getScaleRatio(), getScaleRatio());
            canvas.drawText("DPF", 200, 240, getTextPaint2());
            canvas.restore();
        }
    }

    /**
     * Left empty, so this gauge draws no value point.
     */
    @Override
    protected void drawValuePoint(Canvas canvas) {

    }

    private void init() {

        getGaugeBackGround().setStrokeWidth(gaugeBGWidth);
        getGaugeBackGround().setStrokeCap(Paint.Cap.ROUND);
        getGaugeBackGround().setColor(Color.parseColor("#5682b4"));

        getTextPaint().setTextSize(90);
        getTextPaint().setColor(Color.parseColor("#5682b4"));

        getTextPaint2().setTextSize(45);
        getTextPaint2().setColor(Color.BLACK);

        setPadding(30);
        setSweepAngle(sweepAngle);
        setStartAngle(startAngle);

    }
}
