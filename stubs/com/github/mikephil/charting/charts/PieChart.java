/*
 * A View that paints the pie itself in onDraw from the one data set's entries, then the hole and
 * the centre text on top. The legend, description and tap-highlight setting are only stored or
 * returned and never drawn or acted on, unlike MPAndroidChart, which draws its legend and
 * description and highlights a tapped slice.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (not served by any registry), written from its callers
 * (adapter.GoalAdapter, fragments.ShowGoalFragment): a pie drawn clockwise from the top, one slice
 * per entry in the data set's colours, a hole of holeColor over half the radius and the centre
 * text in it. Tapping highlights nothing; the callers switch highlighting off.
 */
public class PieChart extends View {

    private final float density;
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pieRect = new RectF();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private PieData data;
    private CharSequence centerText = "";
    private boolean usePercentValues;
    private boolean highlightPerTapEnabled = true;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        holePaint.setColor(Color.WHITE);
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setTextSize(12 * density);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(13 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing, unlike MPAndroidChart, which shows its no-data
        // text.
        if (data == null)
            return;
        float radius = (Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom())) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        pieRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        PieDataSet dataSet = data.getDataSet();
        List<PieEntry> entries = dataSet.getEntries();
        float total = 0;
        for (PieEntry entry : entries)
            total += entry.getValue();
        float angle = 270;
        for (int index = 0; total > 0 && index < entries.size(); index++) {
            float sweep = entries.get(index).getValue() / total * 360;
            slicePaint.setColor(dataSet.getColor(index));
            canvas.drawArc(pieRect, angle, sweep, true, slicePaint);
            if (dataSet.isDrawValuesEnabled() && sweep > 0) {
                double middle = Math.toRadians(angle + sweep / 2);
                float value = entries.get(index).getValue();
                String text = usePercentValues ? String.format("%.1f %%", value / total * 100) : String.valueOf(value);
                canvas.drawText(text, centerX + (float) Math.cos(middle) * radius * 0.75f,
                        centerY + (float) Math.sin(middle) * radius * 0.75f, valuePaint);
            }
            angle += sweep;
        }
        canvas.drawCircle(centerX, centerY, radius / 2, holePaint);
        float baseline = centerY - (centerTextPaint.descent() + centerTextPaint.ascent()) / 2;
        canvas.drawText(centerText.toString(), centerX, baseline, centerTextPaint);
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
        invalidate();
    }

    public void setHoleColor(int color) {
        holePaint.setColor(color);
        invalidate();
    }

    public void clear() {
        this.data = null;
        invalidate();
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text == null ? "" : text;
        invalidate();
    }

    /**
     * Size in dp.
     */
    public void setCenterTextSize(float size) {
        centerTextPaint.setTextSize(size * density);
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextPaint.setColor(color);
        invalidate();
    }
}
