/*
 * Wraps an inflated layout that holds a Button with id button and an ImageView with id icon, and
 * makes them act as one toggleable screen button. Clicks on the inner button flip the checked
 * state when toggle mode is on, and then reach the listener given through setOnClickListener. The
 * checked state lives on the Button and is mirrored onto the parent view. The icon drawable is
 * tinted with the selection color when checked and with the deselected tint otherwise.
 */
package com.evtelix.mobile.stream.ui;

import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.evtelix.mobile.stream.R;

import talmedex.animatedbg.AnimationUtils;

public class ScreenButtonWrapper {

    private View mParent;
    private Button mButton;
    private ImageView mImageView;
    private Drawable mIconDrawable;

    /**
     * Toggle mode is on by default, so a click flips the checked state unless setToggle(false) is
     * called.
     */
    private boolean mIsToggle = true;
    private int mSelectionColor;
    /**
     * Zero means no custom tint was set, and applyIconTintDeselected then falls back to the
     * default foreground color resource.
     */
    private int mCustomIconTint;

    private View.OnClickListener userOnClickListener;

    public void animatedRotationY() {

        // Flips between 0 and 180 degrees: a parent at exactly 180 animates back to 0, and any
        // other angle animates to 180.
        boolean isRotated = mParent.getRotationY() == 180.0f;

        float rotation = isRotated ? 0.0f : 180.0f;

        ObjectAnimator animator = ObjectAnimator.ofFloat(mParent, "rotationY", rotation);
        animator.start();
    }

    public ScreenButtonWrapper(View parent) {

        mSelectionColor = parent.getResources().getColor(R.color.screenButtonIconSelectedColor);
        mParent = parent;
        mButton = parent.findViewById(R.id.button);
        mImageView = parent.findViewById(R.id.icon);

        // The drawable is kept so that later tint changes and setChecked act on the same instance
        // that the icon view shows.
        mIconDrawable = mImageView.getDrawable();

        applyIconTintDeselected();

        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(!mButton.isEnabled())
                    return;

                // Toggling happens before the user listener runs, so the listener already sees the
                // new state through isChecked.
                if(mIsToggle)
                    setChecked(!mButton.isSelected());

                if(userOnClickListener!= null)
                    userOnClickListener.onClick(v);
            }
        });
    }

    public View getView() { return mParent; }

    public void setToggle(boolean isToggle) { mIsToggle = isToggle; }

    /**
     * Uses the measured size, so the result only holds after measurement; integer division drops
     * the half pixel on odd widths.
     */
    public float getCenterX() {return mParent.getX() + mParent.getMeasuredWidth()/2;}
    public float getCenterY() {return mParent.getY() + mParent.getMeasuredHeight()/2;}

    public void performClick() { mButton.performClick(); }

    public void setRotation(int rotation) { mParent.setRotation(rotation);}

    public void setImageResource(int resId) {

        mIconDrawable = mImageView.getResources().getDrawable(resId);
        mImageView.setImageDrawable(mIconDrawable);

        applyIconTintDeselected();
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setOnClickListener(View.OnClickListener listener) { userOnClickListener = listener;}

    public void setIconTintDeselected(int color) {

        mCustomIconTint = color;
        applyIconTintDeselected();
    }

    private void applyIconTintDeselected() {

        // A non-zero custom value is passed to getColor in the same way as the default, so it is
        // resolved as a color resource id.
        final int color = mCustomIconTint == 0 ? R.color.onScreenItemForegroundColor : mCustomIconTint;
        // An icon view without an image has nothing to tint.
        if (mIconDrawable != null)
            mIconDrawable.setColorFilter(mParent.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * The Button's selected flag holds the checked state; the parent's selected flag only mirrors
     * it.
     */
    public boolean isChecked() { return mButton.isSelected(); }

    public void setChecked(boolean checked) {

        mParent.setSelected(checked);

        if(mIconDrawable != null) {
            // The tint change is posted to the icon view's queue, so it applies after this call
            // returns, in the same order as the calls to setChecked.
            mImageView.post(new Runnable() {
                @Override
                public void run() {

                    if(checked)
                        mIconDrawable.setColorFilter(mSelectionColor, PorterDuff.Mode.SRC_IN);
                    else
                        applyIconTintDeselected();
                }

            });
        }

        mImageView.setImageDrawable(mIconDrawable);

        mButton.setSelected(checked);
    }

    public void hide() {
        AnimationUtils.hide(mParent);
    }

    public void show() {
        AnimationUtils.show(mParent);
    }

    public void setVisibility(int visibility) {
        mParent.setVisibility(visibility);
    }

    public void setEnabled(boolean enabled) {
        mButton.setEnabled(enabled);
    }

    public void setEnabledWidthAlpha(boolean enabled) {
        mButton.setEnabled(enabled);
        // A disabled button shows its icon at 30% opacity, and the click handler's isEnabled check
        // ignores any click that still arrives.
        mImageView.setAlpha(enabled ? 1.0f : 0.3f);
    }
}
