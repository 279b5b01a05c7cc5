package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected com.github.mikephil.charting.d.c a;
    public int d;
    public int e;
    private int B = Color.GRAY;
    private float C = 1.0f;
    private int D = Color.GRAY;
    private float E = 1.0f;
    public float[] b_3 = new float[0];
    public float[] c = new float[0];
    private int F = 6;
    protected float f = 1.0f;
    protected boolean g_2 = false;
    protected boolean h_3 = false;
    protected boolean i_2 = true;
    protected boolean j = true;
    protected boolean k = true;
    protected boolean l = false;
    private DashPathEffect G = null;
    private DashPathEffect H = null;
    protected boolean n = false;
    protected float o = 0.f;
    protected float p = 0.f;
    protected boolean q = false;
    protected boolean r = false;
    public float s = 0f;
    public float t = 0f;
    public float u = 0f;
    protected List<g> m;

    public AxisBase() {
        super();

        // Defaults are passed through com.github.mikephil.charting.i.g.a, replacing the raw values
        // set in ComponentBase.
        this.z = com.github.mikephil.charting.i.g.a(10f);
        this.w = com.github.mikephil.charting.i.g.a(5f);
        this.x = com.github.mikephil.charting.i.g.a(5f);
        this.m = new ArrayList<>();
    }

    /**
     * Returns the formatted label for the entry at the given index, or an
     * empty string if the index is out of range.
     */
    public String a(int index) {

        // An out-of-range index returns an empty string instead of throwing.
        if (index < 0 || index >= b_3.length)
            return "";
        else
            return i().a(b_3[index], this);
    }

    /**
     * Sets the range from the given minimum and maximum, or from the stored
     * bounds where q and r are set. An empty range is widened by 1 on each side.
     */
    public void a(float minValue, float maxValue) {

        // When q is set, the stored t is kept as the minimum. Otherwise o is subtracted from the
        // given minimum. Likewise r keeps s, or p is added to the maximum.
        float min = q ? t : (minValue - o);
        float max = r ? s : (maxValue + p);

        // Equal bounds are widened: min 3 and max 3 become 2 and 4, so the span is 2 rather than
        // 0.
        if (Math.abs(max - min) == 0f) {
            max += 1f;
            min -= 1f;
        }

        this.t = min;
        this.s = max;

        // u is always the absolute span, for example t = 2 and s = 4 give u = 2.
        this.u = Math.abs(max - min);
    }

    public boolean a() {
        // True only when l is set and d is positive.
        return l && d > 0;
    }

    public boolean b() {
        return k;
    }

    public boolean c() {
        return h_3;
    }

    public int d() {
        return F;
    }

    public boolean e() {
        return g_2;
    }

    public float f() {
        return f;
    }

    public List<g> g() {
        return m;
    }

    /**
     * Returns the longest of the formatted labels.
     */
    public String h() {

        String longest = "";

        // Ties keep the earlier label. With no entries the result is an empty string.
        for (int i = 0; i < b_3.length; i++) {
            String text = a(i);

            if (text != null && longest.length() < text.length())
                longest = text;
        }

        return longest;
    }

    /**
     * Returns the formatter, creating a new default one when none is set or
     * when the default one was made for another value of e.
     */
    public com.github.mikephil.charting.d.c i() {
        // A formatter of any other type is kept as set. Only a d.a_2 built for a different e is
        // replaced.
        if (a == null
                || (a instanceof com.github.mikephil.charting.d.a_2 && ((com.github.mikephil.charting.d.a_2) a).a() != this.e)) {
            this.a = new com.github.mikephil.charting.d.a_2(this.e);
        }
        return a;
    }
}
