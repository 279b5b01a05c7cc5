package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * The values set here are raw defaults. The AxisBase constructor replaces textSize, xOffset and
 * yOffset with values passed through Utils.convertDpToPixel.
 */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float xOffset = 5f;
    protected float yOffset = 5f;
    protected Typeface typeface = null;
    protected float textSize = 10f;
    protected int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getXOffset() {
        return this.xOffset;
    }

    public float getYOffset() {
        return this.yOffset;
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    public float getTextSize() {
        return this.textSize;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
