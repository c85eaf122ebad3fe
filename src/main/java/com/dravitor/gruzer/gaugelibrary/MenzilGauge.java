/*
 * Draws a range gauge in kilometres on top of FullGauge's arc. It draws no value marker; instead
 * it prints the value and a localized label. Every constructor calls init after the superclass
 * constructor, so the round stroke, colours, text sizes, padding and the 240° arc starting at 150°
 * replace whatever the superclass set earlier. Both text methods share one transform, so text
 * coordinates are in unscaled gauge units.
 */
package com.dravitor.gruzer.gaugelibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class MenzilGauge extends FullGauge {
    private float sweepAngle = 240f;
    private float startAngle = 150f;
    private float gaugeBGWidth= 40f;

    /**
     * Empty, so no marker is drawn on the arc; the text alone shows the value.
     */
    @Override
    protected void drawValuePoint(Canvas canvas) {
        //here we wont use the value point
    }

    @Override
    public void drawValueText(Canvas canvas) {
        if(drawValueText) {
            canvas.save();
            // At scale 1 the value's baseline sits 30 units below the view centre (240 − 210). The
            // label below uses 90 instead, so it sits 150 units below.
            canvas.translate(getWidth()/2f - (getRectRight()/2f)  * getScaleRatio()
                    , getHeight()/2f - 210*getScaleRatio());
            canvas.scale(getScaleRatio(), getScaleRatio());
            // The cast truncates, so a value of 12.9 shows as 12 km.
            canvas.drawText((int)getValue()+" km", 200, 240, getTextPaint());
            canvas.restore();
        }
    }

    @Override
    public void drawValueText2(Canvas canvas) {
        if(drawValueText2) {
            canvas.save();
            canvas.translate(getWidth()/2f - (getRectRight()/2f)  * getScaleRatio()
                    , getHeight()/2f - 90*getScaleRatio());
            canvas.scale(getScaleRatio(), getScaleRatio());
            canvas.drawText(getResources().getString(R.string.menzil), 200, 240, getTextPaint2());
            canvas.restore();
        }
    }

    //init defaults
    private void init() {
        //gauge background
        getGaugeBackGround().setStrokeWidth(gaugeBGWidth);
        getGaugeBackGround().setStrokeCap(Paint.Cap.ROUND);
        getGaugeBackGround().setColor(Color.parseColor("#5682b4"));
        //text
        getTextPaint().setTextSize(80f);
        getTextPaint().setColor(Color.parseColor("#5682b4"));

        getTextPaint2().setTextSize(50f);
        getTextPaint2().setColor(Color.parseColor("#5682b4"));

        setPadding(30f);
        // These fields are only read here, as the starting values for the arc's sweep and start
        // angle.
        setSweepAngle(sweepAngle);
        setStartAngle(startAngle);
    }

    public MenzilGauge(Context context) {
        super(context);
        init();
    }

    public MenzilGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenzilGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MenzilGauge(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
}
