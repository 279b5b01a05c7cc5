package com.spotlight.view.spotlight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.spotlight.view.target.Target;

/**
 * Circle around a target's point, sized from the target's rect plus an offset.
 */
public class SpotlightCircle {

    private Target target;
    /**
     * The default of 20 is always overwritten by the constructor.
     */
    private int radius, offset = 20;
    private Point center;

    public SpotlightCircle(Target target, int offset) {
        this.target = target;
        this.offset = offset;
        this.center = computeCenter();
        updateRadius(offset);
    }

    // Average of the target's half width and half height, plus the offset.
    private void updateRadius(int offset) {
        // Example: a 200 x 100 rect gives halves 100 and 50, so (100 + 50) / 2 = 75, plus an
        // offset of 20 gives 95. Integer division drops odd pixels.
        int width = target.getRect().width();
        int height = target.getRect().height();
        radius = (Math.max(width / 2, height / 2) + Math.min(width / 2, height / 2)) / 2 + offset;
    }

    private Point computeCenter() {
        return target.getPoint();
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Radius and center are recomputed on every draw, so a target that moves or resizes is
     * followed. The offset passed here takes the place of the constructor's.
     */
    public void draw(Canvas canvas, Paint eraser, int offset) {
        updateRadius(offset);
        center = computeCenter();
        canvas.drawCircle(center.x,center.y, radius, eraser);
    }

    public Point getCenter() {
        return center;
    }
}
