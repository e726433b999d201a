/*
 * Draws a circular progress ring as a custom view in one of three modes: a single arc whose sweep
 * is proportional to a value over a total, several colored arcs laid end to end, or an
 * indeterminate spinner. Setters store state and call invalidate, and onDraw reads that state to
 * draw into a square oval inset by the border. Indeterminate mode reposts a Runnable on the view's
 * queue that advances the start angle until stopIndeterminate clears the flag and removes the
 * callback. Every other progress setter calls stopIndeterminate first.
 */
package com.evtelix.mobile.stream.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * This class represents a circular progress.
 *
 */
@SuppressWarnings("unused")
public class SimpleProgress extends View {

    private Paint mBgPaints;
    private RectF mOvals;
    /**
     * Holds a sweep angle in degrees, not a percentage; -1 means the single arc is not drawn.
     */
    private float progressPct;
    /**
     * Start angle in canvas degrees, measured clockwise from the three o'clock position.
     */
    private float start;
    private int border;
    private boolean multi;
    private float[] pcts;
    private int[] colors;
    private boolean runInfinite;
    private Runnable infinityTask;
    private boolean bolderLine;
    /**
     * The value that maps to a full 360-degree ring; it defaults to 100.
     */
    private float mTotal;
    /**
     * Stroke multiplier in dp; zero or any negative value selects the default of 4, or 6 when
     * bolderLine is set.
     */
    private int mStroke;
    private boolean mDrawEmptyCircle;

    private int progressColor;
    private int progressEmptyColor;

    public SimpleProgress(Context context) {
        super(context);
        mBgPaints = new Paint();
        multi = false;
        bolderLine = false;
        mTotal = 100;
        mStroke=-1;
        init();
    }

    public SimpleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBgPaints = new Paint();
        multi = false;
        bolderLine = false;
        mTotal = 100;
        mStroke=-1;
        init();
    }

    public SimpleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBgPaints = new Paint();
        multi = false;
        bolderLine = false;
        mTotal = 100;
        mStroke=-1;
        init();
    }

    private void init() {
        border = UiUtils.dipToPixels(getContext(), 5);
        mOvals = new RectF();

        progressColor = Color.BLACK;
        progressEmptyColor = Color.TRANSPARENT;
    }

    private int fetchSystemColor(Context context, int colorResId) {

        TypedValue typedValue = new TypedValue();

        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { colorResId });

        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    private int fetchAccentColor(Context context) {
        return fetchSystemColor(context, android.R.attr.colorAccent);
    }

    private int fetchPrimaryColor(Context context) {
        return fetchSystemColor(context, android.R.attr.colorPrimary);
    }

    public void setProgressEmptyColor(int color) {

        progressEmptyColor = color;
    }

    public void setBolderLine(boolean b) {
        this.bolderLine = b;
    }

    public boolean isRunningIndeterminate(){
        return runInfinite;
    }

    public void setNoProgress() {
        setProgress(-1f);
    }

    public void setProgress(float curr) {

        stopIndeterminate();

        multi = false;
        // 270 degrees puts the start of the arc at twelve o'clock.
        start = 3 * 90;

        // Negative input hides the arc; with the default total of 100, an input of 25 gives a
        // 90-degree sweep.
        if(curr >= 0)
            progressPct = calcProgressPct(curr);
        else
            progressPct = -1f;

        invalidate();
    }

    /**
     * Each pcts entry is scaled against the total like a single value, and colors holds color
     * resource ids; colors needs at least as many entries as pcts.
     */
    public void setProgress(float[] pcts, int[] colors) {

        stopIndeterminate();

        this.pcts = pcts;
        this.colors = colors;
        multi = true;
        progressPct = 0;
        invalidate();
    }

    public void startIndeterminate() {

        stopIndeterminate();

        multi = false;
        // The spinner is a 50-degree arc; advancing 5 degrees every 50 ms gives one full turn in
        // 72 steps, about 3.6 seconds.
        start = 265;
        progressPct = 50;
        runInfinite = true;
        infinityTask = new Runnable() {
            @Override
            public void run() {
                // Wraps back to zero once the next angle would reach 360.
                start = (start + 5) >= 360 ? 0 : (start+5);
                invalidate();
                // The task reposts itself only while the flag is set, so stopIndeterminate ends
                // the loop even if a run is already queued.
                if(runInfinite)
                    postDelayed(infinityTask, 50);
            }
        };
        post(infinityTask);
    }

    public void stopIndeterminate() {

        runInfinite = false;
        if (infinityTask!=null){
            removeCallbacks(infinityTask);
        }
        progressPct = 0;
        invalidate();
    }

    public void setTotal(float t) {
        mTotal = t;
    }

    private float calcProgressPct(float curr) {
        return curr <= 0 ? 0 : (360 * curr / mTotal);
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
    }
    public void setBorder(int b) {
        this.border = b;
    }
    public void setStroke(int s) {
        mStroke=s;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if(getVisibility() != View.VISIBLE)
            return;

        int stroke = mStroke > 0 ? mStroke : (bolderLine ? 6 : 4);

        mBgPaints.setAntiAlias(true);
        mBgPaints.setStyle(Paint.Style.STROKE);
        mBgPaints.setColor(progressEmptyColor);

        // The oval uses the width for both sides, so the ring stays circular and is sized by the
        // view's width.
        mOvals.set(border, border, getWidth() - border, getWidth() - border);

        float center = getWidth() / 2;

        int baseStrokeW = UiUtils.dipToPixels(getContext(), 1);

        mBgPaints.setStrokeWidth(baseStrokeW);

        if(mDrawEmptyCircle) {
            canvas.drawCircle(center, center, center - border, mBgPaints);
        }

        // The arc stroke is the chosen multiplier times one dp, while the empty circle above uses
        // a single dp.
        mBgPaints.setStrokeWidth(baseStrokeW * stroke);

        if (multi) {

            // This local start hides the field, so multi-segment arcs always begin at twelve
            // o'clock.
            int start = 270;

            for (int i = 0; i < pcts.length; i++) {

                float pct = calcProgressPct(pcts[i]);
                mBgPaints.setColor(getContext().getResources().getColor(colors[i]));
                // Each arc sweeps two degrees past its share so neighbouring segments overlap with
                // no gap, while the next segment still begins at the unpadded end.
                canvas.drawArc(mOvals, start, (pct + 2), false, mBgPaints);
                start += pct;
            }

            return;
        }

        mBgPaints.setStrokeCap(Paint.Cap.ROUND);

        // A value of -1 from setNoProgress skips the arc; otherwise the arc sweeps from the field
        // start and is drawn with round ends.
        if (progressPct > -1) {
            mBgPaints.setColor(this.progressColor);
            canvas.drawArc(mOvals, start, progressPct, false, mBgPaints);
        }
    }

    public void setDrawEmptyCircle(boolean drawEmptyCircle)
    {
        mDrawEmptyCircle = drawEmptyCircle;
        invalidate();
    }
}
