package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected IAxisValueFormatter axisValueFormatter;
    public int entryCount;
    public int decimals;
    private int gridColor = Color.GRAY;
    private float gridLineWidth = 1.0f;
    private int axisLineColor = Color.GRAY;
    private float axisLineWidth = 1.0f;
    public float[] entries = new float[0];
    public float[] centeredEntries = new float[0];
    private int labelCount = 6;
    protected float granularity = 1.0f;
    protected boolean granularityEnabled = false;
    protected boolean forceLabels = false;
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected boolean drawLabels = true;
    protected boolean centerAxisLabels = false;
    private DashPathEffect axisLineDashPathEffect = null;
    private DashPathEffect gridDashPathEffect = null;
    protected boolean drawLimitLineBehindData = false;
    protected float spaceMin = 0.f;
    protected float spaceMax = 0.f;
    protected boolean customAxisMin = false;
    protected boolean customAxisMax = false;
    public float axisMaximum = 0f;
    public float axisMinimum = 0f;
    public float axisRange = 0f;
    protected List<LimitLine> limitLines;

    public AxisBase() {
        super();

        // Defaults are passed through Utils.convertDpToPixel, replacing the raw values
        // set in ComponentBase.
        this.textSize = Utils.convertDpToPixel(10f);
        this.xOffset = Utils.convertDpToPixel(5f);
        this.yOffset = Utils.convertDpToPixel(5f);
        this.limitLines = new ArrayList<>();
    }

    /**
     * Returns the formatted label for the entry at the given index, or an
     * empty string if the index is out of range.
     */
    public String getFormattedLabel(int index) {

        // An out-of-range index returns an empty string instead of throwing.
        if (index < 0 || index >= entries.length)
            return "";
        else
            return getValueFormatter().getFormattedValue(entries[index], this);
    }

    /**
     * Sets the range from the given minimum and maximum, or from the stored
     * bounds where customAxisMin and customAxisMax are set. An empty range is widened by 1 on
     * each side.
     */
    public void calculate(float minValue, float maxValue) {

        // When customAxisMin is set, the stored axisMinimum is kept as the minimum. Otherwise
        // spaceMin is subtracted from the given minimum. Likewise customAxisMax keeps axisMaximum,
        // or spaceMax is added to the maximum.
        float min = customAxisMin ? axisMinimum : (minValue - spaceMin);
        float max = customAxisMax ? axisMaximum : (maxValue + spaceMax);

        // Equal bounds are widened: min 3 and max 3 become 2 and 4, so the span is 2 rather than
        // 0.
        if (Math.abs(max - min) == 0f) {
            max += 1f;
            min -= 1f;
        }

        this.axisMinimum = min;
        this.axisMaximum = max;

        // axisRange is always the absolute span, for example axisMinimum = 2 and axisMaximum = 4
        // give axisRange = 2.
        this.axisRange = Math.abs(max - min);
    }

    public boolean isCenterAxisLabelsEnabled() {
        // True only when centerAxisLabels is set and entryCount is positive.
        return centerAxisLabels && entryCount > 0;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    public float getGranularity() {
        return granularity;
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    /**
     * Returns the longest of the formatted labels.
     */
    public String getLongestLabel() {

        String longest = "";

        // Ties keep the earlier label. With no entries the result is an empty string.
        for (int i = 0; i < entries.length; i++) {
            String text = getFormattedLabel(i);

            if (text != null && longest.length() < text.length())
                longest = text;
        }

        return longest;
    }

    /**
     * Returns the formatter, creating a new default one when none is set or
     * when the default one was made for another value of decimals.
     */
    public IAxisValueFormatter getValueFormatter() {
        // A formatter of any other type is kept as set. Only a DefaultAxisValueFormatter built for
        // a different decimals is replaced.
        if (axisValueFormatter == null
                || (axisValueFormatter instanceof DefaultAxisValueFormatter
                        && ((DefaultAxisValueFormatter) axisValueFormatter).getDecimalDigits() != this.decimals)) {
            this.axisValueFormatter = new DefaultAxisValueFormatter(this.decimals);
        }
        return axisValueFormatter;
    }
}
