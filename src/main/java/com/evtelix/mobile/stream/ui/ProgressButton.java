/*
 * Stacks an ImageView icon under a SimpleProgress ring in a FrameLayout, both filling it, with the
 * icon inset by 4dp and the ring drawn with a 2dp stroke. The show methods swap the icon and put
 * the ring into a mode, each first stopping any indeterminate spin. An optional show/hide mode
 * fades the whole control out after about three seconds without a touch, and fades it back in when
 * a touch is passed to didPerformTouch. The fades are static helpers that work on any View.
 */
package com.evtelix.mobile.stream.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evtelix.mobile.stream.R;

/**
 * Progress Button for displaying progress in a round animation
 * Holds an image in the center and draws the progress around it
 */
public class ProgressButton extends FrameLayout
{
	/**
	 * Different progress display modes
	 */
	enum Config
	{
		WHEEL, SINGLE, MULTIPLE, NOTHING, INDETERMINATE
	}

	private SimpleProgress mProgress;
	private ImageView mCenterButton;
	private Drawable mIconDrawable;

	/**
	 * Wall-clock time of the last touch; 0 until a touch or until show/hide mode is enabled, and
	 * hideScheduler treats 0 as no touch yet.
	 */
	private long mLastTouchTimestamp;
	private boolean mShowHideMode;

	public ProgressButton(final Context context)
	{
		super(context);
		init();
	}

