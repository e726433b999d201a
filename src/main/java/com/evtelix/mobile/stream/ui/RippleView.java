package com.evtelix.mobile.stream.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Draws a filled circle that grows from a given point until it covers the whole view. The circle
 * stays drawn after the ripple completes, until reset() clears it.
 */
public class RippleView extends View {

    private static final long RIPPLE_DURATION = 400;

    public interface OnRippleCompleteListener {
        void onComplete(RippleView rippleView);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRippleCompleteListener mListener;
    private ValueAnimator mAnimator;
    private float mCenterX;
    private float mCenterY;
    private float mRadius;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Starts a ripple centred at x, y (in this view's coordinates); the listener is told once the
     * circle reaches the farthest corner.
     */
    public void animateRipple(float x, float y) {
        // Cancels any running ripple first, so its end never reaches the listener.
        reset();
        mCenterX = x;
        mCenterY = y;

        // The farthest corner sets the radius. In a 100x200 view, a tap at (30, 50) gives dx 70,
        // dy 150 and a radius of about 165.5. Before layout the size is 0, so the radius comes
        // from the point alone.
        float dx = Math.max(x, getWidth() - x);
        float dy = Math.max(y, getHeight() - y);
        float maxRadius = (float) Math.hypot(dx, dy);

        mAnimator = ValueAnimator.ofFloat(0, maxRadius);
        mAnimator.setDuration(RIPPLE_DURATION);
        // Starts slowly and speeds up toward the edge.
        mAnimator.setInterpolator(new AccelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRadius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs only on a normal end, because reset() removes this listener first.
                if (mListener != null) {
                    mListener.onComplete(RippleView.this);
                }
            }
        });
        mAnimator.start();
    }

    /**
     * Stops a running ripple without telling the listener and clears the circle.
     */
    public void reset() {
        if (mAnimator != null) {
            // Listeners are removed before cancel(), because cancel() would still call
            // onAnimationEnd.
            mAnimator.removeAllListeners();
            mAnimator.removeAllUpdateListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
        mRadius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A radius of 0 is the cleared state, so nothing is drawn.
        if (mRadius > 0) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
        }
    }
}
