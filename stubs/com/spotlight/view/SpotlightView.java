/*
 * The Builder writes straight into the view's fields, so every setting has to come before show(),
 * which reads usageId and revealAnimationEnabled at once. target() also has to be called first,
 * since dispatchDraw reads circle and onTouchEvent reads target.
 */
package com.spotlight.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.spotlight.view.prefs.SpotlightPrefs;
import com.spotlight.view.spotlight.SpotlightCircle;
import com.spotlight.view.target.ViewTarget;

/**
 * Stand-in for the spotlight tip overlay library (not served by any registry), written from its
 * one caller, notify.ReminderNotifier. The view is laid over the activity's decor view, masks the
 * screen, leaves a circle open around the target, draws a line and an arc in lineAndArcColor and
 * shows a heading and a sub-heading beside the circle. A usage id is shown once (SpotlightPrefs).
 */
public class SpotlightView extends FrameLayout {

    private final float density;
    private final SpotlightPrefs prefs;
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout textBox;
    private final TextView headingView;
    private final TextView subHeadingView;
    private final int circleOffset;
    private final int lineLength;
    private ViewTarget target;
    private SpotlightCircle circle;
    private int maskColor = 0x70000000;
    private long introAnimationDuration = 400;
    private long fadeinTextDuration = 400;
    private long lineAnimDuration = 300;
    private boolean revealAnimationEnabled = true;
    private boolean performClick;
    private boolean dismissOnTouch;
    private boolean dismissOnBackPress;
    private boolean dismissAfterShown;
    private boolean ready;
    private boolean dismissed;
    private float lineProgress;
    private String usageId;

    public SpotlightView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        circleOffset = (int) (20 * density);
        lineLength = (int) (40 * density);
        prefs = new SpotlightPrefs(context);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(Color.WHITE);
        headingView = new TextView(context);
        subHeadingView = new TextView(context);
        headingView.setGravity(Gravity.CENTER);
        subHeadingView.setGravity(Gravity.CENTER);
        textBox = new LinearLayout(context);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setPadding(circleOffset, 0, circleOffset, 0);
        textBox.addView(headingView);
        textBox.addView(subHeadingView);
        textBox.setAlpha(0f);
        addView(textBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setFocusableInTouchMode(true);
    }

    /**
     * Mask with the circle cut out, then the arc and the line (grown by lineProgress), then the
     * texts at the line's end: below the circle when the target is in the upper half, else above.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColor);
        circle.draw(canvas, eraser, circleOffset);
        canvas.restoreToCount(layer);
        Point center = circle.getCenter();
        int radius = circle.getRadius();
        boolean textBelow = center.y < getHeight() / 2;
        float lineStart = textBelow ? center.y + radius : center.y - radius;
        float lineEnd = textBelow ? lineStart + lineLength : lineStart - lineLength;
        canvas.drawArc(center.x - radius, center.y - radius, center.x + radius, center.y + radius,
                textBelow ? 90 : 270, 360 * lineProgress, false, linePaint);
        canvas.drawLine(center.x, lineStart, center.x, lineStart + (lineEnd - lineStart) * lineProgress, linePaint);
        textBox.setY(textBelow ? lineEnd : lineEnd - textBox.getHeight());
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && dismissOnTouch)
            dismiss(target.getRect().contains((int) event.getX(), (int) event.getY()));
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (dismissOnBackPress && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                dismiss(false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shows the tip unless its usage id was shown before. With the reveal animation the mask fades
     * in first; then the line and arc grow, then the texts fade in.
     */
    public void show(Activity activity) {
        if (prefs.isFlagSet(usageId))
            return;
        prefs.setFlag(usageId);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        requestFocus();
        if (!revealAnimationEnabled) {
            startLine();
            return;
        }
        setAlpha(0f);
        animate().alpha(1f).setDuration(introAnimationDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                startLine();
            }
        });
    }

    private void startLine() {
        ValueAnimator line = ValueAnimator.ofFloat(0f, 1f).setDuration(lineAnimDuration);
        line.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lineProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        line.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                textBox.animate().alpha(1f).setDuration(fadeinTextDuration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ready = true;
                    }
                });
            }
        });
        line.start();
    }

    /**
     * With enableDismissAfterShown the tip stays until it is fully shown. performClick passes a
     * dismissing tap that lands on the target on to it; a tap elsewhere or Back only dismisses.
     * The tip lies over the whole window, so its coordinates are the target rect's.
     */
    private void dismiss(boolean onTarget) {
        if (dismissed || (dismissAfterShown && !ready))
            return;
        dismissed = true;
        if (performClick && onTarget)
            target.getView().performClick();
        animate().alpha(0f).setDuration(fadeinTextDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) getParent()).removeView(SpotlightView.this);
            }
        });
    }

    /**
     * Builder of the tip; sizes are in sp, durations in ms.
     */
    public static class Builder {

        private final Activity activity;
        private final SpotlightView spotlightView;

        public Builder(Activity activity) {
            this.activity = activity;
            this.spotlightView = new SpotlightView(activity);
        }

        public Builder introAnimationDuration(long duration) {
            spotlightView.introAnimationDuration = duration;
            return this;
        }

        public Builder enableRevealAnimation(boolean enabled) {
            spotlightView.revealAnimationEnabled = enabled;
            return this;
        }

        public Builder performClick(boolean performClick) {
            spotlightView.performClick = performClick;
            return this;
        }

        public Builder fadeinTextDuration(long duration) {
            spotlightView.fadeinTextDuration = duration;
            return this;
        }

        public Builder headingTvColor(int color) {
            spotlightView.headingView.setTextColor(color);
            return this;
        }

        public Builder headingTvSize(int size) {
            spotlightView.headingView.setTextSize(size);
            return this;
        }

        public Builder headingTvText(CharSequence text) {
            spotlightView.headingView.setText(text);
            return this;
        }

        public Builder subHeadingTvColor(int color) {
            spotlightView.subHeadingView.setTextColor(color);
            return this;
        }

        public Builder subHeadingTvSize(int size) {
            spotlightView.subHeadingView.setTextSize(size);
            return this;
        }

        public Builder subHeadingTvText(CharSequence text) {
            spotlightView.subHeadingView.setText(text);
            return this;
        }

        public Builder maskColor(int color) {
            spotlightView.maskColor = color;
            return this;
        }

        public Builder target(View view) {
            spotlightView.target = new ViewTarget(view);
            spotlightView.circle = new SpotlightCircle(spotlightView.target, spotlightView.circleOffset);
            return this;
        }

        public Builder lineAnimDuration(long duration) {
            spotlightView.lineAnimDuration = duration;
            return this;
        }

        public Builder lineAndArcColor(int color) {
            spotlightView.linePaint.setColor(color);
            return this;
        }

        public Builder dismissOnTouch(boolean dismiss) {
            spotlightView.dismissOnTouch = dismiss;
            return this;
        }

        public Builder dismissOnBackPress(boolean dismiss) {
            spotlightView.dismissOnBackPress = dismiss;
            return this;
        }

        public Builder enableDismissAfterShown(boolean enabled) {
            spotlightView.dismissAfterShown = enabled;
            return this;
        }

        public Builder usageId(String usageId) {
            spotlightView.usageId = usageId;
            return this;
        }

        public SpotlightView show() {
            spotlightView.show(activity);
            return spotlightView;
        }
    }
}
