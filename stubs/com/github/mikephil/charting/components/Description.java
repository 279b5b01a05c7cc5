package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not served by any registry), written from its callers: the chart
 * description, a ComponentBase. Callers only pass null; the stand-in draws none.
 */
public class Description extends ComponentBase {
}
