package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * The values set here are raw defaults. The AxisBase constructor replaces z, w and x with values passed
 * through com.github.mikephil.charting.i.g.a.
 */
public abstract class ComponentBase {
    protected boolean v = true;
    protected float w = 5f;
    protected float x = 5f;
    protected Typeface y = null;
    protected float z = 10f;
    protected int A = Color.BLACK;

    public void a(boolean enabled) {
        this.v = enabled;
    }

    public float j() {
        return this.w;
    }

    public float k() {
        return this.x;
    }

    public Typeface l() {
        return this.y;
    }

    public float m() {
        return this.z;
    }

    public int n() {
        return this.A;
    }

    public boolean o() {
        return this.v;
    }
}
