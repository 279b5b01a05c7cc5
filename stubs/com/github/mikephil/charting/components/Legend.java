package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not served by any registry), written from its callers: the chart
 * legend, a ComponentBase that callers only switch off with setEnabled(false). The
 * stand-in draws no legend.
 */
public class Legend extends ComponentBase {
}
