package com.dravitor.gruzer.gaugelibrary;

/**
 * A span of values from–to and the colour a gauge takes while its value lies in it.
 */
public class Range {

    private double from;
    private double to;
    private int color;

    public double getFrom() {
        return from;
    }

    public void setFrom(double from) {
        this.from = from;
    }

    public double getTo() {
        return to;
    }

    public void setTo(double to) {
        this.to = to;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
