package com.spotlight.view.target;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Stand-in for the spotlight tip overlay library (not served by any registry): a view as the
 * spotlight's target. Point and rect are read afresh on every call, in window coordinates.
 */
public class ViewTarget implements Target {

    private final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    @Override
    public Point getPoint() {
        Rect rect = getRect();
        return new Point(rect.centerX(), rect.centerY());
    }

    @Override
    public Rect getRect() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public View getView() {
        return view;
    }
}
