/*
 * Turns the parent gauge into a temperature dial in degrees Celsius. Each constructor lets the
 * parent build first and then runs init, which styles the arc and both text paints and sets a
 * 240-degree sweep from 150 degrees. On draw, the value is shown as a whole number with "°C", and
 * a caption read from the string resources sits below it. Both are placed in a frame moved toward
 * the view centre and scaled by getScaleRatio.
 */
package com.dravitor.gruzer.gaugelibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class EgtGauge extends FullGauge {

    private float sweepAngle = 240;
    private float startAngle = 150;
    private float gaugeBGWidth = 40;

    public EgtGauge(Context context) {
        super(context);
        init();
    }

    public EgtGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EgtGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EgtGauge(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle, defStyle2);
        init();
    }

    @Override
    public void drawValueText(Canvas canvas) {
        if (drawValueText) {
            canvas.save();
            // Offset 210 against baseline 240 places the value 30 scaled units below centre; for
            // example, height 400 at ratio 1 gives a shift of -10 and a baseline at 230.
            canvas.translate(getWidth() / 2f - getRectRight() / 2f * getScaleRatio(), getHeight() / 2f - 210 * getScaleRatio());
            canvas.scale(getScaleRatio(), getScaleRatio());
            // The int cast truncates, so 612.8 shows as "612°C".
            canvas.drawText(((int)getValue()) + "°C", 200, 240, getTextPaint());
            canvas.restore();
        }
    }

    @Override
    public void drawValueText2(Canvas canvas) {
        if (drawValueText2) {
            canvas.save();
            // Offset 90 puts the caption 150 scaled units below centre, 120 under the value.
            canvas.translate(getWidth() / 2f - getRectRight() / 2f * getScaleRatio(), getHeight() / 2f - 90 * getScaleRatio());
            canvas.scale(getScaleRatio(), getScaleRatio());
            canvas.drawText(getResources().getString(R.string.egzoz), 200, 240, getTextPaint2());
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

        getTextPaint().setTextSize(80);
        getTextPaint().setColor(Color.parseColor("#5682b4"));

        getTextPaint2().setTextSize(50);
        getTextPaint2().setColor(Color.parseColor("#5682b4"));

        setPadding(30);
        setSweepAngle(sweepAngle);
        setStartAngle(startAngle);

    }
}