	public ProgressButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
		filterAttrs(context, attrs);
	}

	public ProgressButton(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init();
		filterAttrs(context, attrs);
	}

	public void setTotal(final float total)
	{
		mProgress.setTotal(total);
	}

	public void filterAttrs(Context context, AttributeSet attrs)
	{
		// Two TypedArrays are read, the custom RecordButton attributes for the icon and its tint
		// and the platform android:tint for the ring, and both are recycled at the end.
		TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.RecordButton);

		mIconDrawable = attrsArray.getDrawable(R.styleable.RecordButton_recordIcon);

		if (mIconDrawable != null) {
			mCenterButton.setImageDrawable(mIconDrawable);
		}

		ColorStateList iconColor = attrsArray.getColorStateList(R.styleable.RecordButton_recordIconTint);

		if(iconColor != null)
		{
			// Only the default colour of the state list is applied, so pressed or disabled states
			// do not change the icon colour.
			mCenterButton.setColorFilter(iconColor.getDefaultColor());
		}

		TypedArray tintAttrArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.tint});

		// Without android:tint the default -1 applies, which as an ARGB int is opaque white, to
		// both the filled and empty parts of the ring.
		setTint(tintAttrArray.getColor(0, -1));

		attrsArray.recycle();
		tintAttrArray.recycle();
	}

	public void setTint(int color)
	{
		mProgress.setProgressColor(color);
		mProgress.setProgressEmptyColor(color);
	}

	public SimpleProgress getProgress()
	{
		return mProgress;
	}

	public void setProgress(final int progress)
	{
		stopIndeterminate();
		mProgress.setProgress(progress);
	}

	public void showNoProgress(int image, boolean animated)
	{
		resetValues();

		this.setImageResource(image);
		mProgress.setNoProgress();
	}

	public void showMultipleProgress(int image, float[] progress, int[] colors, boolean animated)
	{
		resetValues();

		this.setImageResource(image);
		mProgress.setProgress(progress, colors);
	}

	public void showSingleProgress(int image, int progress, boolean animated)
	{
		resetValues();

		this.setImageResource(image);
		mProgress.setProgress(progress);
	}

	private void resetValues()
	{
		stopIndeterminate();
	}

	public void didPerformTouch(MotionEvent ev)
	{
		// Any touch while the button is hidden (a hide leaves it GONE) fades it back in; each touch
		// also resets the idle timer.
		if(getVisibility() != VISIBLE) {
			showAnimated();
		}

		mLastTouchTimestamp = System.currentTimeMillis();
	}

	public void hideAnimated()
	{
		hideAnimated(ProgressButton.this);
	}

	public void showAnimated()
	{
		showAnimated(ProgressButton.this);
	}

	private Runnable hideScheduler = new Runnable() {

		@Override
		public void run()
		{
			// Ticks once a second while the mode is on and hides after more than 3000 ms since the
			// last touch, e.g. a touch at time t hides on the first tick after t+3000; while idle
			// it calls hideAnimated again on each tick.
			if(mShowHideMode && mLastTouchTimestamp > 0)
			{
				long elapsedTouchTimestamp = System.currentTimeMillis() - mLastTouchTimestamp;

				if( elapsedTouchTimestamp > 3 * 1000)
				{
					hideAnimated();
				}
			}

			if(mShowHideMode)
			{
				postDelayed(this, 1000);
			}
		}
	};

	public void setShowHideMode(boolean enabled)
	{
		mShowHideMode = enabled;

		if(mShowHideMode)
		{
			// Starts the idle clock now, so a control that is never touched still hides after the
			// first check or the next one.
			mLastTouchTimestamp = System.currentTimeMillis();

			postDelayed(hideScheduler, 3 * 1000);
		}
		else
		{
			// Turning the mode off stops the ticks and fades the control in, even when it is
			// already visible, restarting from transparent.
			removeCallbacks(hideScheduler);
			showAnimated();
		}
	}

	public static void hideAnimated(final View view)
	{
		// Posted to the view's message queue so the animation starts on the UI thread whichever
		// thread calls this.
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Fades to 20% opacity and only then sets GONE, so the view keeps its space and
				// its touches until the fade ends.
				final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0.2f);
				alphaAnim.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(final Animator animation)
					{

					}

					@Override
					public void onAnimationRepeat(final Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(final Animator animation)
					{
						view.setVisibility(GONE);
					}

					@Override
					public void onAnimationCancel(final Animator animation)
					{
					}
				});

				alphaAnim.start();
			}
		});
	}

	public static void showAnimated(final View view)
	{
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Starts from fully transparent even if the view was only partly faded, and
				// becomes VISIBLE before the fade to full opacity.
				view.setAlpha(0);
				view.setVisibility(VISIBLE);

				final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 1f);
				alphaAnim.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(final Animator animation)
					{

					}

					@Override
					public void onAnimationRepeat(final Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(final Animator animation)
					{
					}

					@Override
					public void onAnimationCancel(final Animator animation)
					{
					}
				});

				alphaAnim.start();
			}
		});
	}

	private void init()
	{
		mCenterButton = new ImageView(getContext());
		mCenterButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LayoutParams iconParameters = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		iconParameters.gravity = Gravity.CENTER;
		iconParameters.setMargins(
				UiUtils.dipToPixels(getContext(), 4),
				UiUtils.dipToPixels(getContext(), 4),
				UiUtils.dipToPixels(getContext(), 4),
				UiUtils.dipToPixels(getContext(), 4));
		addView(mCenterButton, iconParameters);

		mProgress = new SimpleProgress(getContext());
		mProgress.setStroke(UiUtils.dipToPixels(getContext(), 2));
		LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.gravity = Gravity.CENTER;
		mProgress.setLayoutParams(p);
		// Added after the icon, so the ring is drawn over it.
		addView(mProgress, p);
	}

	public void setDrawEmptyCircle(boolean enabled)
	{
		mProgress.setDrawEmptyCircle(enabled);
	}

	/**
	 * Reset the progress to 0.
	 */
	public void resetProgress()
	{
		mProgress.setProgress(0.0f);
	}

	public void startIndeterminate()
	{
		resetValues();

		mProgress.startIndeterminate();
	}

	public void stopIndeterminate()
	{
		mProgress.stopIndeterminate();
	}

	public void setImageResource(final int resId)
	{
		mCenterButton.setImageResource(resId);
	}

	public void setImageBitmap(Bitmap bitmap)
	{
		mCenterButton.setImageBitmap(bitmap);
	}

	public void setAnimationDrawable(AnimationDrawable animation)
	{
		// The animation goes in the background and the image is cleared so it does not cover it;
		// null removes the background but keeps the current image.
		mCenterButton.setBackgroundDrawable(animation);

		if (animation != null)
		{
			mCenterButton.setImageDrawable(null);
			animation.start();
		}
	}

	public void setCenterClickListener(OnClickListener listener) {
		mCenterButton.setOnClickListener(listener);
		// Also set on the layout, so taps that land on it outside the icon reach the same
		// listener.
		setOnClickListener(listener);
	}

	public void hideRecordSign(boolean animate)
	{
		if(mCenterButton != null)
		{
			if(animate)
			{
				// The animated hide uses the shared fade, so the icon ends GONE as it does without
				// animation.
				hideAnimated(mCenterButton);
			}
			else
			{
				mCenterButton.setVisibility(GONE);
			}
		}
	}

	public void showRecordSign(boolean animate)
	{
		if(mCenterButton != null)
		{
			if(animate)
			{
				showAnimated(mCenterButton);
			}
			else
			{
				mCenterButton.setVisibility(VISIBLE);
			}
		}
	}
}
