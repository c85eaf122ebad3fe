/*
 * Checks that a DpfGauge paints its value arc in the colour of the range that holds the current
 * value. The gauge draws into a Canvas subclass that records each arc's paint colour instead of
 * drawing. The green range runs from 0 to 80 and the red one from 80 to 100.
 */
package com.dravitor.gruzer.gaugelibrary;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullGaugeTest {

    /** Keeps the colour of the last arc drawn, which is the value arc. */
    static class ArcCanvas extends Canvas {
        int lastArcColor;

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            lastArcColor = paint.getColor();
        }
    }

    private static Range range(int color, double from, double to) {
        Range range = new Range();
        range.setColor(color);
        range.setFrom(from);
        range.setTo(to);
        return range;
    }

    @Test
    public void valueArcTakesColourOfRangeHoldingValue() {
        DpfGauge gauge = new DpfGauge(RuntimeEnvironment.getApplication());
        gauge.setMinValue(0);
        gauge.setMaxValue(100);
        gauge.addRange(range(Color.GREEN, 0, 80));
        gauge.addRange(range(Color.RED, 80, 100));
        gauge.setUseRangeBGColor(true);
        // layout gives the view a 400 by 400 size before draw is called.
        gauge.layout(0, 0, 400, 400);

        ArcCanvas canvas = new ArcCanvas();
        // 50 lies only in the 0 to 80 range, so the value arc should be green.
        gauge.setValue(50);
        gauge.draw(canvas);
        assertEquals(Color.GREEN, canvas.lastArcColor);
        // 80 lies in both ranges; the gauge is red from 80.
        gauge.setValue(80);
        // The same canvas is reused, so the second draw overwrites lastArcColor.
        gauge.draw(canvas);
        assertEquals(Color.RED, canvas.lastArcColor);
    }
}
