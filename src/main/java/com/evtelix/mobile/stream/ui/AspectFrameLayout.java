package com.evtelix.mobile.stream.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that can request that the elements of its contents be laid out to match a specified aspect ratio.
 */
public class AspectFrameLayout extends FrameLayout
{
    private static final String TAG = "AspectFrameLayout";
    /**
     * Starts at -1 so onMeasure falls back to default measuring until a ratio or resolution is
     * set.
     */
    private double mTargetAspect = -1.0;
    private double mVideoResWidth, mVideoResHeight;

    public ScaleType mScaleType = ScaleType.CENTER_CROP;

    public enum ScaleType
    {
        FIT_CENTER, //Scale using FIT_CENTER to match the passed aspect ratio
        CENTER_CROP //Scale using CENTER_CROP to match the passed aspect ratio
    }
    /**
     * Constructor specifying nothing.
     */
    public AspectFrameLayout(Context context)
    {
        super(context);
    }

    /**
     * Constructor specifying attributes read from an XML file.
     *
     * @param context the Context to which this View belongs to.
     * @param attrs   the attributes of the XML tag that is inflating the view.
     */
    public AspectFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Sets the aspect ratio that this AspectFrameLayout should enforce on its children.
     *
     * @param widthHeightRatio the width to height ratio (where width and height are measured in physical pixels).
     *                         A value of zero means the ratio should not be constrained.
     */
    public void setAspectRatio(double widthHeightRatio)
    {
        // Zero is accepted, and because onMeasure only acts on values above 0, it leaves the
        // layout unconstrained.
        if (widthHeightRatio < 0.0) {
            throw new IllegalArgumentException();
        }

        Log.d(TAG, "Setting aspect ratio to " + widthHeightRatio + " (was " + mTargetAspect + ")");

        if (mTargetAspect != widthHeightRatio) {
            mTargetAspect = widthHeightRatio;
            requestLayout();
        }
    }

    /**
     * Sets the video resolution from which the aspect ratio enforced on the children is computed.
     *
     * @param videoResWidth  the width of the video resolution
     * @param videoResHeight the height of the video resolution
     */
    public void setVideoResolution(int videoResWidth, int videoResHeight)
    {
        mVideoResWidth = videoResWidth;
        mVideoResHeight = videoResHeight;
        // Any positive value simply turns on the custom measuring; onMeasure replaces it with the
        // real ratio from the resolution.
        mTargetAspect = 1;

        requestLayout();
    }

    /**
     * Set the ScaleType
     *
     * @param type the previously described ScaleType
     */
    public void setScaleType(ScaleType type)
    {
        mScaleType = type;
        requestLayout();
    }
    /**
     * Get the actually set ScaleType
     *
     * @return the ScaleType
     */
    public ScaleType getScaleType()
    {
        return mScaleType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Log.d(TAG, "onMeasure target=" + mTargetAspect
                + " width=[" + MeasureSpec.toString(widthMeasureSpec)
                + "] height=[" + MeasureSpec.toString(heightMeasureSpec) + "]");

        // Target aspect ratio will be < 0 if it hasn't been set yet. In this case, we just use the
        // default measuring technique.
        if (mTargetAspect > 0)
        {
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Compute the padding widths we see per dimension.
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            initialWidth -= horizontalPadding;
            initialHeight -= verticalPadding;

            if (mVideoResWidth == 0 || mVideoResHeight == 0)
            {
                // No resolution set: the ratio given to setAspectRatio is kept as it is.
            }
            // Try to get landscape layout by default
            else if(initialWidth > initialHeight)
            {
                mTargetAspect = mVideoResWidth / mVideoResHeight;
            }
            // If device orientation is portrait mode, then reverse the values
            else
            {
                // Portrait swaps the ratio: a 1920x1080 video gives 0.5625 here and 1.78 in
                // landscape.
                mTargetAspect = mVideoResHeight / mVideoResWidth;
            }

            double viewAspectRatio = (double) initialWidth / initialHeight;
            // Above 1 means the video is wider than the view. Example: target 1.78 in a 1000x1000
            // view gives 1.78.
            double aspectDifference = mTargetAspect / viewAspectRatio;

            int width;
            int height;

            if(mScaleType == ScaleType.CENTER_CROP)
            {
                // width priority CROP STRATEGY
                if (aspectDifference > 1) {
                    // On CROP mode we scale up the view
                    // Limit the device by width, and cut the height possibly
                    width = (int) (initialWidth * aspectDifference);
                    height = initialHeight;
                } else {
                    // Limit the view by height, and cut the width possibly
                    width = initialWidth;
                    height = (int) (initialHeight / aspectDifference);
                }
            }
            else
            {
                // width priority FIT CENTER STRATEGY
                if (aspectDifference > 1) {
                    // Limit the view by width, and empty the height possibly
                    width = initialWidth;
                    // Fit shrinks to stay inside: for the example this is 1000x562, leaving empty
                    // bands.
                    height = (int) (initialHeight / aspectDifference);
                } else {
                    // Limit the view by height, and empty the width possibly
                    width = (int) (initialWidth * aspectDifference);
                    height = initialHeight;
                }
            }

            Log.d(TAG, "new size=" + width + "x" + height + " + padding " + horizontalPadding + "x" + verticalPadding);

            // Update the measure specs with our new computed sizes.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY);
        }

        // Delegate to the super class measurement process.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
