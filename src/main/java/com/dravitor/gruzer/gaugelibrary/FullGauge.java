package com.dravitor.gruzer.gaugelibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Arc gauge drawn in an unscaled 400 x 400 square that is scaled to fit the view and centred in
 * it. It draws the background arc, then the arc from the start up to the value, then the hooks
 * drawValuePoint, drawValueText and drawValueText2, which subclasses override.
 */
public class FullGauge extends View {

    // Side of the unscaled square that the arcs and the subclasses' text are laid out in.
    private final float rectRight = 400;

    private final List<Range> ranges = new ArrayList<>();
    private final Paint gaugeBackGround = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private double value;
    private double minValue;
    private double maxValue = 100;
    private float startAngle;
    private float sweepAngle = 360;
    private float padding;
    private boolean useRangeBGColor;

    protected boolean drawValueText = true;
    protected boolean drawValueText2 = true;

    public FullGauge(Context context) {
        super(context);
        init();
    }

    public FullGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FullGauge(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle, defStyle2);
        init();
    }

    private void init() {
        gaugeBackGround.setStyle(Paint.Style.STROKE);
        // The subclasses draw their text at x 200, the middle of the square.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint2.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(getWidth() / 2f - (rectRight / 2f) * getScaleRatio(),
                getHeight() / 2f - (rectRight / 2f) * getScaleRatio());
        canvas.scale(getScaleRatio(), getScaleRatio());
        arcRect.set(padding, padding, rectRight - padding, rectRight - padding);
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, gaugeBackGround);

        // The value arc has the background's stroke; it takes the colour of the range holding the
        // value, a later range winning where two meet (80 is red on the DPF gauge).
        valuePaint.set(gaugeBackGround);
        if (useRangeBGColor) {
            for (Range range : ranges) {
                if (value >= range.getFrom() && value <= range.getTo()) {
                    valuePaint.setColor(range.getColor());
                }
            }
        }
        float valueSweep = (float) ((value - minValue) / (maxValue - minValue)) * sweepAngle;
        canvas.drawArc(arcRect, startAngle, valueSweep, false, valuePaint);
        canvas.restore();

        drawValuePoint(canvas);
        drawValueText(canvas);
        drawValueText2(canvas);
    }

    protected void drawValuePoint(Canvas canvas) {
    }

    protected void drawValueText(Canvas canvas) {
    }

    protected void drawValueText2(Canvas canvas) {
    }

    public float getScaleRatio() {
        return Math.min(getWidth(), getHeight()) / rectRight;
    }

    public float getRectRight() {
        return rectRight;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
        invalidate();
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public void addRange(Range range) {
        ranges.add(range);
    }

    public void setUseRangeBGColor(boolean useRangeBGColor) {
        this.useRangeBGColor = useRangeBGColor;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public Paint getGaugeBackGround() {
        return gaugeBackGround;
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public Paint getTextPaint2() {
        return textPaint2;
    }
}
