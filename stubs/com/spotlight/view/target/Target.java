package com.spotlight.view.target;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Stand-in for the spotlight tip overlay library (not served by any registry): the thing a
 * spotlight is drawn around, in window coordinates.
 */
public interface Target {

    Point getPoint();

    Rect getRect();
}
