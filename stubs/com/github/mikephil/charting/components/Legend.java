package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not served by any registry), written from its callers: the chart
 * legend, a ComponentBase that callers only switch off with a(false). The stand-in
 * draws no legend.
 */
public class Legend extends ComponentBase {
}
