/*
 * Draws a tap ripple over a TextView's content. startRipple() runs a 600 ms animator that grows
 * radius from 0 to the view's larger side and invalidates on every frame. onDraw paints a circle
 * whose alpha falls as the radius grows. stopRipple() both cancels the animator and zeroes radius,
 * and a radius of 0 is what turns drawing off.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ikeyboard.theme.fire.skull.rider.R;

/**
 * A TextView that draws a circle expanding from a given point over its content, fading as it
 * grows.
 */
public class RippleTextView extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private float rippleX;
    private float rippleY;
    private float radius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.ripple));
    }

    /**
     * Starts a ripple at (x, y), in this view's coordinates, replacing one that is running.
     */
    public void startRipple(float x, float y) {
        stopRipple();
        rippleX = x;
        rippleY = y;
        // The size is read when the ripple starts, so a view not yet laid out animates to 0 and
        // draws nothing.
        rippleAnimator = ValueAnimator.ofFloat(0, Math.max(getWidth(), getHeight()));
        rippleAnimator.setDuration(600);
        rippleAnimator.addUpdateListener(animation -> {
            radius = (float) animation.getAnimatedValue();
            invalidate();
        });
        rippleAnimator.start();
    }

    public void stopRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        // A radius of 0 stops onDraw from painting, so a cancelled ripple is gone on the next
        // draw.
        radius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Once the animation ends, radius stays at its end value, so a circle is still drawn, at
        // alpha 0.
        if (radius > 0) {
            float max = Math.max(getWidth(), getHeight());
            // Alpha falls linearly from 0x80 (128). With max 200, a radius of 50 gives 96, 100
            // gives 64 and 200 gives 0.
            paint.setAlpha((int) (0x80 * (1 - radius / max)));
            canvas.drawCircle(rippleX, rippleY, radius, paint);
        }
    }
}
