package com.github.mikephil.charting.components;

import com.github.mikephil.charting.b.b;

/**
 * Stand-in for MPAndroidChart (not served by any registry), written from its callers: the chart
 * description, a ComponentBase (charting.b.b). Callers only pass null; the stand-in draws none.
 */
public class Description extends b {
}
