package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart (not served by any registry), written from its callers: one slice
 * value of a pie. The data object the callers pass along is not used by the stand-in.
 */
public class PieEntry {

    private final float value;

    public PieEntry(float value, Object data) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
